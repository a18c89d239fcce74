/*
 * Extends the core user configuration with a required filesystem section, so one JSON document
 * gives both the core settings and the plugin's source paths.
 */
package de.weldatro.bd4biz.plugins.filesystem.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonView;

import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.bd4biz.plugins.core.models.Views;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * With callSuper set, equals and hashCode also compare the UserCoreConfig fields, not just
 * filesystem.
 */
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class UserConfig extends UserCoreConfig {
    /**
     * Valid cascades validation into FilesystemConfig, so its one-path rule is checked whenever
     * this object is validated.
     */
    @NotNull(message = "filesystem in user configuration should be defined. Should contain filesystem configurations")
    @Valid
    @JsonView(Views.Public.class)
    private FilesystemConfig filesystem;
}
