/*
 * Constants naming JSON field keys and fixed values shared by entity classes, including keys for
 * hidden properties and entity category values.
 */
package de.weldatro.sherlock.commons.entities;

public interface EntityJson {

    String DATASOURCE = "datasource";
    String TENANT = "tenant";
    String BACKLINK = "backlink";

    String EID = "eid";
    String LANGUAGE = "language";
    String TITLE = "title";
    String LOADTIME = "loadtime";

    String TEXT = "text";
    String TEXT_INDEX = "text_index";
    /**
     * Prepended to a language code to form text_index keys, so "de" becomes "text_de".
     */
    String TEXT_INDEX_PREFIX = "text_";

    String CLASSIFICATIONS = "classifications";
    String PROPERTIES = "properties";

    String PID = "pid";
    /**
     * Fits the two-letter language pattern in EntityFragment and is used as its default language.
     */
    String UNKNOWN_LANGUAGE = "un";

    String HIDDEN_PROPERTIES = "hidden_properties";

    // Categories

    public interface EntityCategories {
        String MAIL = "mail";
        String CALENDAR = "calendar";
        String WEB = "web";
        String OTHER = "other";
    }

    /**
     * Keys inside hidden_properties; EntityFragment writes and reads ACR_PLUGIN_TYPE,
     * LOWERCASE_BACKLINK and INGESTION_TIME.
     */
    public interface MagicHiddenProperties {
        String ACR_PLUGIN_TYPE = "use_access_right_plugin";
        String LOWERCASE_BACKLINK = "lowercase_backlink";
        String ORIGINAL_TEXTBODY = "original_textbody";

        /** Original ingestion timestamp */
        String INGESTION_TIME = "ingestion_time";
    }
}
