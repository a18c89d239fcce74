/*
 * On context close, if the shutdown switch still reports an unplanned stop, the listener clears
 * the temp folder and reports termination with status -1 to the load service. DependsOn makes sure
 * the userConfig bean is created first.
 */
package de.weldatro.bd4biz.plugins.core;

import de.weldatro.bd4biz.plugins.core.client.BD4BLoadClient;
import de.weldatro.bd4biz.plugins.core.services.TempFolderManager;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.tika.utils.ExceptionUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Log4j2
@Component
@RequiredArgsConstructor
@DependsOn("userConfig")
public class UnplannedShutdownListener implements ApplicationListener<ContextClosedEvent> {

    private final UnplannedShutdownSwitch unplannedShutdownSwitch;
    private final BD4BLoadClient bd4bLoadClient;

    private final TempFolderManager tempFolderManager;

    @Override
    public void onApplicationEvent(ContextClosedEvent event) {
        if (unplannedShutdownSwitch.getIsUnplannedShutdown()) {
            log.info("Unplanned termination.");
            // The temp folder is cleared before the remote call, so cleanup happens even when that
            // call fails.
            tempFolderManager.clearTempFolder();
            callTerminateEndpoint(-1);
        }
    }

    private void callTerminateEndpoint(int status) {
        try {
            bd4bLoadClient.terminatePlugin(status);
        } catch (Exception e) {
            log.error("Error during call of termination endpoint.");
            log.debug(ExceptionUtils.getStackTrace(e));
        }
    }
}
