package com.pb.spectrum.platform.server.database.core;

import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the database module: loads its Spring context, closes it on shutdown and stays up until the process is stopped.
 */
public class DatabaseLauncher {

    public static void main(String[] args) throws InterruptedException {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("database-context.xml");
        context.registerShutdownHook();
        // Joining the current thread waits forever, so main stays up until the process is stopped
        // and the shutdown hook closes the context.
        Thread.currentThread().join();
    }
}
