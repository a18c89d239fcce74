/*
 * Jobs 8, 9 and 12 on one run with JSON entity files, meta overwrite and small size limits.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * All tests share the one plugin run that scan() starts, so they only read its results and must
 * not change the input folder.
 */
class ReadingOptionsTest {

    /**
     * The field is static, so JUnit makes one folder for the whole class, and the run and every
     * test share it.
     */
    @TempDir
    static Path work;
    static PluginRun run;
    static Path input;

    @BeforeAll
    static void scan() throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        input = work.resolve("input");
        PluginRun.write(input.resolve("entity.json"), "{\"backlink\":\"custom://record/1\",\"title\":\"Imported record\","
                + "\"datasource\":\"external\",\"text\":\"Taken as it is.\",\"properties\":{\"text_origin\":\"json\"}}");
        // Has no backlink or title, so it is expected to be read as plain text and titled by its
        // file name.
        PluginRun.write(input.resolve("other.json"), "{\"name\":\"not an entity\",\"value\":3}");
        PluginRun.write(input.resolve("report.txt"), "The report text stays, its title does not.");
        // The meta file sits in meta/ and is named after report.txt plus .json; with
        // meta-overwrite its title and properties replace those of report.txt.
        PluginRun.write(input.resolve("meta/report.txt.json"), "{\"title\":\"Overwritten title\",\"properties\":{\"text_department\":\"finance\"}}");
        PluginRun.write(input.resolve("blank.txt"), "A document whose meta file blanks the title.");
        // A title of only spaces is expected to leave blank.txt with no entity, as the third test
        // checks.
        PluginRun.write(input.resolve("meta/blank.txt.json"), "{\"title\":\"   \"}");
        // 3000 bytes lie above the file-size-limit of 2000.
        PluginRun.write(input.resolve("big.txt"), "x".repeat(3000));
        // 300 times five characters gives 1500 bytes: below the file limit of 2000 but above the
        // plain-file limit of 1000.
        PluginRun.write(input.resolve("long.txt"), "word ".repeat(300));
        PluginRun.write(input.resolve("data.xyz"), "An extension nobody reads.");
        run = PluginRun.start(work, "core.try-parse-entity-jsons=true", "core.meta-overwrite=true",
                "core.file-size-limit=2000", "core.plain-file-size-limit=1000");
        // Waits for 3 ingested files (entity.json, other.json, report.txt) and 3 dumped ones
        // (blank.txt, big.txt, long.txt), so the tests that check a file is absent do not race the
        // scan.
        run.awaitCount("ingestedFiles", 3);
        run.awaitCount("dumpedFiles", 3);
    }

    @AfterAll
    static void stop() {
        run.close();
    }

    /**
     * The backlink of a file under input is its absolute path, so entity files of the run can be
     * found by it.
     */
    static String backlink(String relative) {
        return PluginRun.backlink(input.resolve(relative));
    }

    @Test
    void jsonEntityFileIsTakenAsItIsAndOtherJsonFallsBackToItsText() throws Exception {
        JsonNode imported = PluginRun.entity("custom://record/1");
        assertThat(imported.path("title").asText()).isEqualTo("Imported record");
        assertThat(imported.path("text").asText()).isEqualTo("Taken as it is.");
        assertThat(imported.path("properties").path("text_origin").asText()).isEqualTo("json");
        // The parsed entity takes the place of the file, so nothing is stored under the file's own
        // path.
        assertThat(PluginRun.entityFile(backlink("entity.json"))).doesNotExist();

        JsonNode other = PluginRun.entity(backlink("other.json"));
        assertThat(other.path("title").asText()).isEqualTo("other.json");
        assertThat(other.path("text").asText()).contains("not an entity");
    }

    @Test
    void metaFileOverwritesTitleAndPropertiesAndIsNotIngested() throws Exception {
        JsonNode report = PluginRun.entity(backlink("report.txt"));
        assertThat(report.path("title").asText()).isEqualTo("Overwritten title");
        assertThat(report.path("text").asText()).contains("The report text stays");
        assertThat(report.path("properties").path("text_department").asText()).isEqualTo("finance");
        assertThat(report.path("properties").has("searchable_backlink")).isFalse();
        // The meta file only changes report.txt and gets no entity of its own.
        assertThat(PluginRun.entityFile(backlink("meta/report.txt.json"))).doesNotExist();
    }

    @Test
    void oversizedBlankTitledAndUnsupportedDocumentsYieldNoEntity() {
        assertThat(PluginRun.entityFile(backlink("big.txt"))).doesNotExist();
        assertThat(PluginRun.entityFile(backlink("long.txt"))).doesNotExist();
        assertThat(PluginRun.entityFile(backlink("blank.txt"))).doesNotExist();
        assertThat(PluginRun.entityFile(backlink("data.xyz"))).doesNotExist();
        assertThat(run.count("dumpedFiles")).isEqualTo(3);
        // entity.json, other.json, report.txt, blank.txt, big.txt and long.txt; the meta files
        // and data.xyz are not counted.
        assertThat(run.count("scannedFiles")).isEqualTo(6);
    }
}
