package com.pb.spectrum.platform.server.database.core;

import java.io.IOException;

import org.slf4j.Logger;

/**
 * Reads a child process's stdout and stderr on two threads, so the child cannot stall on a full
 * pipe buffer while the caller waits for it.
 */
class ProcessStreamHandler {
    private final Thread out;
    private final Thread err;
    private final Process process;

    /**
     * Create a stream handler for console output.
     *
     * @param process
     * @param logger
     * @param quiet
     */
    ProcessStreamHandler(Process process, Logger logger, boolean quiet) {
        // In quiet mode stream read failures are discarded, otherwise they are logged at error
        // level.
        this(process, logger, quiet ? new IgnoreErrorsFailureHandler() : new LogErrorsFailureHandler(logger));
    }

    /**
     * Create a stream handler to process console out and console error streams.
     *
     * @param process the process to read streams from
     * @param logger to log all event to
     * @param failureHandler handler for exceptions
     */
    private ProcessStreamHandler(Process process, Logger logger, StreamConsumer.StreamExceptionHandler failureHandler) {
        this.process = process;
        out = new Thread(new StreamConsumer(process.getInputStream(), logger, failureHandler));
        err = new Thread(new StreamConsumer(process.getErrorStream(), logger, failureHandler));
    }

    /**
     * Launch both console stream handlers (out and err).
     */
    private void launch() {
        out.start();
        err.start();
    }

    /**
     * Wait for all the stream handlers to finish.
     */
    public void done() {
        try {
            out.join();
        } catch (InterruptedException ex) {
            // Restores the interrupt flag for the caller. With the flag set, the next join throws
            // immediately instead of waiting.
            Thread.currentThread().interrupt();
        }
        try {
            err.join();
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Interrupt all the active stream handlers.
     */
    public void cancel() {
        out.interrupt();
        err.interrupt();
    }

    /**
     * Wait for the launched process to exit.
     *
     * @return wait for command return value
     */
    int waitForResult() {
        // Readers must start before waitFor, or a child with heavy output can block forever on a
        // full pipe.
        launch();
        try {
            return process.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        } finally {
            // Runs on every path, including interruption, so reader threads are joined before
            // returning.
            done();
        }
    }

    private static class IgnoreErrorsFailureHandler implements StreamConsumer.StreamExceptionHandler {
        @Override
        public void handle(IOException failure) {
        }
    }

    private static class LogErrorsFailureHandler implements StreamConsumer.StreamExceptionHandler {
        private Logger logger;

        LogErrorsFailureHandler(Logger logger) {
            this.logger = logger;
        }

        @Override
        public void handle(IOException failure) {
            logger.error("Exception occurred", failure);
        }
    }
}
