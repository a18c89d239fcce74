/*
 * Describes a request to register a plugin type, with an optional version, for a datasource.
 */
package de.weldatro.sherlock.commons.plugin;

import javax.annotation.Nullable;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PluginRegistration {

    /**
     * These constraints are checked only when a Bean Validation validator runs; the generated
     * setters still accept null.
     */
    @NotNull(message="datasource cannot be null")
    private String datasource;
    @NotNull(message="pluginType cannot be null")
    private String pluginType;
    @Nullable
    private String pluginVersion;
}
