/*
 * A meta-annotation that marks a plugin's entry class as a Spring Boot application with
 * scheduling. It is retained at runtime so Spring can read it.
 */
package de.weldatro.bd4biz.plugins.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.core.annotation.AliasFor;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@Retention(RetentionPolicy.RUNTIME)
public @interface PluginEntry {

    /**
     * Overrides the component-scan packages and defaults to the core package.
     */
    @AliasFor(annotation = ComponentScan.class, attribute = "basePackages")
    String[] basePackages() default "de.weldatro.bd4biz.plugins.core";

}
