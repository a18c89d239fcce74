/*
 * Holds one indexable item as a data record: identifying strings, optional text, classification
 * labels, a language code and three string-keyed maps. Nearly every helper calls setProperty or
 * setHiddenProperty, so typed and well-known values all become entries of the properties or
 * hidden_properties map. Their keys come from KnownCoreProperties, KnownCustomProperties or
 * PropertyKeyGenerator. The matching getters read the same keys back and cast the stored Object,
 * so a value must be stored with the type its getter expects. Each field carries View.Partial or
 * View.Full, so Jackson can include or leave out the hidden and text-index maps depending on the
 * active view.
 */
package de.weldatro.sherlock.commons.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.JsonView;

import de.weldatro.sherlock.commons.rest.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Pattern;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Data
@NoArgsConstructor
public class EntityFragment {

    @JsonView(View.Partial.class)
    @NotEmpty(message = "backlink must be set")
    protected String backlink;

    @JsonView(View.Partial.class)
    @NotEmpty(message = "title must be set")
    protected String title;

    @JsonView(View.Partial.class)
    protected String text;

    @JsonView(View.Partial.class)
    @NotEmpty(message = "datasource must be set")
    protected String datasource;

    @JsonView(View.Partial.class)
    @NotEmpty(message = "must have at least 1 classification")
    protected List<String> classifications = new ArrayList<String>(Arrays.asList("default"));

    @JsonView(View.Partial.class)
    @Pattern(regexp = "^[a-z]{2}(-[A-Z]{2})?$")
    protected String language = EntityJson.UNKNOWN_LANGUAGE;

    /**
     * Target of all add* helpers except those that write to hidden_properties; one key holds one
     * value, so a later put replaces an earlier one.
     */
    @JsonView(View.Partial.class)
    protected Map<String, Object> properties = new HashMap<>();

    // accessed through getHiddenProperties / setHiddenProperties
    @JsonView(View.Full.class)
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    protected Map<String, Object> hidden_properties = new HashMap<>();

    /**
     * Keys are TEXT_INDEX_PREFIX plus a language code and are filled only through addTextIndex.
     * Like hidden_properties, this map is tagged View.Full rather than View.Partial.
     */
    @JsonView(View.Full.class)
    protected Map<String, String> text_index = new HashMap<>();

    /**
     * Sets only the three required strings; text stays null and the collections keep their initial
     * values.
     */
    public EntityFragment(String datasource, String backlink, String title) {
        this.datasource = datasource;
        this.backlink = backlink;
        this.title = title;
    }

    public EntityFragment(String datasource, String backlink, String title, String text) {
        this(datasource, backlink, title);
        this.text = text;
    }

    /**
     * Written by hand because the field's own Lombok accessors are turned off. The annotation
     * makes Jackson use EntityJson.HIDDEN_PROPERTIES as the JSON key instead of the key it would
     * derive from the method name.
     */
    @JsonGetter(EntityJson.HIDDEN_PROPERTIES)
    public Map<String, Object> getHiddenProperties() {
        return hidden_properties;
    }

    /**
     * Replaces the whole map reference rather than merging, so entries stored earlier through
     * setHiddenProperty are dropped.
     */
    @JsonSetter(EntityJson.HIDDEN_PROPERTIES)
    public void setHiddenProperties(Map<String, Object> hidden_properties) {
        this.hidden_properties = hidden_properties;
    }

    /**
     * Appends even if the label is already present, so duplicates can accumulate.
     */
    public void addClassification(String classification) {
        this.classifications.add(classification);
    }

    public void setProperty(String property, Object value) {
        this.properties.put(property, value);
    }

    /**
     * Does nothing if the key is absent.
     */
    public void removeProperty(String property) {
        this.properties.remove(property);
    }

    public void setHiddenProperty(String property, Object value) {
        this.hidden_properties.put(property, value);
    }

    public void removeHiddenProperty(String property) {
        this.hidden_properties.remove(property);
    }

    /**
     * List.remove(Object) drops only the first equal entry, so one call removes one duplicate.
     */
    public void removeClassification(String classification) {
        this.classifications.remove(classification);
    }

    /**
     * Builds the key from TEXT_INDEX_PREFIX: addTextIndex("de", t) stores t under "text_de" and
     * replaces any earlier text for that language.
     */
    public void addTextIndex(String language, String text) {
        text_index.put(EntityJson.TEXT_INDEX_PREFIX + language, text);
    }

    /**
     * Uses the same prefix rule as addTextIndex, so containsTextIndex("de") checks the key
     * "text_de".
     */
    public boolean containsTextIndex(String language) {
        return text_index.containsKey(EntityJson.TEXT_INDEX_PREFIX + language);
    }

    // *****************************
    // *****************************
    // SPECIAL HELPERS

    public void addExternalLink(String link) {
        this.setProperty(KnownCoreProperties.EXTERNAL_LINK.getPrefixedProperty(), link);
    }

    // ******************************************
    // ******************************************
    // Types

    public void addKnownCoreProperty(KnownCoreProperties property, Object obj) {
        setProperty(property.getPrefixedProperty(), obj);
    }

    public void addKnownCustomProperty(KnownCustomProperties property, Object obj) {
        setProperty(property.getPrefixedProperty(), obj);
    }

    public void addTextProperty(String key, String text) {
        setProperty(PropertyKeyGenerator.textProperty(key), text);
    }

    public void addNumericProperty(String key, Long number) {
        setProperty(PropertyKeyGenerator.numericProperty(key), number);
    }

    /**
     * Uses the same numericProperty key as addNumericProperty, so a Long and a Double stored under
     * one key replace each other.
     */
    public void addDoubleNumericProperty(String key, Double number) {
        setProperty(PropertyKeyGenerator.numericProperty(key), number);
    }

    public void addBooleanProperty(String key, Boolean bool) {
        setProperty(PropertyKeyGenerator.booleanProperty(key), bool);
    }

    public void addObjectProperty(String key, Object obj) {
        setProperty(PropertyKeyGenerator.objectProperty(key), obj);
    }

    public void addArrayTextProperty(String key, List<String> list) {
        setProperty(PropertyKeyGenerator.arrayTextProperty(key), list);
    }

    public void addArrayNumberProperty(String key, List<Long> list) {
        setProperty(PropertyKeyGenerator.arrayNumericProperty(key), list);
    }
    
    /**
     * Shares its key with addArrayNumberProperty, so a Long list and a Double list under one key
     * replace each other.
     */
    public void addArrayDoubleNumberProperty(String key, List<Double> list) {
        setProperty(PropertyKeyGenerator.arrayNumericProperty(key), list);
    }

    public void addArrayBooleanProperty(String key, List<Boolean> list) {
        setProperty(PropertyKeyGenerator.arrayBooleanProperty(key), list);
    }

    public void addArrayObjectProperty(String key, List<Object> list) {
        setProperty(PropertyKeyGenerator.arrayObjectProperty(key), list);
    }

    // ***************************************
    // ***************************************
    // KNOWN CORE PROPERTIES

    public void addMimeType(String mimeType) {
        setProperty(KnownCoreProperties.MIME_TYPE.getPrefixedProperty(), mimeType);
    }

    @JsonIgnore
    public String getMimeType() {
        // containsKey is checked first so an absent key gives null. A key mapped to null also
        // gives null, and the cast assumes addMimeType or some other writer stored a String.
        if (properties.containsKey(KnownCoreProperties.MIME_TYPE.getPrefixedProperty())) {
            return (String) properties.get(KnownCoreProperties.MIME_TYPE.getPrefixedProperty());
        }
        return null;
    }

    public void addFileName(String fileName) {
        setProperty(KnownCoreProperties.FILE_NAME.getPrefixedProperty(), fileName);
    }

    @JsonIgnore
    public String getFileName() {
        if (properties.containsKey(KnownCoreProperties.FILE_NAME.getPrefixedProperty())) {
            return (String) properties.get(KnownCoreProperties.FILE_NAME.getPrefixedProperty());
        }
        return null;
    }

    public void addAuthor(String author) {
        setProperty(KnownCoreProperties.AUTHOR.getPrefixedProperty(), author);
    }

    @JsonIgnore
    public String getAuthor() {
        if (properties.containsKey(KnownCoreProperties.AUTHOR.getPrefixedProperty())) {
            return (String) properties.get(KnownCoreProperties.AUTHOR.getPrefixedProperty());
        }
        return null;
    }

    public void addFileSize(Long fileSize) {
        setProperty(KnownCoreProperties.FILE_SIZE.getPrefixedProperty(), fileSize);
    }

    @JsonIgnore
    public Long getFileSize() {
        // An absent key gives 0L, but a key present with a null value gives null. Any number is
        // taken, since a fragment read from JSON holds a small size as an Integer.
        Number fileSize = (Number) properties.get(KnownCoreProperties.FILE_SIZE.getPrefixedProperty());
        return !properties.containsKey(KnownCoreProperties.FILE_SIZE.getPrefixedProperty()) ? Long.valueOf(0L)
                : fileSize == null ? null : Long.valueOf(fileSize.longValue());
    }

    public void addEntityCategory(String entityCategory) {
        setProperty(KnownCoreProperties.ENTITY_CATEGORY.getPrefixedProperty(), entityCategory);
    }

    @JsonIgnore
    public String getEntityCategory() {
        if (properties.containsKey(KnownCoreProperties.ENTITY_CATEGORY.getPrefixedProperty())) {
            return (String) properties.get(KnownCoreProperties.ENTITY_CATEGORY.getPrefixedProperty());
        }
        return null;
    }

    /**
     * Creation date
     */
    public void addCreationDate(Long creationDate) {
        setProperty(KnownCoreProperties.CREATION_DATE.getPrefixedProperty(), creationDate);
    }

    @JsonIgnore
    public Long getCreationDate() {
        // Same pattern as getFileSize: an absent key yields 0L rather than null.
        return properties.containsKey(KnownCoreProperties.CREATION_DATE.getPrefixedProperty())
                ? (Long) properties.get(KnownCoreProperties.CREATION_DATE.getPrefixedProperty()) : 0L;
    }

    /**
     * Last modification date
     */
    public void addModifyDate(Long modificationDate) {
        setProperty(KnownCoreProperties.LAST_MODIFY_DATE.getPrefixedProperty(), modificationDate);
    }

    @JsonIgnore
    public Long getModifyDate() {
        return properties.containsKey(KnownCoreProperties.LAST_MODIFY_DATE.getPrefixedProperty())
                ? (Long) properties.get(KnownCoreProperties.LAST_MODIFY_DATE.getPrefixedProperty()) : 0L;
    }

    /**
     * Special case RD: all 3 properties will be set to the same value
     */
    public void addRelevantDate(Long relevantDate) {
        // Writes one value to all three keys: addRelevantDate(100L) gives RELEVANT_DATE = 100,
        // START = 100, END = 100.
        setProperty(KnownCoreProperties.RELEVANT_DATE.getPrefixedProperty(), relevantDate);
        setProperty(KnownCoreProperties.RELEVANT_DATE_START.getPrefixedProperty(), relevantDate);
        setProperty(KnownCoreProperties.RELEVANT_DATE_END.getPrefixedProperty(), relevantDate);
    }

    /**
     * Special case RD: start and end will be set to the given values and the main RD will be set to start
     */
    public void addRelevantDate(Long relevantDateStart, Long relevantDateEnd) {
        // The main key takes the start value: addRelevantDate(100L, 200L) gives RELEVANT_DATE =
        // 100, START = 100, END = 200.
        setProperty(KnownCoreProperties.RELEVANT_DATE.getPrefixedProperty(), relevantDateStart);
        setProperty(KnownCoreProperties.RELEVANT_DATE_START.getPrefixedProperty(), relevantDateStart);
        setProperty(KnownCoreProperties.RELEVANT_DATE_END.getPrefixedProperty(), relevantDateEnd);
    }

    @JsonIgnore
    public boolean isRelevantDateExist() {
        // Checks only the main key, so it is true whichever addRelevantDate overload was used,
        // since both write that key.
        return properties.containsKey(KnownCoreProperties.RELEVANT_DATE.getPrefixedProperty());
    }

    @JsonIgnore
    public Long getRelevantDate() {
        if (properties.containsKey(KnownCoreProperties.RELEVANT_DATE.getPrefixedProperty())) {
            return (Long) properties.get(KnownCoreProperties.RELEVANT_DATE.getPrefixedProperty());
        }
        return null;
    }

    @JsonIgnore
    public Long getRelevantDateStart() {
        if (properties.containsKey(KnownCoreProperties.RELEVANT_DATE_START.getPrefixedProperty())) {
            return (Long) properties.get(KnownCoreProperties.RELEVANT_DATE_START.getPrefixedProperty());
        }
        return null;
    }

    @JsonIgnore
    public Long getRelevantDateEnd() {
        if (properties.containsKey(KnownCoreProperties.RELEVANT_DATE_END.getPrefixedProperty())) {
            return (Long) properties.get(KnownCoreProperties.RELEVANT_DATE_END.getPrefixedProperty());
        }
        return null;
    }

    public void addParentFolder(String parentFolder) {
        setProperty(KnownCoreProperties.PARENT_FOLDER.getPrefixedProperty(), parentFolder);
    }

    @JsonIgnore
    public String getParentFolder() {
        if (properties.containsKey(KnownCoreProperties.PARENT_FOLDER.getPrefixedProperty())) {
            return (String) properties.get(KnownCoreProperties.PARENT_FOLDER.getPrefixedProperty());
        }
        return null;
    }

    public void addACRPlugin(String type) {
        // Stored in hidden_properties under a fixed EntityJson key rather than a
        // KnownCoreProperties key, so it is serialized only under the View.Full rule of that map.
        setHiddenProperty(EntityJson.MagicHiddenProperties.ACR_PLUGIN_TYPE, type);
    }

    @JsonIgnore
    public String getACRPlugin() {
        if (hidden_properties.containsKey(EntityJson.MagicHiddenProperties.ACR_PLUGIN_TYPE)) {
            return (String) hidden_properties.get(EntityJson.MagicHiddenProperties.ACR_PLUGIN_TYPE);
        }
        return null;
    }

    public void addLowercaseBacklink(String backlink) {
        // Stores the argument as given; no case conversion happens in this method.
        setHiddenProperty(EntityJson.MagicHiddenProperties.LOWERCASE_BACKLINK, backlink);
    }

    public void addPluginName(String pluginName) {
        setProperty(KnownCoreProperties.PLUGIN_NAME.getPrefixedProperty(), pluginName);
    }

    public void addPluginVersion(String pluginVersion) {
        setProperty(KnownCoreProperties.PLUGIN_VERSION.getPrefixedProperty(), pluginVersion);
    }

    @JsonIgnore
    public String getPluginName() {
        if (properties.containsKey(KnownCoreProperties.PLUGIN_NAME.getPrefixedProperty())) {
            return (String) properties.get(KnownCoreProperties.PLUGIN_NAME.getPrefixedProperty());
        }
        return null;
    }

    public void addHumanReadableBacklink(String humanReadableBacklink) {
        setProperty(KnownCoreProperties.HUMAN_READABLE_BACKLINK.getPrefixedProperty(), humanReadableBacklink);
    }

    @JsonIgnore
    public String getHumanReadableBacklink() {
        if (properties.containsKey(KnownCoreProperties.HUMAN_READABLE_BACKLINK.getPrefixedProperty())) {
            return (String) properties.get(KnownCoreProperties.HUMAN_READABLE_BACKLINK.getPrefixedProperty());
        }
        return null;
    }

    public void addIsCorrupted(Boolean isCorrupted) {
        setProperty(KnownCoreProperties.IS_CORRUPTED.getPrefixedProperty(), isCorrupted);
    }

    public void addCorruptedCharacterNumber(Long number) {
        setProperty(KnownCoreProperties.CORRUPTED_CHARACTER_NUMBER.getPrefixedProperty(), number);
    }

    public void addCorruptedCharacterRatio(Double ratio) {
        setProperty(KnownCoreProperties.CORRUPTED_CHARACTER_RATIO.getPrefixedProperty(), ratio);
    }

    public void addMailSender(String mailSender) {
        setProperty(KnownCoreProperties.MAIL_SENDER.getPrefixedProperty(), mailSender);
    }

    public void addMailRecipients(List<String> mailRecipients) {
        setProperty(KnownCoreProperties.MAIL_RECIPIENTS.getPrefixedProperty(), mailRecipients);
    }

    public void addMailCcRecipients(List<String> mailCcRecipients) {
        setProperty(KnownCoreProperties.MAIL_CC_RECIPIENTS.getPrefixedProperty(), mailCcRecipients);
    }

    public void addMailBccRecipients(List<String> mailBccRecipients) {
        setProperty(KnownCoreProperties.MAIL_BCC_RECIPIENTS.getPrefixedProperty(), mailBccRecipients);
    }

    public void addMailSentDate(Long mailSentDate) {
        setProperty(KnownCoreProperties.MAIL_SENT_DATE.getPrefixedProperty(), mailSentDate);
    }

    public void addCalendarEventOrganizer(String calendarEventOrganizer) {
        setProperty(KnownCoreProperties.CALENDAR_EVENT_ORGANIZER.getPrefixedProperty(), calendarEventOrganizer);
    }

    public void addCalendarEventAttendees(List<String> calendarEventAttendees) {
        setProperty(KnownCoreProperties.CALENDAR_EVENT_ATTENDEES.getPrefixedProperty(), calendarEventAttendees);
    }

    public void addCalendarEventStartDate(Long calendarEventStartDate) {
        setProperty(KnownCoreProperties.CALENDAR_EVENT_START_DATE.getPrefixedProperty(), calendarEventStartDate);
    }

    public void addCalendarEventEndDate(Long calendarEventEndDate) {
        setProperty(KnownCoreProperties.CALENDAR_EVENT_END_DATE.getPrefixedProperty(), calendarEventEndDate);
    }

    public void addEmails(List<String> emails) {
        setProperty(KnownCoreProperties.EMAILS.getPrefixedProperty(), emails);
    }

    public void addIngestionTime(Long ingestionTime) {
        // Kept in hidden_properties, like the ACR plugin type, and read back by getIngestionTime.
        setHiddenProperty(EntityJson.MagicHiddenProperties.INGESTION_TIME, ingestionTime);
    }

    @JsonIgnore
    public Long getIngestionTime() {
        // Reads hidden_properties, not properties; an absent key yields 0L and the cast expects a
        // Long.
        return hidden_properties.containsKey(EntityJson.MagicHiddenProperties.INGESTION_TIME)
                ? (Long) hidden_properties.get(EntityJson.MagicHiddenProperties.INGESTION_TIME) : 0L;
    }

    @JsonIgnore
    public List<String> getEmails() {
        // Returns the stored list itself, so changes made to the result also change the entry in
        // properties.
        if (properties.containsKey(KnownCoreProperties.EMAILS.getPrefixedProperty())) {
            return (List<String>) properties.get(KnownCoreProperties.EMAILS.getPrefixedProperty());
        }
        // A new empty list is returned and not stored, so adding to it leaves properties
        // unchanged; getUrls follows the same rule.
        return new ArrayList<>();
    }

    public void addUrls(List<String> urls) {
        setProperty(KnownCoreProperties.URLS.getPrefixedProperty(), urls);
    }

    @JsonIgnore
    public List<String> getUrls() {
        if (properties.containsKey(KnownCoreProperties.URLS.getPrefixedProperty())) {
            return (List<String>) properties.get(KnownCoreProperties.URLS.getPrefixedProperty());
        }
        return new ArrayList<>();
    }
}
