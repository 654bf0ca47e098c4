package com.pb.spectrum.api.audit.log;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method whose calls go to the platform's audit log.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Audit {
    /**
     * No element has a default, so every use must set all six.
     */
    String module();

    AuditLogger.Level level();

    String event();

    boolean exceptionConvertsToError();

    String objectId();

    String objectType();
}
