/*
 * Attributes a rule condition can test, each with a text code and three flags: whether a property
 * key must be given, whether regex matching is allowed, and whether the field is shown to users.
 */
package de.weldatro.sherlock.commons.acr;

public enum AccessRightFields {

    DATASOURCE("datasource", false, false, true),

    BACKLINK("backlink", false, true, true),

    LANGUAGE("language", false,true, true),

    PLUGIN_ID("pid", false, false, true),

    PROPERTIES("properties", true, true, true),

    HIDDEN_PROPERTIES("hidden_properties", true, true, false);

    private final String field;
    private final boolean isPropertyKeyRequired;
    private final boolean isRegexAllowed;
    private final boolean isVisibleToUser;

    /**
     * The flags follow this order: key required, regex allowed, visible. For example,
     * HIDDEN_PROPERTIES needs a key and allows regex but is hidden from users.
     */
    AccessRightFields(String field, boolean isPropertyKeyRequired, boolean isRegexAllowed, boolean isVisibleToUser) {
        this.field = field;
        this.isPropertyKeyRequired = isPropertyKeyRequired;
        this.isRegexAllowed = isRegexAllowed;
        this.isVisibleToUser = isVisibleToUser;
    }

    public String field() {
        return this.field;
    }

    public boolean isPropertyKeyRequired() {
        return this.isPropertyKeyRequired;
    }

    public boolean isRegexAllowed() {
        return this.isRegexAllowed;
    }

    public boolean isVisibleToUser() {
        return this.isVisibleToUser;
    }
}
