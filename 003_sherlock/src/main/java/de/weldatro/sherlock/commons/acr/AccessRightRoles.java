/*
 * Roles an access rule can apply to. QUERY is the only one, and role() returns its code query.
 */
package de.weldatro.sherlock.commons.acr;

public enum AccessRightRoles {

    QUERY("query");

    private final String role;

    AccessRightRoles(String role) {
        this.role = role;
    }

    public String role() {
        return this.role;
    }
}
