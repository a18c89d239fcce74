/*
 * Enumerates source-specific metadata keys, grouped by the CONFLUENCE_, JIRA_, OUTLOOK_ and
 * SHAREPOINT_ constant prefixes, each carrying a raw key, a description, a PropertyType and a
 * default-search flag. Unlike KnownCoreProperties, the prefixed form of a key puts the
 * PropertyType prefix in front of the raw key, the same string PropertyKeyGenerator produces for
 * that type. fromProperty maps either form back to its constant, so a caller can resolve keys read
 * before or after prefixing.
 */
package de.weldatro.sherlock.commons.entities;

public enum KnownCustomProperties {

    /**
     * Three-argument entries like this one are searched by default. The OUTLOOK_ and SHAREPOINT_
     * entries ending in false, mostly IDs, URLs, paths and coordinates, are left out.
     */
    CONFLUENCE_AUTHOR("confluence_author",
            "Only available on data from Confluence source. Author on Atlassian Confluence",
            PropertyType.TEXT),
    CONFLUENCE_SPACE_KEY("confluence_space_key", "Only available on data from Confluence source. Space key on Atlassian Confluence",
            PropertyType.TEXT),
    CONFLUENCE_SPACE_NAME("confluence_space_name", "Only available on data from Confluence source. Space name on Atlassian Confluence",
            PropertyType.TEXT),
    CONFLUENCE_ENTITY_TYPE("confluence_entity_type", "Only available on data from Confluence source. Type of the entity on Atlassian Confluence",
            PropertyType.TEXT),
    JIRA_AUTHOR("jira_author", "Only available on data from Jira source. Author on Atlassian Jira",
            PropertyType.TEXT),
    JIRA_STATUS("jira_status", "Only available on data from Jira source. Status on Atlassian Jira",
            PropertyType.TEXT),
    JIRA_PROJECT_KEY("jira_project_key", "Only available on data from Jira source. Project key on Atlassian Jira",
            PropertyType.TEXT),
    JIRA_PROJECT_NAME("jira_project_name", "Only available on data from Jira source. Project name on Atlassian Jira",
            PropertyType.TEXT),
    JIRA_ISSUE_KEY("jira_issue_key", "Only available on data from Jira source. Key of the issue on Atlassian Jira",
            PropertyType.TEXT),
    JIRA_ENTITY_TYPE("jira_entity_type", "Only available on data from Jira source. Type of the entity on Atlassian Jira",
            PropertyType.TEXT),
    /**
     * The explicit false excludes it from default search; its prefixed key is text_outlook_id.
     */
    OUTLOOK_ID("outlook_id",
            "Only available on data from Outlook source. ID of the entity on Microsoft Outlook",
            PropertyType.TEXT, false),
    OUTLOOK_ENTITY_TYPE("outlook_entity_type",
            "Only available on data from Outlook source. Type of the entity on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_TYPE("outlook_type",
            "Only available on data from Outlook source. Type of the entity on Microsoft Outlook",
            PropertyType.TEXT, false),
    OUTLOOK_MAILBOX("outlook_mailbox",
            "Only available on data from Outlook source. Mailbox that entity belongs to on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_PREVIEW("outlook_preview",
            "Only available on data from Outlook source. Preview of content of the entity on Microsoft Outlook",
            PropertyType.TEXT, false),
    OUTLOOK_FULL_FOLDER_PATH("outlook_full_folder_path",
            "Only available on data from Outlook source. Path to the entity on Microsoft Outlook",
            PropertyType.TEXT, false),
    OUTLOOK_IMPORTANCE("outlook_importance",
            "Only available on data from Outlook source. Importance of the email or event on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_CONVERSATION_ID("outlook_conversation_id",
            "Only available on data from Outlook source. Conversation ID of the entity on Microsoft Outlook",
            PropertyType.TEXT, false),
    /**
     * Declared NUMBER, so its prefixed key is number_outlook_received_date_time. A lookup of
     * text_outlook_received_date_time throws, while the raw key still matches.
     */
    OUTLOOK_RECEIVED_DATE_TIME("outlook_received_date_time",
            "Only available on data from Outlook source. Received date of the entity in milliseconds on Microsoft Outlook",
            PropertyType.NUMBER),
    OUTLOOK_SENT_DATE_TIME("outlook_sent_date_time",
            "Only available on data from Outlook source. Sent date of the entity in milliseconds on Microsoft Outlook",
            PropertyType.NUMBER),
    OUTLOOK_SENDER("outlook_sender",
            "Only available on data from Outlook source. Sender email of the entity on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_SENDER_NAME("outlook_sender_name",
            "Only available on data from Outlook source. Sender name of the entity on Microsoft Outlook",
            PropertyType.TEXT),
    /**
     * OUTLOOK_FROM and OUTLOOK_SENDER share a description but have distinct keys. Lookups go by
     * key only, so the two never resolve to each other.
     */
    OUTLOOK_FROM("outlook_from",
            "Only available on data from Outlook source. Sender email of the entity on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_FROM_NAME("outlook_from_name",
            "Only available on data from Outlook source. Sender name of the entity on Microsoft Outlook",
            PropertyType.TEXT),
    /**
     * ARRAY_TEXT entries get the prefix array_text_, which gives array_text_outlook_to_recipients
     * here.
     */
    OUTLOOK_TO_RECIPIENTS("outlook_to_recipients",
            "Only available on data from Outlook source. List of recipients' email of the entity on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_TO_RECIPIENTS_NAME("outlook_to_recipients_name",
            "Only available on data from Outlook source. List of recipients' name of the entity on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_CC_RECIPIENTS("outlook_cc_recipients",
            "Only available on data from Outlook source. List of CC recipients' email of the entity on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_CC_RECIPIENTS_NAME("outlook_cc_recipients_name",
            "Only available on data from Outlook source. List of CC recipients' name of the entity on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_BCC_RECIPIENTS("outlook_bcc_recipients",
            "Only available on data from Outlook source. List of BCC recipients' email of the entity on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_BCC_RECIPIENTS_NAME("outlook_bcc_recipients_name",
            "Only available on data from Outlook source. List of BCC recipients' name of the entity on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_PARENT_FOLDER("outlook_parent_folder",
            "Only available on data from Outlook source. Name of the parent folder of the entity on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_PARENT_FOLDER_ID("outlook_parent_folder_id",
            "Only available on data from Outlook source. ID of the parent folder of the entity on Microsoft Outlook",
            PropertyType.TEXT, false),
    OUTLOOK_ATTACHMENT_NAMES("outlook_attachment_names",
            "Only available on data from Outlook source. List of attachment names belong the entity on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_EVENT_TYPE("outlook_event_type",
            "Only available on data from Outlook source. Type of event entity on Microsoft Outlook",
            PropertyType.TEXT),
    /**
     * The only BOOLEAN entry; its prefixed key is boolean_outlook_is_online_meeting.
     */
    OUTLOOK_IS_ONLINE_MEETING("outlook_is_online_meeting",
            "Only available on data from Outlook source. Indicator if the event is online meeting or not on Microsoft Outlook",
            PropertyType.BOOLEAN),
    OUTLOOK_START_DATE_TIME("outlook_start_date_time",
            "Only available on data from Outlook source. Start date of the event in milliseconds on Microsoft Outlook",
            PropertyType.NUMBER),
    OUTLOOK_END_DATE_TIME("outlook_end_date_time",
            "Only available on data from Outlook source. End date of the event in milliseconds on Microsoft Outlook",
            PropertyType.NUMBER),
    OUTLOOK_ORGANIZER("outlook_organizer",
            "Only available on data from Outlook source. Organizer email of the event on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_ORGANIZER_NAME("outlook_organizer_name",
            "Only available on data from Outlook source. Organizer name of the event on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_LOCATION("outlook_location",
            "Only available on data from Outlook source. Location of the event",
            PropertyType.TEXT),
    OUTLOOK_LOCATION_TYPE("outlook_location_type",
            "Only available on data from Outlook source. Location type of the event",
            PropertyType.TEXT),
    /**
     * Both coordinates are NUMBER and excluded from default search; their prefixed keys are
     * number_outlook_location_longitude and number_outlook_location_latitude.
     */
    OUTLOOK_LOCATION_LONGITUDE("outlook_location_longitude",
            "Only available on data from Outlook source. Location longitude of the event",
            PropertyType.NUMBER, false),
    OUTLOOK_LOCATION_LATITUDE("outlook_location_latitude",
            "Only available on data from Outlook source. Location latitude of the event",
            PropertyType.NUMBER, false),
    OUTLOOK_TO_ATTENDEES("outlook_to_attendees",
            "Only available on data from Outlook source. List of attendees' email of the event on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_TO_ATTENDEES_NAME("outlook_to_attendees_name",
            "Only available on data from Outlook source. List of attendees' name of the event on Microsoft Outlook",
            PropertyType.ARRAY_TEXT),
    OUTLOOK_PARENT_CALENDAR("outlook_parent_calendar",
            "Only available on data from Outlook source. Name of parent calendar of the event on Microsoft Outlook",
            PropertyType.TEXT),
    OUTLOOK_PARENT_CALENDAR_ID("outlook_parent_calendar_id",
            "Only available on data from Outlook source. ID of parent calendar of the event on Microsoft Outlook",
            PropertyType.TEXT, false),
    SHAREPOINT_PATH("sharepoint_path",
            "Only available on data from Sharepoint source. Human readable path of the data on Microsoft Sharepoint",
            PropertyType.TEXT),
    SHAREPOINT_DRIVE_PATH("sharepoint_drive_path",
            "Only available on data from Sharepoint source. Human readable path of drive of the data on Microsoft Sharepoint",
            PropertyType.TEXT),
    SHAREPOINT_DRIVE_ID("sharepoint_drive_id",
            "Only available on data from Sharepoint source. ID of drive of the data on Microsoft Sharepoint",
            PropertyType.TEXT, false),
    SHAREPOINT_ITEM_ID("sharepoint_item_id",
            "Only available on data from Sharepoint source. Author on Atlassian Jira",
            PropertyType.TEXT),
    SHAREPOINT_DRIVE_NAME("sharepoint_drive_name",
            "Only available on data from Sharepoint source. Name of drive of the data on Microsoft Sharepoint",
            PropertyType.TEXT),
    SHAREPOINT_DRIVE_WEB_URL("sharepoint_drive_web_url",
            "Only available on data from Sharepoint source. Web Url of drive of the data on Microsoft Sharepoint",
            PropertyType.TEXT, false),
    SHAREPOINT_PARENT_NAME("sharepoint_parent_name",
            "Only available on data from Sharepoint source. Source name of the data on Microsoft Sharepoint. Could name of a group, a site or a user. Without any 'group', 'site' or 'user' postfixes.",
            PropertyType.TEXT),
    SHAREPOINT_PARENT_ID("sharepoint_parent_id",
            "Only available on data from Sharepoint source. Source ID of the data on Microsoft Sharepoint. Could ID of a group, a site or a user.",
            PropertyType.TEXT, false),
    SHAREPOINT_PARENT_TYPE("sharepoint_parent_type",
            "Only available on data from Sharepoint source. Source type of the data on Microsoft Sharepoint.",
            PropertyType.TEXT),
    /**
     * The only OBJECT entry, so its prefixed key is object_sharepoint_custom_properties. As the
     * last constant it ends the list with the semicolon that the fields need.
     */
    SHAREPOINT_CUSTOM_PROPERTIES("sharepoint_custom_properties",
            "Only available on data from Sharepoint source. Properties of the data specifically defined on Microsoft Sharepoint.",
            PropertyType.OBJECT);

    /**
     * Raw key without any type prefix. Every raw key here begins with a source name such as
     * outlook_, never with a PropertyType prefix, so no raw key can equal another constant's
     * prefixed key and the two comparisons in fromProperty cannot clash.
     */
    private final String property;
    private final String description;
    /**
     * Fixed at construction: true from the three-argument constructor, the caller's value from the
     * four-argument one.
     */
    private final boolean includeInSearchByDefault;
    /**
     * Chooses the prefix that getPrefixedProperty adds, so changing it changes the prefixed key
     * that fromProperty accepts.
     */
    private final PropertyType type;

    KnownCustomProperties(String property, String description, PropertyType type) {
        this.property = property;
        this.description = description;
        this.type = type;
        this.includeInSearchByDefault = true;
    }

    KnownCustomProperties(String property, String description, PropertyType type, boolean includeInSearchByDefault) {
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
     * Concatenates the type's prefix and the raw key: JIRA_STATUS, a TEXT entry, gives text_ plus
     * jira_status, that is text_jira_status. The string is built anew on every call and equals
     * PropertyKeyGenerator.textProperty("jira_status").
     */
    public String getPrefixedProperty() {
        return type.getPrefix() + property;
    }

    public PropertyType getType() {
        return type;
    }

    public boolean isIncludeInSearchByDefault() {
        return includeInSearchByDefault;
    }

    /**
     * Scans values() in declaration order and returns the first constant whose raw or prefixed key
     * equals value exactly, case included. Both jira_status and text_jira_status yield
     * JIRA_STATUS, while number_jira_status throws because the type part must match. A null value,
     * a core key such as file_name, or any other string ends in IllegalArgumentException with
     * Unknown value: followed by the input. Each call rebuilds every prefixed key it compares.
     */
    public static KnownCustomProperties fromProperty(String value) {
        for (KnownCustomProperties type : KnownCustomProperties.values()) {
            if (type.getProperty().equals(value) || type.getPrefixedProperty().equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown value: " + value);
    }
}
