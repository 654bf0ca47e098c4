package com.pb.spectrum.platform.server.database.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ZipUtil {
    private static final Logger logger = LoggerFactory.getLogger(ZipUtil.class);

    /**
     * Zip every file under the source directory, with paths relative to it.
     *
     * @param sourceDir the directory to zip
     * @param zipFile the zip file to write
     * @return true when the zip file is written, false when it fails
     */
    static boolean zip(File sourceDir, File zipFile) {
        Path source = sourceDir.toPath();
        try (Stream<Path> paths = Files.walk(source)) {
            // Collected before the zip file is opened, so a zip file created inside sourceDir is
            // not part of the walk. Directories are skipped, so empty ones are left out.
            List<Path> files = paths.filter(Files::isRegularFile).collect(Collectors.toList());
            try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(zipFile.toPath()))) {
                for (Path file : files) {
                    // Zip entry names need '/', e.g. a\b.txt becomes a/b.txt on Windows.
                    zip.putNextEntry(new ZipEntry(source.relativize(file).toString().replace(File.separatorChar, '/')));
                    Files.copy(file, zip);
                    zip.closeEntry();
                }
            }
            return true;
        } catch (IOException e) {
            logger.error("Cannot zip " + sourceDir + " into " + zipFile, e);
            // The caller gets false rather than an exception. A partly written zip file may
            // remain.
            return false;
        }
    }
}
