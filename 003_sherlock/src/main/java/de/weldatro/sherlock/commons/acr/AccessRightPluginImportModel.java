/*
 * Carries one plugin's import batch: its id and name, plus the users and groups it supplies.
 */
package de.weldatro.sherlock.commons.acr;

import java.util.List;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Used internally for the import process of access rights by plugins.
 */
@Data
@Accessors(chain = true)
public class AccessRightPluginImportModel {

    @NotNull
    private String pid;

    @NotNull
    private String name;

    private List<@Valid AccessRightUserModel> importedUsers;

    private List<@Valid AccessRightGroupModel> importedGroups;

    @Override
    public int hashCode() {
        return pid.hashCode();
    }

}
