/*
 * Holds one access rule from a source realm to a target realm: an action, an optional role and a
 * list of attribute conditions, each an AccessRightEntryModel. Lombok generates getters and
 * setters, and the setters return the object so calls can be chained. The hand-written equals and
 * hashCode below are used instead of Lombok's.
 */
package de.weldatro.sherlock.commons.acr;

import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccessRightCollectionModel {

    private String id;

    private Date creationDate;

    @NotNull
    private String sourceRealmId;

    @NotNull
    private String targetRealmId;

    private AccessRightRoles role;

    @NotNull
    private AccessRightActions action;

    private List<AccessRightEntryModel> attributes;

    private String importedFrom;

    private String affectedRealm;

    private String affectedGroup;

    private String affectedUser;

    /**
     * Two rules are equal when their id, action, role and attribute count match, and every
     * attribute here has a counterpart in the other with the same value, field, property key and
     * both flags, whose valueIn contains all of this one's; for example, valueIn [a, b] matches
     * [b, a, c]. A missing id or attribute list only equals a missing one. Dates, realm ids and the
     * imported and affected fields are not compared.
     */
    public boolean equals(Object other) {
        if (other instanceof AccessRightCollectionModel) {
            AccessRightCollectionModel otherACR = (AccessRightCollectionModel) other;

            return Objects.equals(this.getId(), otherACR.getId())
                    && this.getAction() == otherACR.getAction()
                    && this.getRole() == otherACR.getRole()
                    && (this.getAttributes() == otherACR.getAttributes() || this.getAttributes() != null && otherACR.getAttributes() != null
                    && this.getAttributes().size() == otherACR.getAttributes().size()
                    && this.getAttributes().stream().allMatch(a1 -> otherACR.getAttributes().stream()
                    .anyMatch(a2 -> (a2.getValue() != null ? a2.getValue().equals(a1.getValue()) : a1.getValue() == null) && a2.getField() == a1.getField()
                            && (a2.getPropertyKey() != null ? a2.getPropertyKey().equals(a1.getPropertyKey()) : a1.getPropertyKey() == null)
                            && a2.isRegexMatch() == a1.isRegexMatch() && a2.isNotApplyActionIfPropertyNotExist() == a1.isNotApplyActionIfPropertyNotExist()
                            && (a2.getValueIn() == a1.getValueIn() || a2.getValueIn() != null && a1.getValueIn() != null
                            && new HashSet<>(a2.getValueIn()).containsAll(a1.getValueIn())))));
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the id alone, which equal rules always share; a rule without id yet hashes to 0.
        return Objects.hashCode(id);
    }

}
