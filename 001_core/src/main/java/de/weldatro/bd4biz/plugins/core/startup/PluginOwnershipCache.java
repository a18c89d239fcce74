/*
 * Authenticates against the platform and registers the plugin while this Spring bean is
 * constructed. It keeps the returned ownership model for lookups through its getter. The
 * constructor calls checkAuth before registerPlugin, so registration is attempted only after
 * authentication has been tried. Failures in either step go to PluginExitManager with a logging
 * callback, which separates wrong platform credentials from every other error. The registered
 * model is then written as JSON through the Public view and logged at debug level.
 */
package de.weldatro.bd4biz.plugins.core.startup;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.weldatro.bd4biz.plugins.core.client.BD4BLoadClient;
import de.weldatro.bd4biz.plugins.core.client.exceptions.PlatformCredentialsWrongException;
import de.weldatro.bd4biz.plugins.core.db.repos.ExternalDeltaRepository;
import de.weldatro.bd4biz.plugins.core.models.Views;
import de.weldatro.bd4biz.plugins.core.services.PluginExitManager;
import de.weldatro.sherlock.commons.plugin.PluginOwnershipModel;

import java.net.ConnectException;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.springframework.stereotype.Component;

@Component
@Log4j2
public class PluginOwnershipCache {
    
    private final BD4BLoadClient bd4BLoadClient;

    private final PluginExitManager pluginExitManager;

    @Getter
    private final PluginOwnershipModel pluginOwnershipModel;
    
    
    public PluginOwnershipCache(BD4BLoadClient bd4BLoadClient, PluginExitManager pluginExitManager, ExternalDeltaRepository externalDeltaRepository) throws ConnectException, JsonProcessingException {
        this.bd4BLoadClient = bd4BLoadClient;
        this.pluginExitManager = pluginExitManager;
        
        log.info("Confirming plugin registration...");
        checkAuth();
        
        this.pluginOwnershipModel = registerPlugin();
        
        ObjectMapper objectMapper = new ObjectMapper();
        // Only properties in Views.Public, or without a view annotation, are written. A
        // serialization error throws JsonProcessingException out of the constructor, so bean
        // creation fails.
        String json = objectMapper.writerWithView(Views.Public.class).withDefaultPrettyPrinter().writeValueAsString(pluginOwnershipModel);
        log.debug("Registration Message:\n{}", json);
    }
    
    private void checkAuth() {
        try {
            bd4BLoadClient.authenticate();            
        } catch (PlatformCredentialsWrongException e) {
            // The specific credentials exception has to be caught before the general one. Any
            // other error, for example a connection failure, is reported as invalid user config
            // with its full stack trace.
            pluginExitManager.exitWithInvalidPlatformCredentials(() -> log.error("Platform Credentials are invalid"));
        } catch (Exception e) {
            pluginExitManager.exitWithInvalidUserConfig(() -> log.error(ExceptionUtils.getStackTrace(e)));
        }        
    }    
    
    private PluginOwnershipModel registerPlugin() {
        try {
            return bd4BLoadClient.registerPlugin();            
        } catch (PlatformCredentialsWrongException e) {
            pluginExitManager.exitWithInvalidPlatformCredentials(() -> log.error("Plugin registration or platform Credentials are invalid"));
        } catch (Exception e) {
            pluginExitManager.exitWithInvalidUserConfig(() -> log.error(ExceptionUtils.getStackTrace(e)));
        }        
        // Reached only when registration threw and the exit manager call returned; the cache then
        // holds a freshly constructed, empty model.
        return new PluginOwnershipModel(); 
    }
}
