/*
 * Holds a set of access rules under a group's external id and name. The rule list starts empty
 * rather than null.
 */
package de.weldatro.sherlock.commons.acr;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccessRightGroupModel {

    @NotNull
    private String externalId;

    private String name;

    private List<AccessRightCollectionModel> acrCollections = new ArrayList<>();

    /**
     * Compares only external id and name, both null-safely, so groups with different rule lists
     * can still be equal; hashCode uses the external id alone.
     */
    public boolean equals(Object other) {
        if (other instanceof AccessRightGroupModel) {
            AccessRightGroupModel otherACR = (AccessRightGroupModel) other;
            return Objects.equals(this.getExternalId(), otherACR.getExternalId()) && Objects.equals(this.getName(), otherACR.getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return externalId.hashCode();
    }

}
