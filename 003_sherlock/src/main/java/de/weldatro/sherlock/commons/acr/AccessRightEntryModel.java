/*
 * One condition inside an access rule: a field, a single value or a list of accepted values, an
 * optional property key, and flags for regex matching and for skipping a missing property.
 */
package de.weldatro.sherlock.commons.acr;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class AccessRightEntryModel {

    private String id;

    private Date creationDate;

    @NotNull
    private AccessRightFields field;

    private String value;

    /**
     * AccessRightCollectionModel.equals compares this list by set containment, so order and
     * repeats do not matter there.
     */
    private List<String> valueIn;

    // if the attribute is regex match
    private boolean regexMatch = false;

    // If set to true, if the field type is property-based and the property with name X is not found, the check will
    // not be applied and skipped
    private boolean notApplyActionIfPropertyNotExist = true;

    private String propertyKey;

    private String importedFrom;

    // references owner of the many-to-one relationship
    private String collectionId;

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }
}
