/*
 * Reads the plugin's user configuration JSON into a type chosen by the subclass, validates it,
 * logs its public view and exposes the result as a bean. Subclasses supply the concrete class and
 * the plugin's identity. A missing or invalid configuration is passed to PluginExitManager
 * together with a callback that logs the reason.
 */
package de.weldatro.bd4biz.plugins.core;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.bd4biz.plugins.core.models.Views;
import de.weldatro.bd4biz.plugins.core.services.PluginExitManager;
import de.weldatro.bd4biz.plugins.core.validators.UserConfigValidator;

import jakarta.validation.ConstraintViolationException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

import lombok.extern.log4j.Log4j2;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;

@Log4j2
public abstract class CoreConfig<T extends UserCoreConfig> {

    /**
     * SpEL picks the source: when read-external-config is true, the file at path-to-user-config is
     * used, otherwise user-config.json from the classpath.
     */
    @Value("#{'${bigdata4biz.plugin.core.read-external-config}'"
            + " ?'file:${bigdata4biz.plugin.core.path-to-user-config}'"
            + " :'classpath:user-config.json'}")
    private Resource userConfigFile;

    private final UserConfigValidator userConfigValidator;
    private final PluginExitManager pluginExitManager;
    private final Class<T> userConfigClass;

    protected CoreConfig(PluginExitManager pluginExitManager, UserConfigValidator userConfigValidator, Class<T> userConfigClass) {
        this.pluginExitManager = pluginExitManager;
        this.userConfigValidator = userConfigValidator;
        this.userConfigClass = userConfigClass;
    }

    @Bean
    public T userConfig() throws IOException {
        var objectMapper = new ObjectMapper();
        T userConfig = null;
        try {
            userConfig = objectMapper.readValue(
                    userConfigFile.getInputStream(),
                    userConfigClass);
            try {
                // Validation runs before logging, so only a configuration that passed is printed,
                // and writerWithView limits the output to the fields visible in Views.Public.
                userConfigValidator.validate(userConfig);
                var json = objectMapper
                        .writerWithView(Views.Public.class)
                        .withDefaultPrettyPrinter()
                        .writeValueAsString(userConfig);
                log.info("Loaded configuration:\n{}", json);
            } catch (ConstraintViolationException e) {
                pluginExitManager.exitWithInvalidUserConfig(() -> {
                    log.error("Invalid user configuration.");
                    // The violation message is split on commas, trimmed and deduplicated, so each
                    // distinct violation is logged once on its own line.
                    Arrays.stream(e.getMessage().split(",")).map(String::trim).distinct().forEach(
                            m -> log.error(m.trim())
                    );
                });
            }
        } catch (FileNotFoundException e) {
            // Only FileNotFoundException is caught here. Other IO or parsing errors from readValue
            // propagate out of the bean method.
            pluginExitManager.exitWithInvalidUserConfig(() -> log.error("User configuration does not exist."));
        }
        return userConfig;
    }

    public abstract String pluginName();

    public abstract String pluginVersion();

    public abstract String acrPluginName();

}
