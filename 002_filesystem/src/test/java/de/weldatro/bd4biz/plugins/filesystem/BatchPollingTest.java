/*
 * Job 4: with file-polling-max-size above 0 the fileplugin component feeds the files in batches,
 * the in-flight throttle is added, and a finished scan is restarted so a new file is ingested.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Path;

import org.apache.camel.CamelContext;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BatchPollingTest {

    @Test
    void filesArriveInBatchesAndARestartedScanIngestsANewFile(@TempDir Path work) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        for (int i = 1; i <= 5; i++) {
            PluginRun.write(work.resolve("input/doc" + i + ".txt"), "Document number " + i + " of the batch.");
        }

        // With a batch size of 2 the five files come in three batches of 2, 2 and 1, and the 3000
        // ms polling schedule is what starts the later scan that picks up the late file.
        try (PluginRun run = PluginRun.start(work, "file-plugin.file-polling-max-size=2",
                "file-plugin.file-polling-max-inflight-messages=10", "core.polling-schedule-every-ms=3000")) {
            CamelContext camel = run.bean(CamelContext.class);
            assertThat(camel.getRoute("filepluginRoute").getEndpoint().getEndpointUri()).startsWith("fileplugin:");
            // The in-flight limit adds its own route fed by a timer named throttle-checker, so the
            // check searches all routes, not the file route.
            assertThat(camel.getRoutes()).anyMatch(route -> route.getEndpoint().getEndpointUri().startsWith("timer://throttle-checker"));
            for (int i = 1; i <= 5; i++) {
                // All five entities are fetched before the late file is written, so the late file
                // can only be found by a later scan.
                PluginRun.entity(PluginRun.backlink(work.resolve("input/doc" + i + ".txt")));
            }

            Path late = PluginRun.write(work.resolve("input/late.txt"), "A document added after the first scan.");
            assertThat(PluginRun.entity(PluginRun.backlink(late)).path("text").asText()).contains("added after the first scan");
            // Six ingestions are the five batched files plus the late one, each counted once.
            assertThat(run.count("ingestedFiles")).isEqualTo(6);
        }
    }
}
