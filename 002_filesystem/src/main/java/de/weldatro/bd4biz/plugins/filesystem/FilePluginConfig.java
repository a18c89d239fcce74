/*
 * Plugs the filesystem plugin into the shared CoreConfig base. The constructor hands over the exit
 * manager, the user config validator and the UserConfig type, and the overrides report the name
 * and version from PluginInfo.
 */
package de.weldatro.bd4biz.plugins.filesystem;

import de.weldatro.bd4biz.plugins.core.CoreConfig;
import de.weldatro.bd4biz.plugins.core.services.PluginExitManager;
import de.weldatro.bd4biz.plugins.core.validators.UserConfigValidator;
import de.weldatro.bd4biz.plugins.filesystem.models.UserConfig;

import lombok.extern.log4j.Log4j2;

import org.springframework.context.annotation.Configuration;

@Log4j2
@Configuration
public class FilePluginConfig extends CoreConfig<UserConfig> {

	public FilePluginConfig(final PluginExitManager pluginExitManager, final UserConfigValidator userConfigValidator) {
		// The class object repeats the generic argument so the base class has the configuration
		// type at runtime.
		super(pluginExitManager, userConfigValidator, UserConfig.class);
	}

	@Override
	public String pluginName() {
		return PluginInfo.NAME;
	}

	@Override
	public String pluginVersion() {
		return PluginInfo.VERSION;
	}

	@Override
	public String acrPluginName() {
		return null;
	}
}
