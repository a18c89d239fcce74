/*
 * Abstract root of a user configuration that holds the platform and plugin sections. Both are
 * required, and @Valid cascades validation into their own constraints. Unknown JSON keys are
 * ignored.
 */
package de.weldatro.bd4biz.plugins.core.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class UserCoreConfig {

    @JsonView(Views.Public.class)
    @NotNull(message = "platformConfig in user configuration should be defined. Should contain platform configurations")
    @Valid
    private PlatformConfig platformConfig;

    @JsonView(Views.Public.class)
    @NotNull(message = "pluginConfig in user configuration should be defined. Should contain plugin configurations")
    @Valid
    private PluginConfig pluginConfig;
}
