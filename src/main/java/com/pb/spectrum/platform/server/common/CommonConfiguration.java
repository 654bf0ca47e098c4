package com.pb.spectrum.platform.server.common;

/**
 * Configuration shared by the platform's server modules.
 */
public class CommonConfiguration {
    private String rootDir;

    /**
     * @return the platform's root directory
     */
    public String getRootDir() {
        // Null until setRootDir is called; the path is not checked here.
        return rootDir;
    }

    public void setRootDir(String rootDir) {
        this.rootDir = rootDir;
    }
}
