/*
 * Holds the plugin name and version reported by FilePluginConfig.
 */
package de.weldatro.bd4biz.plugins.filesystem;

public class PluginInfo {
	public static final String NAME = "filesystem-plugin";
	public static final String VERSION = "2.1.0";
}
