/*
 * Checks that BackupUtil.copyDirectory copies a nested tree into a destination that does not yet
 * exist, and that it refuses a destination naming the source folder; each test works inside its
 * own JUnit temporary directory.
 */
package com.pb.spectrum.platform.server.database.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupUtilTest {

    @TempDir
    Path tmp;

    @Test
    void copiesNestedTreeWithContents() throws Exception {
        Path src = tmp.resolve("src");
        Files.createDirectories(src.resolve("a/b"));
        Files.writeString(src.resolve("top.txt"), "top");
        Files.writeString(src.resolve("a/middle.txt"), "middle");
        Files.writeString(src.resolve("a/b/deep.txt"), "deep");
        Path dest = tmp.resolve("dest");

        // dest and its subfolders a and a/b are never created here, so the assertions below also
        // require the copy to create them.
        new BackupUtil(1).copyDirectory(src.toFile(), dest.toFile());

        assertEquals("top", Files.readString(dest.resolve("top.txt")));
        assertEquals("middle", Files.readString(dest.resolve("a/middle.txt")));
        assertEquals("deep", Files.readString(dest.resolve("a/b/deep.txt")));
    }

    @Test
    void refusesSameSourceAndDestination() {
        File dir = tmp.toFile();
        // A separate File object with the same path is passed, so the test expects paths to be
        // compared, not object identity.
        assertThrows(IllegalArgumentException.class, () -> new BackupUtil(1).copyDirectory(dir, new File(dir.getPath())));
    }
}
