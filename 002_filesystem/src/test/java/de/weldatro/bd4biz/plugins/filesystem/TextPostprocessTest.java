/*
 * Job 11: with apply-text-postprocess=true the TextPostprocessStep that a user hands in through
 * additional-postprocessors-jar runs on the text and leaves its marker; without the jar none runs.
 * The test builds that jar from a small step it compiles.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;

import de.weldatro.sherlock.postprocess.TextPostprocessStep;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TextPostprocessTest {

    @Test
    void stepFromTheAdditionalJarRunsOnTheText(@TempDir Path work) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        Path text = PluginRun.write(work.resolve("input/quiet.txt"), "please speak up.");

        // The jar is built in work/step before the run starts, so the plugin can load the step
        // from its first document on.
        try (PluginRun run = PluginRun.start(work, "core.apply-text-postprocess=true",
                "core.additional-postprocessors-jar=" + stepJar(work.resolve("step")))) {
            JsonNode entity = PluginRun.entity(PluginRun.backlink(text));
            // The step upper-cases the whole text: "please speak up." becomes "PLEASE SPEAK UP.".
            assertThat(entity.path("text").asText()).isEqualTo("PLEASE SPEAK UP.");
            // The marker name carries Shout, the id the compiled step returns from processorID.
            assertThat(entity.path("hidden_properties").path("applied_text_postprocess_Shout_ppver_1").asBoolean()).isTrue();
            // The step appends a value to the existing file name: both are kept.
            assertThat(entity.path("properties").path("file_name").toString()).contains("\"quiet.txt\"", "\"LOUD\"");
        }
    }

    @Test
    void withoutTheJarNoStepRuns(@TempDir Path work) throws Exception {
        PluginRun.writeConfig(work, "http://localhost:1", "");
        Path text = PluginRun.write(work.resolve("input/quiet.txt"), "please speak up.");

        try (PluginRun run = PluginRun.start(work, "core.apply-text-postprocess=true")) {
            JsonNode entity = PluginRun.entity(PluginRun.backlink(text));
            assertThat(entity.path("text").asText()).isEqualTo("please speak up.");
            // With no step run, hidden_properties holds no marker at all.
            assertThat(entity.path("hidden_properties").isEmpty()).isTrue();
        }
    }

    /** Compiles a step that upper-cases the text, appends to the file name and packs it with its service entry into a jar. */
    static Path stepJar(Path folder) throws Exception {
        // The source goes to step/Shout.java to match its package step, and it extends
        // TextPostprocessStep by its full name.
        Path source = PluginRun.write(folder.resolve("step/Shout.java"), "package step;\n"
                + "import de.weldatro.sherlock.postprocess.models.TextPostprocessResponse;\n"
                + "public class Shout extends de.weldatro.sherlock.postprocess.TextPostprocessStep {\n"
                + "  protected TextPostprocessResponse postprocessImpl(String text, String language) {\n"
                + "    return TextPostprocessResponse.builder().text(text.toUpperCase()).properties(java.util.Map.of(\"file_name\",\n"
                + "        new de.weldatro.sherlock.postprocess.models.PropertyValue().setValue(\"LOUD\").setAppend(true))).build();\n"
                + "  }\n"
                + "  public String processorID() { return \"Shout\"; }\n"
                + "}\n");
        // Compiles against the test's own class path so TextPostprocessStep and its models
        // resolve; run returns 0 on success. getSystemJavaCompiler gives null on a runtime without
        // a compiler.
        assertThat(ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", folder.toString(), source.toString())).isZero();
        Path jar = folder.resolve("steps.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            // The entry name must match the package path, or the class cannot be loaded from the
            // jar.
            out.putNextEntry(new JarEntry("step/Shout.class"));
            out.write(Files.readAllBytes(folder.resolve("step/Shout.class")));
            // A file under META-INF/services named after TextPostprocessStep that lists step.Shout
            // is the form java.util.ServiceLoader reads to find implementations.
            out.putNextEntry(new JarEntry("META-INF/services/" + TextPostprocessStep.class.getName()));
            out.write("step.Shout\n".getBytes(StandardCharsets.UTF_8));
        }
        return jar;
    }
}
