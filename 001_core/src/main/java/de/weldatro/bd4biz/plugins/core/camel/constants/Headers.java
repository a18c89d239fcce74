/*
 * Names of Camel message headers, kept as shared constants so that routes which set a header and
 * routes which read it use the same key.
 */
package de.weldatro.bd4biz.plugins.core.camel.constants;

public final class Headers {
    public static final String IS_FILE_REF = "isFileRef";
    public static final String FROM_ARCHIVE = "fromArchive";
    public static final String NOT_SUPPORTED_BY_FILE_READER = "notSupportedByFileReader";
    public static final String HUMAN_READABLE_BACKLINK = "humanReadableBacklink";
    public static final String CUSTOM_LOG_DETAILS = "customLogDetails";

}
