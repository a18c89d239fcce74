/*
 * Holds one plugin's link to a user, tenant and datasource label, plus optional settings and run
 * status; Lombok generates accessors, and the chained setters return the same object.
 */
package de.weldatro.sherlock.commons.plugin;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class PluginOwnershipModel {
    private String pid;
    private String userId;
    private String tenant;
    private String datasourceLabel;
    private String pluginType;
    /**
     * Fields marked Nullable may be left unset, so readers must handle null.
     */
    @Nullable
    private String pluginVersion;
    @Nullable
    private String defaultLanguage;
    @Nullable
    private List<String> availableLanguages;
    @Nullable
    private Boolean resetCacheEachRun;
    @Nullable
    private Boolean doNotSyncEachRun;
    @Nullable
    private Integer lastStatus;
    @Nullable
    private Boolean running;
}
