/*
 * Builds stored property keys by putting the matching PropertyType prefix in front of a raw key,
 * one static method per type, in the same way KnownCustomProperties forms its prefixed keys.
 */
package de.weldatro.sherlock.commons.entities;

public class PropertyKeyGenerator {

    /**
     * textProperty("author") yields text_author; a null key yields text_null through string
     * concatenation rather than throwing.
     */
    public static String textProperty(String key) {
        return PropertyType.TEXT.getPrefix() + key;
    }

    public static String numericProperty(String key) {
        return PropertyType.NUMBER.getPrefix() + key;
    }

    public static String booleanProperty(String key) {
        return PropertyType.BOOLEAN.getPrefix() + key;
    }

    public static String objectProperty(String key) {
        return PropertyType.OBJECT.getPrefix() + key;
    }

    public static String arrayTextProperty(String key) {
        return PropertyType.ARRAY_TEXT.getPrefix() + key;
    }

    public static String arrayNumericProperty(String key) {
        return PropertyType.ARRAY_NUMBER.getPrefix() + key;
    }

    public static String arrayBooleanProperty(String key) {
        return PropertyType.ARRAY_BOOLEAN.getPrefix() + key;
    }

    public static String arrayObjectProperty(String key) {
        return PropertyType.ARRAY_OBJECT.getPrefix() + key;
    }
}
