/*
 * Platform section of the user configuration, read from JSON with unknown keys ignored. The url,
 * tenant and credentials must be non-null when validated. The password belongs to the Secret view,
 * so the configuration logged through the Public view never shows it.
 */
package de.weldatro.bd4biz.plugins.core.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlatformConfig {

    @JsonView(Views.Public.class)
    @NotNull(message = "url in platformConfig should be defined")
    private String url;

    @JsonView(Views.Public.class)
    @NotNull(message = "tenant in platformConfig should be defined")
    private String tenant;

    @JsonView(Views.Public.class)
    @NotNull(message = "username in platformConfig should be defined")
    private String username;

    @JsonView(Views.Secret.class)
    @NotNull(message = "password in platformConfig should be defined")
    private String password;

}
