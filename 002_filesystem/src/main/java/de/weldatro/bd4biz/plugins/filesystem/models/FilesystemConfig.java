/*
 * Holds the filesystem plugin's settings as read from JSON, where unknown properties are ignored,
 * and limits its source path list to exactly one entry.
 */
package de.weldatro.bd4biz.plugins.filesystem.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import de.weldatro.bd4biz.plugins.core.models.Views;

import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class FilesystemConfig {
    /**
     * Together these constraints allow exactly one path: null, an empty list or two paths each
     * fail validation with their own message.
     */
    @JsonView(Views.Public.class)
    @NotEmpty(message = "sourcePaths in pluginConfig must have at least 1 path")
    @NotNull(message = "sourcePaths in pluginConfig should be defined")
    @Size(max = 1, message = "sourcePaths currently only allows maximum 1 path")
    private List<String> sourcePaths;
}
