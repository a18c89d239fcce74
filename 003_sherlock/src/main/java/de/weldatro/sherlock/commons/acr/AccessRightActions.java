/*
 * Two access outcomes, grant or deny, each with a lowercase text code that action() returns.
 */
package de.weldatro.sherlock.commons.acr;

public enum AccessRightActions {

    GRANT_ACCESS("grant_access"),

    DENY_ACCESS("deny_access");

    private final String action;

    AccessRightActions(String action) {
        this.action = action;
    }

    public String action() {
        return this.action;
    }
}
