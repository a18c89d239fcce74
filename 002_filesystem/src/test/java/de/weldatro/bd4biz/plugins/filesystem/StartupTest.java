/*
 * Job 1: the plugin starts with a user configuration, logs it without the password, and ends with
 * exit code 20 when the configuration is invalid or missing.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

@ExtendWith(OutputCaptureExtension.class)
class StartupTest {

    @Test
    void startsWithExternalConfigurationAndLogsItWithoutPassword(@TempDir Path work, CapturedOutput output) throws Exception {
        // The languages are put straight into the JSON array, so "en" gives availableLanguages
        // ["en"].
        PluginRun.writeConfig(work, "http://localhost:1", "\"en\"");
        try (PluginRun run = PluginRun.start(work)) {
            assertThat(run.context.isActive()).isTrue();
            // The log must name the plugin id and the source path but hold no password key at all,
            // not just no password value.
            assertThat(output.getOut()).contains("Loaded configuration:", "\"pluginId\" : \"test-plugin\"", work.resolve("input").toString())
                    .doesNotContain("\"password\"");
        }
    }

    @Test
    void invalidConfigurationEndsWithExitCode20AndOneLinePerViolation(@TempDir Path work) throws Exception {
        // An empty pluginConfig and no source paths give three violations, each expected in the
        // log.
        Files.writeString(work.resolve("user-config.json"), "{\"platformConfig\":{\"url\":\"http://localhost:1\",\"tenant\":\"t\","
                + "\"username\":\"u\",\"password\":\"p\"},\"pluginConfig\":{},\"filesystem\":{\"sourcePaths\":[]}}");
        Path log = work.resolve("plugin.log");

        // Runs in a process of its own because ending with code 20 would end the test JVM; no
        // properties are added.
        assertThat(PluginRun.runProcess(work, log)).isEqualTo(20);
        assertThat(Files.readString(log)).contains("Invalid user configuration.",
                "pluginId in pluginConfig should be defined", "datasource in pluginConfig should be defined",
                "sourcePaths in pluginConfig must have at least 1 path");
    }

    @Test
    void missingConfigurationEndsWithExitCode20(@TempDir Path work) throws Exception {
        // No user-config.json is written, so the configured path names a file that does not exist.
        Path log = work.resolve("plugin.log");

        assertThat(PluginRun.runProcess(work, log)).isEqualTo(20);
        assertThat(Files.readString(log)).contains("User configuration does not exist.");
    }
}
