/*
 * Jobs 3, 12 and 14 on the one-shot scan: each document becomes one entity, an unchanged document
 * is skipped by the next run unless modify-date checks are disabled, and a vanished document is
 * removed after the scan when entity removal is enabled.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.weldatro.bd4biz.plugins.core.db.repos.ProcessedDocumentRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class FolderScanTest {

    @Test
    void oneShotScanWritesOneEntityPerDocument(@TempDir Path work) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        Path text = PluginRun.write(work.resolve("input/notes.txt"), "Meeting notes about the quarterly budget review.");
        Path page = PluginRun.write(work.resolve("input/sub/page.html"), "<html><head><title>Welcome</title></head><body><p>Hello reader.</p></body></html>");

        // Each document gets one entity, whatever its folder depth.
        try (PluginRun run = PluginRun.start(work)) {
            assertThat(PluginRun.entity(PluginRun.backlink(text)).path("text").asText()).contains("quarterly budget review");
            assertThat(PluginRun.entity(PluginRun.backlink(page)).path("title").asText()).isEqualTo("Welcome");
            run.awaitCount("ingestedFiles", 2);
            // Two scanned and two ingested: each file is counted once.
            assertThat(run.count("scannedFiles")).isEqualTo(2);
        }
    }

    @Test
    void unchangedDocumentIsSkippedNextRunUnlessModifyDateChecksAreDisabled(@TempDir Path work) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        Path text = PluginRun.write(work.resolve("input/notes.txt"), "Notes that do not change between runs.");
        try (PluginRun run = PluginRun.start(work)) {
            PluginRun.entity(PluginRun.backlink(text));
            run.awaitCount("ingestedFiles", 1);
        }
        // The entity file is removed, so the next run can only bring it back by ingesting the
        // document again.
        Files.delete(PluginRun.entityFile(PluginRun.backlink(text)));

        try (PluginRun run = PluginRun.start(work)) {
            // Same content and date as before: the cached entry makes the second run skip it, with
            // zero ingested.
            run.awaitCount("skippedFiles", 1);
            assertThat(run.count("ingestedFiles")).isZero();
        }
        // The missing entity file shows the skipped document was not written again.
        assertThat(PluginRun.entityFile(PluginRun.backlink(text))).doesNotExist();

        // With modify-date checks off the same unchanged file is ingested again and its entity
        // file comes back.
        try (PluginRun run = PluginRun.start(work, "core.disable-modify-date-checks=true")) {
            PluginRun.entity(PluginRun.backlink(text));
            assertThat(run.count("skippedFiles")).isZero();
        }
    }

    @Test
    void vanishedDocumentIsRemovedAfterTheScan(@TempDir Path work, CapturedOutput output) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        Path kept = PluginRun.write(work.resolve("input/kept.txt"), "This document stays in the folder.");
        Path gone = PluginRun.write(work.resolve("input/gone.txt"), "This document will be deleted.");
        try (PluginRun run = PluginRun.start(work)) {
            run.awaitCount("ingestedFiles", 2);
        }
        // gone.txt is deleted between runs, so the next scan no longer finds it while the cache
        // still holds its row.
        Files.delete(gone);

        try (PluginRun run = PluginRun.start(work)) {
            ProcessedDocumentRepository cache = run.bean(ProcessedDocumentRepository.class);
            // Removal runs after the scan, so the test waits up to 120 s for the cache row to
            // vanish.
            await().atMost(Duration.ofSeconds(120)).until(() -> cache.findByBacklink(PluginRun.backlink(gone)).isEmpty());
            assertThat(output.getOut()).contains("Removed: " + PluginRun.backlink(gone));
            // The file still present keeps its row, and exactly one deletion is counted.
            assertThat(cache.findByBacklink(PluginRun.backlink(kept))).isPresent();
            assertThat(run.count("deletedFiles")).isEqualTo(1);
        }
    }

    @Test
    void vanishedDocumentStaysWhenRemovalIsDisabled(@TempDir Path work, CapturedOutput output) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        Path gone = PluginRun.write(work.resolve("input/gone.txt"), "This document will be deleted.");
        try (PluginRun run = PluginRun.start(work)) {
            run.awaitCount("ingestedFiles", 1);
        }
        Files.delete(gone);

        // Same setup as the test above, with removal switched off.
        try (PluginRun run = PluginRun.start(work, "core.enable-entity-removal=false")) {
            // That nothing is removed cannot be awaited, so the test waits a fixed 65 s before
            // checking that the row is still there and no removal was logged.
            Thread.sleep(65_000);
            assertThat(run.bean(ProcessedDocumentRepository.class).findByBacklink(PluginRun.backlink(gone))).isPresent();
            assertThat(output.getOut()).doesNotContain("Removed: ");
        }
    }
}
