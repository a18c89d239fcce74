/*
 * Derives every platform URL once from the configured base URL and plugin ID and exposes them
 * through Lombok-generated accessors. Each value is the base URL with a fixed path appended,
 * normalized with java.net.URI and stored as a string. A base URL or plugin ID that URI cannot
 * parse makes the constructor throw URISyntaxException, which ClientConfig handles.
 */
package de.weldatro.bd4biz.plugins.core.client;

import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;

import java.net.URI;
import java.net.URISyntaxException;

import lombok.Data;

@Data
public class Endpoints {

    private String loginUrl;

    private String refreshUrl;

    private String updateFragment;

    private String updateFragmentInternal;

    private String metaStreamGet;

    private String metaOctetGet;

    private String deleteByBacklinks;

    private String deleteByBacklinksStartsWith;

    private String registerPlugin;

    private String terminatePlugin;

    private String acrExport;

    public Endpoints(UserCoreConfig userConfig) throws URISyntaxException {
        loginUrl = new URI(userConfig.getPlatformConfig().getUrl() + "/api/sso/login").normalize().toString();
        refreshUrl = new URI(userConfig.getPlatformConfig().getUrl() + "/api/sso/refresh").normalize().toString();
        // The two fragment URLs differ only by the "/upload" prefix on this one.
        updateFragment = new URI(userConfig.getPlatformConfig().getUrl() + "/upload/api/entities/fragment").normalize().toString();
        updateFragmentInternal = new URI(userConfig.getPlatformConfig().getUrl() + "/api/entities/fragment").normalize().toString();
        // The meta, register and terminate URLs embed the plugin ID as a path segment, so they are
        // fixed to this plugin for the bean's lifetime.
        metaStreamGet = new URI(userConfig.getPlatformConfig().getUrl() + "/api/entities/meta/" + userConfig.getPluginConfig().getPluginId() + "/stream").normalize().toString();
        metaOctetGet = new URI(userConfig.getPlatformConfig().getUrl() + "/api/entities/meta/" + userConfig.getPluginConfig().getPluginId() + "/octet").normalize().toString();
        deleteByBacklinks = new URI(userConfig.getPlatformConfig().getUrl() + "/api/entities/delete_by_backlink").normalize().toString();
        deleteByBacklinksStartsWith = new URI(userConfig.getPlatformConfig().getUrl() + "/api/entities/delete_by_backlink_starts_with").normalize().toString();
        registerPlugin = new URI(userConfig.getPlatformConfig().getUrl() + "/api/entities/register/" + userConfig.getPluginConfig().getPluginId()).normalize().toString();
        terminatePlugin = new URI(userConfig.getPlatformConfig().getUrl() + "/api/entities/terminate/" + userConfig.getPluginConfig().getPluginId()).normalize().toString();
        // Points at the admin import path, even though the client calls this operation an export.
        acrExport = new URI(userConfig.getPlatformConfig().getUrl() + "/api/admin/entities/import_acr").normalize().toString();
    }

}
