/*
 * Lists the value kinds a property can have, each with the key prefix that marks it; fromPrefix
 * maps a prefix back to its kind.
 */
package de.weldatro.sherlock.commons.entities;

public enum PropertyType {

    TEXT("text_"),
    NUMBER("number_"),
    BOOLEAN("boolean_"),
    OBJECT("object_"),
    ARRAY_TEXT("array_text_"),
    ARRAY_NUMBER("array_number_"),
    ARRAY_BOOLEAN("array_boolean_"),
    ARRAY_OBJECT("array_object_");

    private final String prefix;

    PropertyType(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }

    /**
     * Needs the exact prefix including its trailing underscore: text_ gives TEXT, while text or a
     * full key such as text_author throws IllegalArgumentException.
     */
    public static PropertyType fromPrefix(String prefix) {
        for (PropertyType type : PropertyType.values()) {
            if (type.getPrefix().equals(prefix)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown value: " + prefix);
    }
}
