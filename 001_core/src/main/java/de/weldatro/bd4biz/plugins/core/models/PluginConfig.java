/*
 * Plugin section of the user configuration, read from JSON with unknown keys ignored. pluginId and
 * datasource must be non-null when validated, and all three fields belong to the Public view.
 */
package de.weldatro.bd4biz.plugins.core.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.validation.constraints.NotNull;

import java.util.List;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PluginConfig {

    @JsonView(Views.Public.class)
    @NotNull(message = "pluginId in pluginConfig should be defined")
    private String pluginId;

    @JsonView(Views.Public.class)
    @NotNull(message = "datasource in pluginConfig should be defined")
    private String datasource;

    /**
     * Not constrained, so it may be null or empty.
     */
    @JsonView(Views.Public.class)
    private List<String> availableLanguages;

}
