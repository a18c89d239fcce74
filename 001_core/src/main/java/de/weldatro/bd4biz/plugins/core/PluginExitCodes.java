/*
 * Named process exit codes for user-config, plugin-config, credential and unknown failures.
 */
package de.weldatro.bd4biz.plugins.core;

public final class PluginExitCodes {

    public static final int INVALID_USER_CONFIG = 20;
    public static final int INVALID_PLUGIN_CONFIG = 21;

    public static final int PLATFORM_INVALID_CREDENTIALS = 44;

    public static final int CLOUD_INVALID_CREDENTIALS = 34;

    public static final int UNKNOWN_ERROR = 50;
}
