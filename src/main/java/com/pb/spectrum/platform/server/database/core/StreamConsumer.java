package com.pb.spectrum.platform.server.database.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.slf4j.Logger;

/**
 * Meant to run on its own thread and read the stream until it ends, so the writer never blocks on
 * a full pipe.
 */
class StreamConsumer implements Runnable {
    private final InputStream stream;
    private final Logger logger;
    private final StreamExceptionHandler failureHandler;

    /**
     * Create a consumer that logs each line of a stream.
     *
     * @param stream the stream to read
     * @param logger to log each line to
     * @param failureHandler handler for exceptions
     */
    StreamConsumer(InputStream stream, Logger logger, StreamExceptionHandler failureHandler) {
        this.stream = stream;
        this.logger = logger;
        this.failureHandler = failureHandler;
    }

    @Override
    public void run() {
        // Uses the platform's default charset. Closing the reader also closes the stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
            String line;
            while ((line = reader.readLine()) != null) {
                logger.info(line);
            }
        } catch (IOException e) {
            // Lines read before the failure are already logged. Errors on close also come here.
            failureHandler.handle(e);
        }
    }

    interface StreamExceptionHandler {
        void handle(IOException failure);
    }
}
