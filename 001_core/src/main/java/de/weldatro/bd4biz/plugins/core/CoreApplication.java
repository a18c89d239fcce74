/*
 * Boots the plugin as a Spring Boot application with scheduling enabled, chooses headless mode
 * from PLUGIN_HEADLESS_UI, and starts the message consumers through ConsumerEntry once the context
 * is ready.
 */
package de.weldatro.bd4biz.plugins.core;

import de.weldatro.bd4biz.plugins.core.camel.entries.ConsumerEntry;

import java.util.Objects;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
public abstract class CoreApplication implements CommandLineRunner {

    @Autowired
    private ConsumerEntry consumerEntry;

    public static void main(String[] args) {
        // The environment variable takes precedence over the system property. Headless is on when
        // neither is set or the value is exactly "true", so "false" or "TRUE" turns it off.
        var isHeadless = Optional.ofNullable(System.getenv("PLUGIN_HEADLESS_UI")).orElse(System.getProperty("PLUGIN_HEADLESS_UI"));
        var builder = new SpringApplicationBuilder(CoreApplication.class);
        builder.headless(Objects.isNull(isHeadless) || isHeadless.equals("true"));
        builder.run(args);
    }

    /**
     * Applies the same headless rule as main, for callers that build their own
     * SpringApplicationBuilder.
     */
    public static void headlessMode(SpringApplicationBuilder builder) {
        var isHeadless = Optional.ofNullable(System.getenv("PLUGIN_HEADLESS_UI")).orElse(System.getProperty("PLUGIN_HEADLESS_UI"));
        builder.headless(Objects.isNull(isHeadless) || isHeadless.equals("true"));
    }

    @Override
    public void run(String... args) throws Exception {
        consumerEntry.startConsumers();
    }
}
