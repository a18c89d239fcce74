/*
 * Static helper that reports an unreadable file: a short warning with the backlink, plus a debug
 * entry holding backlink, details and reason.
 */
package de.weldatro.bd4biz.plugins.core.loggers;

import lombok.extern.log4j.Log4j2;

@Log4j2
public class NonReadableFileLogger {

    public static void logFile(String backlink, String reason) {
        // Details are passed as null here.
        logFile(backlink, reason, null);
    }

    public static void logFile(String backlink, String reason, String details) {
        log.warn("Unreadable file: {}", backlink);
        log.debug("Unreadable file verbose.\nBacklink: {}\nDetails: {}\nReason: {}", backlink, details, reason);
    }
}
