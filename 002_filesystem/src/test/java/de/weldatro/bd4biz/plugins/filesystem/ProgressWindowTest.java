/*
 * Job 17: after a scan of two good files and one above the size limit, the Swing window shows the
 * counts of the run, and ticks from several reader threads at once are all counted. It needs a
 * display (Xvfb in CI) and a JVM of its own that has not yet chosen AWT headless mode.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;
import static org.hamcrest.Matchers.equalTo;

import de.weldatro.bd4biz.plugins.core.progress.ProgressController;
import de.weldatro.bd4biz.plugins.core.progress.ProgressControllerSwing;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.test.util.ReflectionTestUtils;

class ProgressWindowTest {

    @Test
    void windowShowsTheCountsOfTheRun(@TempDir Path work) throws Exception {
        ProgressTest.folder(work);
        System.setProperty("PLUGIN_HEADLESS_UI", "false");
        try (PluginRun run = PluginRun.start(work, "core.file-size-limit=1000", "core.progress-headless=false")) {
            ProgressControllerSwing window = (ProgressControllerSwing) run.bean(ProgressController.class);
            assertThat(window.isVisible()).isTrue();
            assertThat(window.getTitle()).isEqualTo("Filesystem Plugin Progress");
            await().atMost(Duration.ofSeconds(60)).until(() -> label(window, "ingestedFilesValue"), equalTo("2"));
            assertThat(label(window, "scannedFilesValue")).isEqualTo("3");
            assertThat(label(window, "dumpedFilesValue")).isEqualTo("1");
            assertThat(label(window, "alreadyIngestedFilesValue")).isEqualTo("0");
        } finally {
            System.clearProperty("PLUGIN_HEADLESS_UI");
        }
    }

    @Test
    void ticksFromSeveralReaderThreadsAreAllCounted() throws Exception {
        ProgressControllerSwing window = new ProgressControllerSwing();
        List<Thread> readers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            readers.add(new Thread(() -> {
                for (int j = 0; j < 5000; j++) {
                    window.tickIngestedFiles();
                }
            }));
        }
        readers.forEach(Thread::start);
        for (Thread reader : readers) {
            reader.join();
        }
        window.dispose();
        assertThat(label(window, "ingestedFilesValue")).isEqualTo("20000");
    }

    static String label(ProgressControllerSwing window, String name) {
        return ((JLabel) ReflectionTestUtils.getField(window, name)).getText();
    }
}
