/*
 * Job 18: the calls the core offers to plugins. A delta register message is stored as an external
 * delta and flags the cached backlinks it covers; a delete by prefix removes the matching cache
 * rows and reaches the client as explicit backlinks up to the threshold, as the prefix above it;
 * an enabled access-right export is written locally.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.weldatro.bd4biz.plugins.core.camel.models.BD4BDeltaRegisterMessage;
import de.weldatro.bd4biz.plugins.core.db.entities.ProcessedDocumentEntity;
import de.weldatro.bd4biz.plugins.core.db.repos.ExternalDeltaRepository;
import de.weldatro.bd4biz.plugins.core.db.repos.ProcessedDocumentRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.camel.ProducerTemplate;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class CoreCallsTest {

    @Test
    void deltaRegisterAndDeleteByPrefix(@TempDir Path work, CapturedOutput output) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        String one = PluginRun.backlink(PluginRun.write(work.resolve("input/one/a.txt"), "Alpha document."));
        // The trailing slash keeps the prefix to files inside the many folder; the same prefix is
        // used by the delta message and by the delete below.
        String many = PluginRun.backlink(work.resolve("input/many")) + "/";
        PluginRun.write(work.resolve("input/many/b.txt"), "Beta document.");
        PluginRun.write(work.resolve("input/many/c.txt"), "Gamma document.");

        // With a threshold of 1, the one folder (one cached backlink) is deleted by explicit
        // backlink, while many (two backlinks) is over it and is deleted by its prefix.
        try (PluginRun run = PluginRun.start(work, "core.delete-by-query-threshold=1", "core.enable-entity-removal=false")) {
            // All three files must be in the cache before the flags are reset, or a late ingestion
            // could set a flag again.
            run.awaitCount("ingestedFiles", 3);
            ProducerTemplate producer = run.bean(ProducerTemplate.class);
            ExternalDeltaRepository deltas = run.bean(ExternalDeltaRepository.class);
            ProcessedDocumentRepository cache = run.bean(ProcessedDocumentRepository.class);

            // Every cached row starts as not existing, so only rows that the delta message flags
            // afterwards read true.
            cache.setAllFileExist(false);
            // The delta id and cursor are what the external delta row stores; the third argument
            // is the backlink prefix whose cached rows get flagged.
            producer.sendBody("direct:bd4b-entry-route", new BD4BDeltaRegisterMessage<>("mailbox-1", "cursor-1", many));
            await().atMost(Duration.ofSeconds(30)).until(() -> deltas.findByDeltaid("mailbox-1").isPresent());
            // Same delta id without a backlink: the existing row's cursor becomes cursor-2 instead
            // of a second row being added, as the count of 1 checks.
            producer.sendBody("direct:bd4b-entry-route", new BD4BDeltaRegisterMessage<>("mailbox-1", "cursor-2"));
            await().atMost(Duration.ofSeconds(30)).until(() -> "cursor-2".equals(deltas.findByDeltaid("mailbox-1").get().getDelta()));
            assertThat(deltas.count()).isEqualTo(1);
            assertThat(cache.findAllByBacklinkStartsWith(many)).hasSize(2).allMatch(ProcessedDocumentEntity::isFileExist);
            // a.txt lies outside the prefix, so its flag stays false.
            assertThat(cache.findByBacklink(one).get().isFileExist()).isFalse();

            producer.sendBody("direct:entity-delete-by-backlink-starts-with", PluginRun.backlink(work.resolve("input/one")));
            producer.sendBody("direct:entity-delete-by-backlink-starts-with", many);
            // After both deletes no row under the input folder is left in the cache.
            assertThat(cache.findAllByBacklinkStartsWith(PluginRun.backlink(work.resolve("input")))).isEmpty();
            // The log shows which way each delete went: a per-backlink removal for a.txt and a
            // single prefix delete for many.
            assertThat(output.getOut()).contains("Removed: " + one, "Delete by backlinks start with executed: [" + many + "]");
        }
    }

    @Test
    void enabledAccessRightExportIsWrittenLocally(@TempDir Path work) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        // The export goes under the process working directory, not the temp folder; a leftover
        // from an earlier run is deleted so the wait below can only pass on a new export.
        Path export = Path.of(System.getProperty("user.dir"), "access-rights", "access-rights.json");
        Files.deleteIfExists(export);

        // The extra source class is marked primary and replaces the scanned consumer entry, which
        // turns the export on.
        try (PluginRun run = PluginRun.start(new Class<?>[]{AccessRightExportingEntry.class}, work)) {
            await().atMost(Duration.ofSeconds(30)).until(() -> Files.exists(export));
            // The file holds the name and user that AccessRightExportingEntry builds.
            assertThat(Files.readString(export)).contains("\"name\":\"directory\"", "user@example.com");
        }
    }
}
