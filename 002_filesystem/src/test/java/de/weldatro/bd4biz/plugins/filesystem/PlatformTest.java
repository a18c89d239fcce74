/*
 * Jobs 2, 13, 14, 15 and 18 against the platform stand-in of stubs/: start-up authentication and
 * registration, the HTTP push and its status handling, removal, cache sync from the meta stream,
 * and the access-right export; refusals the stand-in never gives come from a scripted platform.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;
import static org.awaitility.Awaitility.await;

import de.weldatro.bd4biz.plugins.core.language.LanguagePreferences;
import de.weldatro.bd4biz.stubs.platform.PlatformStub;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlatformTest {

    /**
     * A fresh temp folder per test; each test uses either the stub platform or the scripted
     * server.
     */
    @TempDir
    Path work;
    /**
     * The stub platform, started by platform and stopped after each test.
     */
    PlatformStub platform;
    /**
     * Server for refusals the stub never gives; each call to scripted replaces it.
     */
    HttpServer scripted;

    /**
     * Starts the stub with its command-line settings, then writes the plugin configuration
     * pointing at the stub's port, which port=0 lets the system choose.
     */
    void platform(String... settings) throws Exception {
        platform = PlatformStub.start(settings);
        PluginRun.writeConfig(work, "http://localhost:" + platform.port(), "");
    }

    /** A platform that answers each path with its statuses in turn, the last one from then on, and 202 elsewhere. */
    void scripted(Map<String, List<Integer>> statuses) throws Exception {
        // A second call in one test first stops the previous server so only the new script
        // answers.
        if (scripted != null) {
            scripted.stop(0);
        }
        // The server answers one request at a time, on its own thread.
        Map<String, Deque<Integer>> left = new HashMap<>();
        // Each list is copied into a deque so answering consumes the copy, not the caller's list.
        statuses.forEach((path, codes) -> left.put(path, new ArrayDeque<>(codes)));
        scripted = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        scripted.createContext("/", exchange -> {
            // A path without a script gets a fresh one-element deque of 202 on every request.
            Deque<Integer> codes = left.getOrDefault(exchange.getRequestURI().getPath(), new ArrayDeque<>(List.of(202)));
            // Polls while more than one code is left and then keeps peeking the last, so a script
            // of 401 then 202 answers 401 once and 202 from then on; the length 2 is the byte
            // count of the {} body.
            exchange.sendResponseHeaders(codes.size() > 1 ? codes.poll() : codes.peek(), 2);
            exchange.getResponseBody().write("{}".getBytes());
            exchange.close();
        });
        scripted.start();
        // The server was bound to port 0, so the port the system picked is read back for the
        // configuration.
        PluginRun.writeConfig(work, "http://localhost:" + scripted.getAddress().getPort(), "");
    }

    @AfterEach
    void stopPlatform() {
        // Either server may be unset, depending on which one the test used.
        if (platform != null) {
            platform.stop();
        }
        if (scripted != null) {
            scripted.stop(0);
        }
    }

    /**
     * The entities the stub holds for this plugin, keyed by backlink.
     */
    Map<String, ?> stored() {
        return platform.entities(PluginRun.PLUGIN_ID);
    }

    void awaitStored(String backlink) {
        // The push happens while the test runs, so each backlink is awaited for up to 60 s.
        await().atMost(Duration.ofSeconds(60)).until(() -> stored().containsKey(backlink));
    }

    @Test
    void startAuthenticatesRegistersAndTakesTheLanguagesOfTheOwnershipModel() throws Exception {
        platform("--port=0", "--available-languages=de,fr,ro", "--default-language=de");
        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true")) {
            // Start-up order: the session refresh fails with 401 on a fresh start, the plugin logs
            // in, then registers itself.
            assertThat(platform.requests()).startsWith("GET /api/sso/refresh -> 401", "POST /api/sso/login -> 200",
                    "POST /api/entities/register/" + PluginRun.PLUGIN_ID + " -> 200");
            LanguagePreferences languages = run.bean(LanguagePreferences.class);
            // The languages come from the stub's settings de, fr and ro with de as fallback, while
            // the local configuration lists none.
            assertThat(languages.getAvailableLanguages()).containsExactlyInAnyOrder("de", "fr", "ro");
            assertThat(languages.getFallbackLanguage()).isEqualTo("de");
        }
    }

    @Test
    void wrongCredentialsEndTheStartWithExitCode44() throws Exception {
        platform("--port=0", "--password=another");
        Path log = work.resolve("plugin.log");

        // Runs the plugin as its own process, since the start must end with an exit code; a wrong
        // password gives 44.
        assertThat(PluginRun.runProcess(work, log, "core.push-to-platform=true")).isEqualTo(44);
        assertThat(Files.readString(log)).contains("Platform Credentials are invalid");
        // After the refused login no registration is attempted.
        assertThat(platform.requests()).contains("POST /api/sso/login -> 401").noneMatch(r -> r.startsWith("POST /api/entities/register"));
    }

    @Test
    void platformThatKeepsRefusingTheLoginOrTheSessionEndsTheStartWithExitCode44() throws Exception {
        Path log = work.resolve("plugin.log");
        // A login refused with 400 instead of 401 must also count as invalid credentials.
        scripted(Map.of("/api/sso/refresh", List.of(401), "/api/sso/login", List.of(400)));
        assertThat(PluginRun.runProcess(work, log, "core.push-to-platform=true")).isEqualTo(44);
        assertThat(Files.readString(log)).contains("Platform Credentials are invalid");

        // The login succeeds but registration keeps answering 401; the plugin gives up after three
        // authentications with the same exit code.
        scripted(Map.of("/api/sso/refresh", List.of(401), "/api/sso/login", List.of(200), "/api/entities/register/" + PluginRun.PLUGIN_ID, List.of(401)));
        assertThat(PluginRun.runProcess(work, log, "core.push-to-platform=true")).isEqualTo(44);
        assertThat(Files.readString(log)).contains("Platform still answers 401 after 3 authentications");
    }

    @Test
    void pushIsRetriedAfterAReauthenticationThatFailedOnce() throws Exception {
        // Script trace: login 200 at start, register 200, the first fragment push gets 401, the
        // re-login gets 500, the next login 200 and the retried push 202; the file must still
        // count as ingested.
        scripted(Map.of("/api/sso/refresh", List.of(401), "/api/sso/login", List.of(200, 500, 200),
                "/api/entities/register/" + PluginRun.PLUGIN_ID, List.of(200), "/upload/api/entities/fragment", List.of(401, 202)));
        PluginRun.write(work.resolve("input/retried.txt"), "Pushed once the platform accepts the login again.");
        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true")) {
            run.awaitCount("ingestedFiles", 1);
        }
    }

    @Test
    void pushStoresEveryDocumentDumpsTooLargeOnesAndRetriesAfterAnExpiredSession() throws Exception {
        // The stub is set to refuse fragments above 2000 bytes and to end a session after two
        // requests, which the 413 and 401 checked below come from.
        platform("--port=0", "--max-fragment-bytes=2000", "--session-max-requests=2");
        String[] small = new String[4];
        for (int i = 0; i < small.length; i++) {
            small[i] = PluginRun.backlink(PluginRun.write(work.resolve("input/small" + i + ".txt"), "Small document number " + i + "."));
        }
        // 300 repeats of the 11-character "many words " give 3300 characters, above the 2000-byte
        // limit.
        String large = PluginRun.backlink(PluginRun.write(work.resolve("input/large.txt"), "many words ".repeat(300)));

        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true")) {
            for (String backlink : small) {
                awaitStored(backlink);
            }
            // The refused document is dumped instead of stored.
            run.awaitCount("dumpedFiles", 1);
            assertThat(stored()).doesNotContainKey(large);
            assertThat(platform.requests()).contains("POST /upload/api/entities/fragment -> 413",
                    "POST /upload/api/entities/fragment -> 401");
            // More than one successful login shows the plugin logged in again after the expired
            // session and retried.
            assertThat(platform.requests().stream().filter(r -> r.equals("POST /api/sso/login -> 200")).count()).isGreaterThan(1);
        }
    }

    @Test
    void internalCloudClientPushesWithTenantAndUserHeaders() throws Exception {
        platform("--port=0");
        String text = PluginRun.backlink(PluginRun.write(work.resolve("input/internal.txt"), "Pushed by the internal client."));

        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true", "core.internal-cloud-plugin=true")) {
            awaitStored(text);
            // The internal cloud client posts to /api/entities/fragment without the /upload prefix
            // and never logs in.
            assertThat(platform.requests()).contains("POST /api/entities/fragment -> 202 [" + text + "]")
                    .noneMatch(r -> r.startsWith("POST /api/sso/login"));
        }
    }

    @Test
    void vanishedDocumentIsDeletedOnThePlatform() throws Exception {
        platform("--port=0");
        String gone = PluginRun.backlink(PluginRun.write(work.resolve("input/gone.txt"), "This document will be deleted."));
        PluginRun.write(work.resolve("input/kept.txt"), "This document stays in the folder.");
        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true")) {
            awaitStored(gone);
            run.awaitCount("ingestedFiles", 2);
        }
        // The backlink is used as the file's path string here, so Path.of finds the file to
        // delete.
        Files.delete(Path.of(gone));

        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true")) {
            // Removal runs after the second scan; the delete request must name the vanished
            // backlink.
            await().atMost(Duration.ofSeconds(120)).until(() -> !stored().containsKey(gone));
            assertThat(platform.requests()).contains("POST /api/entities/delete_by_backlink -> 202 [" + gone + "]");
        }
    }

    @Test
    void cacheIsRebuiltFromTheMetaStreamSoAFreshCacheSkipsUnchangedDocuments() throws Exception {
        platform("--port=0");
        String text = PluginRun.backlink(PluginRun.write(work.resolve("input/synced.txt"), "Synchronised through the meta stream."));
        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true", "core.fetch-meta-entities=true")) {
            awaitStored(text);
            run.awaitCount("ingestedFiles", 1);
        }
        // On the first run the meta stream request was answered 403; the second run below must get
        // 200.
        assertThat(platform.requests()).contains("GET /api/entities/meta/" + PluginRun.PLUGIN_ID + "/stream -> 403");
        // Deleting the local cache leaves the meta stream as the only record that synced.txt was
        // already ingested.
        FileUtils.deleteDirectory(work.resolve("cache").toFile());
        // Upload count before the second run, to show that no new upload follows.
        long uploads = platform.requests().stream().filter(r -> r.startsWith("POST /upload")).count();

        try (PluginRun run = PluginRun.start(work, "core.push-to-platform=true", "core.fetch-meta-entities=true")) {
            // The cache rebuilt from the stream makes the unchanged file skipped and counted as
            // already ingested.
            run.awaitCount("skippedFiles", 1);
            assertThat(run.count("alreadyIngestedFiles")).isEqualTo(1);
            assertThat(platform.requests()).contains("GET /api/entities/meta/" + PluginRun.PLUGIN_ID + "/stream -> 200");
            assertThat(platform.requests().stream().filter(r -> r.startsWith("POST /upload")).count()).isEqualTo(uploads);
        }
    }

    @Test
    void enabledAccessRightExportArrivesAtThePlatform() throws Exception {
        platform("--port=0");
        try (PluginRun run = PluginRun.start(new Class<?>[]{AccessRightExportingEntry.class}, work, "core.push-to-platform=true")) {
            // The stub records each access-right import; the first must carry this plugin's id as
            // pid and the exported user.
            await().atMost(Duration.ofSeconds(30)).until(() -> !platform.acrImports().isEmpty());
            assertThat(platform.acrImports().get(0).path("pid").asText()).isEqualTo(PluginRun.PLUGIN_ID);
            assertThat(platform.acrImports().get(0).path("importedUsers").toString()).contains("user@example.com");
        }
    }
}
