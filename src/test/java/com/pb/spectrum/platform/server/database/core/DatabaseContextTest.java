/*
 * Starts database-context.xml with system properties pointing at a temporary root and a backup
 * directory under it, and then drives the DatabaseBackup bean. The tests check the files a backup
 * and its zip hold, that a failing tool or an interrupt ends in an exception, how the password
 * bean is resolved, and which host and port reach the tool. start optionally creates a small
 * graphdb store of two files first.
 */
package com.pb.spectrum.platform.server.database.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javax.management.ObjectName;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Loads the module's own context, with the settings pointed at a temporary root and the admin tool's stand-in.
 */
class DatabaseContextTest {

    @TempDir
    Path root;

    @AfterEach
    void clearSettings() {
        // System properties are shared by the whole JVM, so every database.* setting and the root
        // are removed to keep one test's values out of the next context.
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("database.") || key.equals("platform.rootDir"));
    }

    private ClassPathXmlApplicationContext start(boolean withStore, String... settings) throws Exception {
        if (withStore) {
            // getParent turns server/data/databases/graphdb/schema into the graphdb folder, so
            // neostore and schema/index become the two files the later assertions expect.
            Path store = Files.createDirectories(root.resolve("server/data/databases/graphdb/schema")).getParent();
            Files.writeString(store.resolve("schema/index"), "index");
            Files.writeString(store.resolve("neostore"), "nodes");
        }
        System.setProperty("platform.rootDir", root.toString());
        System.setProperty("database.backup.directory", root.resolve("backup").toString());
        // settings holds name and value pairs, so i moves by two; an odd count would read past the
        // end and throw.
        for (int i = 0; i < settings.length; i += 2) {
            System.setProperty(settings[i], settings[i + 1]);
        }
        return new ClassPathXmlApplicationContext("database-context.xml");
    }

    @Test
    void backupOverJmxCopiesTheStore() throws Exception {
        try (ClassPathXmlApplicationContext context = start(true)) {
            // Called by name through the platform MBean server, so the test also requires the
            // context to register that ObjectName with a backup operation taking no arguments.
            ManagementFactory.getPlatformMBeanServer().invoke(
                    new ObjectName("com.pb.spectrum.platform.container.database:manager=DatabaseBackup"), "backup", null, null);
        }
        assertEquals("nodes", Files.readString(root.resolve("backup/graphdb/neostore")));
        assertEquals("index", Files.readString(root.resolve("backup/graphdb/schema/index")));
    }

    @Test
    void disabledBackupWritesNothing() throws Exception {
        try (ClassPathXmlApplicationContext context = start(true, "database.backup.enabled", "false")) {
            context.getBean(DatabaseBackup.class).backup();
        }
        assertFalse(Files.exists(root.resolve("backup")));
    }

    @Test
    void zipHoldsTheBackedUpStore() throws Exception {
        try (ClassPathXmlApplicationContext context = start(true)) {
            File zip = context.getBean(DatabaseBackup.class).getZipFile();
            try (ZipFile zipFile = new ZipFile(zip)) {
                Set<String> names = zipFile.stream().map(entry -> entry.getName()).collect(Collectors.toSet());
                assertEquals(Set.of("graphdb/neostore", "graphdb/schema/index"), names);
            }
        }
    }

    @Test
    void zipFailsWhenTheToolFails() throws Exception {
        // No store is created here, so the tool has nothing to copy and getZipFile is expected to
        // throw.
        try (ClassPathXmlApplicationContext context = start(false)) {
            assertThrows(Exception.class, context.getBean(DatabaseBackup.class)::getZipFile);
        }
    }

    @Test
    void zipFailsWhenTheWaitIsInterrupted() throws Exception {
        try (ClassPathXmlApplicationContext context = start(true)) {
            // The flag is set before the call; Thread.interrupted then checks that it is still set
            // and clears it, so later tests do not start out interrupted.
            Thread.currentThread().interrupt();
            assertThrows(Exception.class, context.getBean(DatabaseBackup.class)::getZipFile);
            assertTrue(Thread.interrupted());
        } finally {
            // Waits for every child process still running, so no tool keeps writing into the
            // temporary root after the test ends.
            ProcessHandle.current().children().forEach(tool -> tool.onExit().join());
        }
    }

    @Test
    void passwordIsDecodedOnlyWithAStrategy() throws Exception {
        try (ClassPathXmlApplicationContext context = start(false)) {
            // Within the context the bean comes out decoded, while a factory bean given no
            // strategy returns the encoded text as it is.
            assertEquals("secret", context.getBean("databasePassword"));
        }
        DBPasswordFactoryBean plain = new DBPasswordFactoryBean();
        plain.setEncodedPassword("as-is");
        assertEquals("as-is", plain.getObject());
    }

    @Test
    void remoteHostAndPortRangeReachTheTool() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error goes into a buffer so the check below can read the tool's line; the old
        // stream is put back in finally.
        System.setErr(new PrintStream(log, true));
        try (ClassPathXmlApplicationContext context = start(true, "database.backup.host", "remote:dbhost", "database.backup.port", "7000-7010")) {
            context.getBean(DatabaseBackup.class).backup();
        } finally {
            System.setErr(err);
        }
        // From remote:dbhost and 7000-7010 the expected argument is dbhost:7000, with the prefix
        // dropped and the first port of the range taken; the trailing space stops a longer port
        // such as 70001 from matching.
        assertTrue(log.toString().contains("from dbhost:7000 "), log.toString());
    }
}
