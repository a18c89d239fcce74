/*
 * Ends the plugin process with a status code that depends on which public method is called: 0, 20,
 * 44, 21, 34 or 50. Every path runs the caller's callback first, deletes the shared temporary
 * folder and marks the shutdown as planned. It then optionally reports the status through the load
 * client, closes the Spring context and halts the JVM. Codes 20 and 44 skip the report.
 */
package de.weldatro.bd4biz.plugins.core.services;

import de.weldatro.bd4biz.plugins.core.PluginExitCodes;
import de.weldatro.bd4biz.plugins.core.UnplannedShutdownSwitch;
import de.weldatro.bd4biz.plugins.core.client.BD4BLoadClient;

import lombok.extern.log4j.Log4j2;

import org.apache.tika.utils.ExceptionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class PluginExitManager {
    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    private TempFolderManager tempFolderManager;

    /**
     * Lazy injection gives a proxy here, so the client bean is only resolved when
     * callTerminateEndpoint first uses it.
     */
    @Autowired
    @Lazy
    private BD4BLoadClient bd4bLoadClient;

    @Autowired
    private UnplannedShutdownSwitch unplannedShutdownSwitch;

    /**
     * An exception thrown by the callback propagates, so the cleanup, the report and the exit
     * after it are all skipped.
     */
    public void exit(Runnable callbackFn) {
        callbackFn.run();
        tempFolderManager.clearTempFolder();
        // Set here because nothing after the final exit call ever runs.
        unplannedShutdownSwitch.setIsUnplannedShutdown(false);
        callTerminateEndpoint(0);
        exit(0);
    }

    public void exitWithInvalidUserConfig(Runnable callbackFn) {
        callbackFn.run();
        tempFolderManager.clearTempFolder();
        unplannedShutdownSwitch.setIsUnplannedShutdown(false);
        // Unlike the other failure paths, this exit does not call the termination endpoint.
        exit(PluginExitCodes.INVALID_USER_CONFIG);
    }

    public void exitWithInvalidPlatformCredentials(Runnable callbackFn) {
        callbackFn.run();
        tempFolderManager.clearTempFolder();
        unplannedShutdownSwitch.setIsUnplannedShutdown(false);
        exit(PluginExitCodes.PLATFORM_INVALID_CREDENTIALS);
    }

    public void exitWithInvalidPluginConfig(Runnable callbackFn) {
        callbackFn.run();
        tempFolderManager.clearTempFolder();
        unplannedShutdownSwitch.setIsUnplannedShutdown(false);
        callTerminateEndpoint(PluginExitCodes.INVALID_PLUGIN_CONFIG);
        exit(PluginExitCodes.INVALID_PLUGIN_CONFIG);
    }

    public void exitWithInvalidCloudCredentials(Runnable callbackFn) {
        callbackFn.run();
        tempFolderManager.clearTempFolder();
        unplannedShutdownSwitch.setIsUnplannedShutdown(false);
        callTerminateEndpoint(PluginExitCodes.CLOUD_INVALID_CREDENTIALS);
        exit(PluginExitCodes.CLOUD_INVALID_CREDENTIALS);
    }

    public void exitWithUnknownError(Runnable callbackFn) {
        callbackFn.run();
        tempFolderManager.clearTempFolder();
        unplannedShutdownSwitch.setIsUnplannedShutdown(false);
        callTerminateEndpoint(PluginExitCodes.UNKNOWN_ERROR);
        exit(PluginExitCodes.UNKNOWN_ERROR);
    }

    private void exit(int code) {
        // Closes the context so that its shutdown callbacks run. System.exit then ends the JVM
        // with the same code and never returns.
        SpringApplication.exit(applicationContext, () -> code);
        System.exit(code);
    }

    /**
     * All exceptions are swallowed, so a failed status report never prevents the exit that
     * follows; the stack trace is logged only at debug level.
     */
    private void callTerminateEndpoint(int status) {
        try {
            bd4bLoadClient.terminatePlugin(status);
        } catch (Exception e) {
            log.error("Error during call of termination endpoint.");
            log.debug(ExceptionUtils.getStackTrace(e));
        }
    }
}
