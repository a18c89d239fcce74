/*
 * Route endpoint URIs and route ids shared across the plugin's Camel routes. The direct: values
 * are endpoints that other code sends to; for example, ConsumerEntry sends backlinks to
 * ENTITY_DELETE_ROUTE.
 */
package de.weldatro.bd4biz.plugins.core.camel.constants;

public final class Constants {
    public static final String CONTENT_READER_ROUTE_POSTFIX = "content-reader";
    public static final String CONTENT_READER_ROUTE_ID = "bd4bContentReader";
    public static final String CONTENT_READER_DECISION_ROUTE = "direct:" + CONTENT_READER_ROUTE_POSTFIX + "-decision";
    public static final String FILE_READER_ROUTE = "direct:" + "file-reader";
    public static final String MULTI_FILE_READER_ROUTE = "direct:" + "multi-file-reader";
    public static final String FILE_READER_ROUTE_ID = "bd4bFileReader";
    public static final String ENTITY_PUSH_ROUTE = "direct:entity-push";
    public static final String ENTITY_DELETE_ROUTE = "direct:entity-delete";
    public static final String ENTITY_DELETE_BY_BACKLINK_STARTS_WITH = "direct:entity-delete-by-backlink-starts-with";
    public static final String BD4B_CAMEL_ENTRY_ROUTE = "direct:bd4b-entry-route";
    public static final String BD4B_CAMEL_ENTRY_ROUTE_ID = "bd4bEntryRoute";

}
