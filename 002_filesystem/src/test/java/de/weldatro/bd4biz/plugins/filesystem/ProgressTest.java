/*
 * Job 17: after a scan of two good files and one above the size limit, the console line shows the
 * counts of the run.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.awaitility.Awaitility.await;

import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class ProgressTest {

    /**
     * Builds the work folder that ProgressWindowTest reuses as well, so the expected counts in
     * both tests rest on these three files.
     */
    static void folder(Path work) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        PluginRun.write(work.resolve("input/first.txt"), "The first small document.");
        PluginRun.write(work.resolve("input/second.txt"), "The second small document.");
        // At 5000 bytes this file lies above the limit of 1000 the test sets, so the run should
        // scan 3 files, dump this one and upload the other 2.
        PluginRun.write(work.resolve("input/huge.txt"), "y".repeat(5000));
    }

    @Test
    void consoleLineShowsTheCountsOfTheRun(@TempDir Path work, CapturedOutput output) throws Exception {
        folder(work);
        try (PluginRun run = PluginRun.start(work, "core.file-size-limit=1000")) {
            // Passes once any captured output holds this exact run of counts, so every count in
            // the line must match at the same moment.
            await().atMost(Duration.ofSeconds(60)).until(() -> output.getOut().contains("| Del: 0 | Scan: 3 | Skip: 0 | Dump: 1 | Upl: 2 |"));
        }
    }
}
