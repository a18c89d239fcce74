/*
 * Starts the file system plugin as a Spring Boot application marked as a plugin entry over the
 * core and filesystem packages. The builder goes through CoreApplication.headlessMode before it
 * runs.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import de.weldatro.bd4biz.plugins.core.CoreApplication;
import de.weldatro.bd4biz.plugins.core.PluginEntry;

import org.springframework.boot.builder.SpringApplicationBuilder;

@PluginEntry(basePackages = {"de.weldatro.bd4biz.plugins.core", "de.weldatro.bd4biz.plugins.filesystem"})
public class FilePluginApplication extends CoreApplication {

	/**
	 * Program starts at this method!
	 */
	public static void main(final String[] args) {

		final SpringApplicationBuilder builder = new SpringApplicationBuilder(FilePluginApplication.class);

		CoreApplication.headlessMode(builder);

		builder.run(args);
	}
}
