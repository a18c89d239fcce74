/*
 * Test helper: starts FilePluginApplication as its main method does, with an external user
 * configuration and an H2 cache inside a work folder whose input/ folder is scanned, and reads back
 * what the run wrote under local-entities/.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.awaitility.Awaitility.await;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.weldatro.bd4biz.plugins.core.CoreApplication;
import de.weldatro.bd4biz.plugins.core.progress.ProgressController;
import de.weldatro.sherlock.commons.entities.EntityIDHasher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

class PluginRun implements AutoCloseable {

    static final String TENANT = "default";
    static final String PLUGIN_ID = "test-plugin";
    static final ObjectMapper MAPPER = new ObjectMapper();

    final Path work;
    final Path input;
    final ConfigurableApplicationContext context;

    private PluginRun(Path work, ConfigurableApplicationContext context) {
        this.work = work;
        this.input = work.resolve("input");
        this.context = context;
    }

    /** Writes the user configuration for the work folder, pointing the platform at the given url. */
    static void writeConfig(Path work, String url, String languages) throws IOException {
        Files.createDirectories(work.resolve("input"));
        Files.writeString(work.resolve("user-config.json"), "{\"platformConfig\":{\"url\":\"" + url + "\",\"tenant\":\"" + TENANT
                + "\",\"username\":\"plugin\",\"password\":\"plugin\"},\"pluginConfig\":{\"pluginId\":\"" + PLUGIN_ID
                + "\",\"datasource\":\"files\",\"availableLanguages\":[" + languages + "]},\"filesystem\":{\"sourcePaths\":[\""
                + work.resolve("input") + "\"]}}");
    }

    static Path write(Path file, String content) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.writeString(file, content);
    }

    /** The program's arguments for a run on the work folder, followed by the given properties. */
    static String[] arguments(Path work, String... properties) {
        List<String> arguments = new ArrayList<>(List.of(
                "--bigdata4biz.plugin.core.read-external-config=true",
                "--bigdata4biz.plugin.core.path-to-user-config=" + work.resolve("user-config.json"),
                "--spring.datasource.url=jdbc:h2:file:" + work.resolve("cache/processed-documents")));
        Arrays.stream(properties).map(p -> "--bigdata4biz.plugin." + p).forEach(arguments::add);
        return arguments.toArray(new String[0]);
    }

    static PluginRun start(Path work, String... properties) {
        return start(new Class<?>[0], work, properties);
    }

    /** Starts the program with further classes beside it, such as a plugin's own consumer entry. */
    static PluginRun start(Class<?>[] extraSources, Path work, String... properties) {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(FilePluginApplication.class).sources(extraSources);
        CoreApplication.headlessMode(builder);
        return new PluginRun(work, builder.run(arguments(work, properties)));
    }

    /** Runs the program as its own process and returns its exit code; its output goes to the given file. */
    static int runProcess(Path work, Path output, String... properties) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), FilePluginApplication.class.getName()));
        command.addAll(Arrays.asList(arguments(work, properties)));
        Process process = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true)
                .redirectOutput(output.toFile()).start();
        if (!process.waitFor(3, TimeUnit.MINUTES)) {
            process.destroyForcibly();
            throw new AssertionError("plugin process did not end");
        }
        return process.exitValue();
    }

    static Path entityFile(String backlink) {
        return Path.of(System.getProperty("user.dir"), "local-entities",
                EntityIDHasher.hashEntityID(TENANT, backlink, PLUGIN_ID) + ".json");
    }

    /** The entity written for a backlink, once it is there. */
    static JsonNode entity(String backlink) throws IOException {
        Path file = entityFile(backlink);
        await().atMost(Duration.ofSeconds(90)).until(() -> Files.exists(file) && Files.size(file) > 0);
        return MAPPER.readTree(Files.readString(file, StandardCharsets.UTF_8));
    }

    static String backlink(Path file) {
        return file.toFile().getAbsolutePath();
    }

    /** One of the progress counters, such as "ingestedFiles" or "skippedFiles". */
    long count(String counter) {
        return ((AtomicLong) ReflectionTestUtils.getField(context.getBean(ProgressController.class), counter)).get();
    }

    void awaitCount(String counter, long expected) {
        await().atMost(Duration.ofSeconds(90)).until(() -> count(counter) >= expected);
    }

    <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    @Override
    public void close() {
        context.close();
    }
}
