/*
 * Job 16: once the idle time has passed and the lock is released the plugin exits with code 0 and
 * reports status 0; an unplanned stop clears the temporary folder and reports -1.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.weldatro.bd4biz.plugins.core.progress.ProgressController;
import de.weldatro.bd4biz.plugins.core.services.TempFolderManager;
import de.weldatro.bd4biz.stubs.platform.PlatformStub;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class ShutdownTest {

    @Test
    @SuppressWarnings("removal")
    void idlePluginExitsWithCodeZeroAndReportsIt(@TempDir Path work) throws Exception {
        // Port 0 lets the server take a free port, which port() reads back for the configuration.
        PlatformStub platform = PlatformStub.start("--port=0");
        PluginRun.writeConfig(work, "http://localhost:" + platform.port(), "");
        Path text = PluginRun.write(work.resolve("input/idle.txt"), "Nothing else will happen after this document.");
        List<Integer> exits = new CopyOnWriteArrayList<>();
        // With this security manager System.exit throws instead of ending the test JVM; checkExit
        // records the status first, and the empty checkPermission lets every other action go
        // ahead.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit " + status);
            }
        });
        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true", "file-plugin.file-polling-max-size=10")) {
            // The fragment stored under the file's path shows the upload has finished.
            await().atMost(Duration.ofSeconds(60)).until(() -> platform.entities(PluginRun.PLUGIN_ID).containsKey(PluginRun.backlink(text)));
            ProgressController progress = run.bean(ProgressController.class);
            // Shutdown only follows once the lock is released, so the last event time is set back
            // only after that.
            await().atMost(Duration.ofSeconds(30)).until(() -> !progress.isAutoShutdownLocked());
            // The last event lies beyond the 20 minutes the checker waits at least.
            ((AtomicLong) ReflectionTestUtils.getField(progress, "lastEventTime")).set(System.currentTimeMillis() - 21 * 60_000L);

            // Waits for the exit attempt that checkExit records; its thrown exception keeps this
            // JVM running.
            await().atMost(Duration.ofSeconds(45)).until(() -> !exits.isEmpty());
            assertThat(exits).containsExactly(0);
            // The context is already closed when the exit is attempted.
            assertThat(run.context.isActive()).isFalse();
            assertThat(platform.terminations()).containsExactly(0);
        } finally {
            // Removing the security manager again lets later tests in this JVM exit as usual.
            System.setSecurityManager(null);
            platform.stop();
        }
    }

    @Test
    void unplannedStopClearsTheTempFolderAndReportsMinusOne(@TempDir Path work) throws Exception {
        PlatformStub platform = PlatformStub.start("--port=0");
        PluginRun.writeConfig(work, "http://localhost:" + platform.port(), "");
        try {
            Path temp;
            // Closing the context before any idle shutdown counts here as the unplanned stop.
            try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true")) {
                temp = run.bean(TempFolderManager.class).getTempFolder();
                assertThat(temp).exists();
            }
            // The temporary folder is gone after close, and the platform got -1 as the only
            // termination.
            assertThat(Files.exists(temp)).isFalse();
            assertThat(platform.terminations()).containsExactly(-1);
        } finally {
            platform.stop();
        }
    }
}
