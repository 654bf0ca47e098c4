package com.pb.spectrum.platform.server.common.backup;

import java.io.File;

/**
 * A part of the platform that the backup service can back up.
 */
public interface Backupable {

    /**
     * Back up and zip.
     *
     * @return the zip file with the backup
     * @throws Exception when the backup fails
     */
    File getZipFile() throws Exception;
}
