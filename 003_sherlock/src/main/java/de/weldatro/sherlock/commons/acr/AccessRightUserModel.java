/*
 * An imported user with an external id, an email, the user's own access rules and the external ids
 * of its groups. Both lists start empty.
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
public class AccessRightUserModel {

    @NotNull
    private String externalId;

    @NotNull
    private String email;

    private List<AccessRightCollectionModel> acrCollections = new ArrayList<>();

    /**
     * Holds group external ids as strings, not group objects.
     */
    private List<String> groupsByExternalId = new ArrayList<>();

    /**
     * Only external id and email count, both null-safely; rules and group ids are ignored, and
     * hashCode uses the external id alone.
     */
    public boolean equals(Object other) {
        if (other instanceof AccessRightUserModel) {
            AccessRightUserModel otherACR = (AccessRightUserModel) other;
            return Objects.equals(this.getExternalId(), otherACR.getExternalId()) && Objects.equals(this.getEmail(), otherACR.getEmail());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return externalId.hashCode();
    }

}
