/*
 * Copies a directory tree in parallel by turning each regular file under the source into its own
 * copy task and running the tasks on a fixed thread pool. The pool is created in the constructor
 * and reused by every copyDirectory call on the instance. copyDirectory lists everything under the
 * source and maps each file to the same relative place under the destination by swapping the
 * absolute path prefix. It then sorts the tasks so larger files start first and waits for all of
 * them. A static helper also gives the java launcher of the running JVM, which is used to start
 * child processes.
 */
package com.pb.spectrum.platform.server.database.core;

import com.g1.cdq.util.NamedThreadFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BackupUtil {

    private static final Logger logger = LoggerFactory.getLogger(BackupUtil.class);
    private ExecutorService executorService;

    public BackupUtil(double multiplier) {
        // The cast truncates, so 8 processors with multiplier 0.5 gives 4 threads; a result of 0
        // makes newFixedThreadPool throw IllegalArgumentException, so the multiplier must yield at
        // least one thread.
        int numberOfRunners = (int) (Runtime.getRuntime().availableProcessors() * multiplier);
        executorService = Executors
                .newFixedThreadPool(numberOfRunners, new NamedThreadFactory("DatabaseBackup"));
        logger.debug("Created executor service with " + numberOfRunners + " threads for backup runners");
    }

    /**
     * Copy files and folders from the specified source directory to the specified destination directory.
     *
     * @param srcDir  the source directory
     * @param destDir the destination directory
     * @throws IOException          when i.e. the source directories is not a directory or the copy operation is interrupted
     * @throws InterruptedException when the copy operation is interrupted
     * @throws ExecutionException   when an exception is thrown during the execution of a copy runner
     */
    public void copyDirectory(File srcDir, File destDir) throws IOException, InterruptedException, ExecutionException {

        // Identical source and destination are rejected before anything is listed or copied.
        if (srcDir.getAbsolutePath().equals(destDir.getAbsolutePath())) {
            throw new IllegalArgumentException("Source directory cannot be the same as the destination directory");
        }

        long collectStart = System.currentTimeMillis();
        AllIOFilter filesFilter = new AllIOFilter();
        // With accept-all filters for both files and directories, the listing recurses into every
        // subdirectory and includes the directories themselves, which the loop below skips.
        Collection<File> files = FileUtils.listFilesAndDirs(srcDir, filesFilter, filesFilter);
        String sourceDirectoryName = srcDir.getAbsolutePath();
        String destinationDirectoryName = destDir.getAbsolutePath();

        List<FileCopyCallable> callables = new ArrayList<>();

        for (File srcFile : files) {

            // Only regular files become tasks; destination subdirectories come into being as
            // parents of copied files, since FileUtils.copyFile creates missing parent
            // directories.
            if (srcFile.isDirectory()) {
                continue;
            }

            String sourceFilename = srcFile.getAbsolutePath();
            // Example: source /data/db, destination /backup/db, file /data/db/a/x.log gives
            // /backup/db/a/x.log.
            String destinationFilename = sourceFilename.replace(sourceDirectoryName, destinationDirectoryName);
            File destFile = new File(destinationFilename);
            callables.add(new FileCopyCallable(srcFile, destFile));
        }

        long total = System.currentTimeMillis() - collectStart;
        logger.debug("Took {} ms to collect files", total);

        long start = System.currentTimeMillis();

        // sort file copy callables on file size in descending order so larger files are copied first

        Collections.sort(callables, new Comparator<FileCopyCallable>() {

            @Override
            public int compare(FileCopyCallable o1, FileCopyCallable o2) {
                // Arguments are swapped to get descending order; length() is read from disk on
                // each comparison and is 0 for a file that no longer exists.
                return Long.compare(o2.getSrcFile().length(), o1.getSrcFile().length());
            }
        });

        // invokeAll blocks until every task has finished, successfully or not, and returns futures
        // in the sorted order.
        List<Future<Boolean>> futures = executorService.invokeAll(callables);

        // get() rethrows a task's failure as ExecutionException; the first failing future in list
        // order is reported, after all copies have already ended.
        for (Future future : futures) {
            future.get();
        }

        total = System.currentTimeMillis() - start;
        logger.debug("Took {} ms to copy {} files", total, futures.size());
    }

    /**
     * One task per file; call returns true on success, and a failed copy surfaces as the exception
     * thrown by FileUtils.copyFile.
     */
    class FileCopyCallable implements Callable<Boolean> {

        private File srcFile;
        private File destFile;

        FileCopyCallable(File srcFile, File destFile) {
            this.srcFile = srcFile;
            this.destFile = destFile;
        }

        @Override
        public Boolean call() throws Exception {
            long start = System.currentTimeMillis();
            FileUtils.copyFile(srcFile, destFile);
            long total = System.currentTimeMillis() - start;
            logger.debug("Copied file ({} ms) from {} to {}", total, srcFile.getAbsoluteFile(), destFile.getAbsoluteFile());
            return true;
        }

        public File getSrcFile() {
            return srcFile;
        }

        public File getDestFile() {
            return destFile;
        }
    }

    /**
     * Accepts every entry, so no file or directory is left out of the listing.
     */
    class AllIOFilter implements IOFileFilter {
        public boolean accept(File file) {
            return true;
        }

        public boolean accept(File dir, String name) {
            return true;
        }
    }

    /**
     * Get path to the 'java' executable.
     * @return the path
     */
    public static Path getJavaExecutable() {
        // Gives the launcher of the JVM running this code.
        String javaHome = System.getProperty("java.home");
        return Paths.get(javaHome, "bin", "java");
    }
}
