/*
 * Enumerates the built-in metadata keys an ingested entity can carry, each pairing a stored key
 * string with a human description, a PropertyType and a flag for whether the key takes part in
 * searches by default. Callers go from a constant to its key through getProperty or
 * getPrefixedProperty, and back from a key string to a constant through fromProperty. Unlike
 * KnownCustomProperties, no PropertyType prefix is ever added here, so a core key such as
 * file_name stays file_name in both forms.
 */
package de.weldatro.sherlock.commons.entities;

public enum KnownCoreProperties {

    FILE_NAME("file_name",
            "Name of the file with its extension",
            PropertyType.TEXT),
    /**
     * Entries built with the four-argument constructor and false, like this one, are left out of
     * searches by default; every entry built with three arguments is included.
     */
    PLUGIN_NAME("plugin_name",
            "Name of the plugin from which the data is ingested",
            PropertyType.TEXT,false),
    PLUGIN_VERSION("plugin_version",
            "Version of the plugin from which the data is ingested",
            PropertyType.TEXT,false),
    EXTERNAL_LINK("external_link",
            "Link to the data if data is accessible online",
            PropertyType.TEXT),
    CREATION_DATE("creation_date",
            "Creation date of the data in milliseconds",
            PropertyType.NUMBER),
    LAST_MODIFY_DATE("last_modify_date",
            "Last modification date of the data in milliseconds",
            PropertyType.NUMBER),
    RELEVANT_DATE("relevant_date",
            "Relevant date to the data in milliseconds",
            PropertyType.NUMBER, false),
    RELEVANT_DATE_START("relevant_date_start",
            "Relevant start date to the data in milliseconds",
            PropertyType.NUMBER, false),
    RELEVANT_DATE_END("relevant_date_end",
            "Relevant end date to the data in milliseconds",
            PropertyType.NUMBER, false),
    FILE_SIZE("file_size",
            "Size of the file in bytes",
            PropertyType.NUMBER),
    MIME_TYPE("mime_type",
            "Mime type of the data",
            PropertyType.TEXT),
    PARENT_FOLDER("parent_folder",
            "Name of the parent folder",
            PropertyType.TEXT),
    PARENT_BY_BACKLINK("parent_by_backlink",
            "Absolute path to the parent folder",
            PropertyType.TEXT),
    ENTITY_CATEGORY("entity_category",
            "Entity, data type",
            PropertyType.TEXT),
    SEARCHABLE_BACKLINK("searchable_backlink",
            "Absolute path to the data if search by path is supported",
            PropertyType.TEXT, false),
    HUMAN_READABLE_BACKLINK("human_readable_backlink",
            "Human readable path to the data, available for non filesystem sources",
            PropertyType.TEXT),
    IS_CORRUPTED("is_corrupted",
            "Indficator if the data is corrupted",
            PropertyType.BOOLEAN),
    CORRUPTED_CHARACTER_NUMBER("corrupted_character_number",
            "Number of corrupted characters in the data",
            PropertyType.NUMBER, false),
    CORRUPTED_CHARACTER_RATIO("corrupted_character_ratio",
            "Ratio of corrupted content of the data",
            PropertyType.NUMBER, false),
    /**
     * The stored key drops the is_ of the constant name, so fromProperty resolves IS_ENCRYPTED
     * only from encrypted, and is_encrypted throws.
     */
    IS_ENCRYPTED("encrypted",
            "Indicator if the data is encrypted or not",
            PropertyType.BOOLEAN),
    INGESTED_FROM_ARCHIVE("ingested_from_archive",
            "Indicator if the data is in an archive or not",
            PropertyType.BOOLEAN),
    /**
     * As with IS_ENCRYPTED, the key is attachment, not is_attachment.
     */
    IS_ATTACHMENT("attachment",
            "Indicator if the data is attachment or not",
            PropertyType.BOOLEAN),
    AUTHOR("author",
            "Author",
            PropertyType.TEXT),
    MAIL_SENDER("mail_sender",
            "Sender of the Email",
            PropertyType.TEXT),
    MAIL_RECIPIENTS("mail_recipients",
            "Recipients of the Email",
            PropertyType.ARRAY_TEXT),
    MAIL_BCC_RECIPIENTS("mail_bcc_recipients",
            "Bcc recipients of the Email",
            PropertyType.ARRAY_TEXT),
    MAIL_CC_RECIPIENTS("mail_cc_recipients",
            "Cc recipients of the Email",
            PropertyType.ARRAY_TEXT),
    MAIL_SENT_DATE("mail_sent_date",
            "Sent data of the Email in milliseconds",
            PropertyType.NUMBER),
    CALENDAR_EVENT_ORGANIZER("calendar_event_organizer",
            "Organizer of the Calendar Event",
            PropertyType.TEXT),
    CALENDAR_EVENT_ATTENDEES("calendar_event_attendees",
            "Attendees of the Calendar Event",
            PropertyType.ARRAY_TEXT),
    CALENDAR_EVENT_START_DATE("calendar_event_start_date",
            "Beginning date of the Calendar Event in milliseconds",
            PropertyType.NUMBER),
    CALENDAR_EVENT_END_DATE("calendar_event_end_date",
            "End date of the Calendar Event in milliseconds",
            PropertyType.NUMBER),
    RECURRENCE_TYPE("recurrence_type",
            "Type of the reoccurring Calendar Event",
            PropertyType.TEXT),
    RECURRENCE_INTERVAL("recurrence_interval",
            "Interval of the reoccurring Calendar Event",
            PropertyType.NUMBER),
    RECURRENCE_MONTH("recurrence_month",
            "Month of the reoccurring Calendar Event",
            PropertyType.NUMBER),
    RECURRENCE_DAY_OF_MONTH("recurrence_day_of_month",
            "Day of the month of the reoccurring Calendar Event",
            PropertyType.NUMBER),
    RECURRENCE_DAYS_OF_WEEK("recurrence_days_of_week",
            "Days of the week of the reoccurring Calendar Event",
            PropertyType.ARRAY_TEXT),
    RECURRENCE_INDEX("recurrence_index",
            "Name of the plugin data is ingested from",
            PropertyType.NUMBER,false),
    EMAILS("emails",
            "All emails in the content of the data",
            PropertyType.ARRAY_TEXT),
    URLS("urls",
            "All urls in the content of the data",
            PropertyType.ARRAY_TEXT);

    /**
     * Stored key string; it must stay unique across the constants, because fromProperty returns
     * the first match in declaration order.
     */
    private final String property;
    private final String description;
    /**
     * Fixed at construction: the three-argument constructor sets it to true, the four-argument one
     * copies the caller's value.
     */
    private final boolean includeInSearchByDefault;
    private final PropertyType type;

    KnownCoreProperties(String property, String description, PropertyType type) {
        this.property = property;
        this.description = description;
        this.type = type;
        this.includeInSearchByDefault = true;
    }

    KnownCoreProperties(String property, String description, PropertyType type, boolean includeInSearchByDefault) {
        this.property = property;
        this.description = description;
        this.type = type;
        this.includeInSearchByDefault = includeInSearchByDefault;
    }

    public String getProperty() {
        return property;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the bare key with no PropertyType prefix, so for every core constant this equals
     * getProperty; FILE_NAME yields file_name, not text_file_name.
     */
    public String getPrefixedProperty() {
        return property;
    }

    public PropertyType getType() {
        return type;
    }

    public boolean isIncludeInSearchByDefault() {
        return includeInSearchByDefault;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose key equals value
     * exactly, case included. Because getPrefixedProperty equals getProperty here, a prefixed form
     * such as text_file_name is not recognised and throws. A null value matches nothing, since
     * equals(null) is false, and ends in IllegalArgumentException with the message Unknown value:
     * null. A key from KnownCustomProperties also throws.
     */
    public static KnownCoreProperties fromProperty(String value) {
        for (KnownCoreProperties type : KnownCoreProperties.values()) {
            if (type.getProperty().equals(value) || type.getPrefixedProperty().equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown value: " + value);
    }
}
