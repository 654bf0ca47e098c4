package com.pb.spectrum.api.audit.log;

/**
 * The platform's audit log.
 */
public interface AuditLogger {

    /**
     * INFO is the only level, so every Audit uses it.
     */
    enum Level {
        INFO
    }
}
