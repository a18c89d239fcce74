/*
 * Binds the settings under bigdata4biz.plugin.core into a mutable Spring bean with generated
 * getters and setters. Other components read thread counts, size limits, toggles, file-type lists
 * and property names from it.
 */
package de.weldatro.bd4biz.plugins.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@ConfigurationProperties("bigdata4biz.plugin.core")
@Getter
@Setter
public class CoreProperties {

    /**
     * Boxed types stay null when a key is absent, so readers must handle null instead of assuming
     * zero or false.
     */
    private Integer entityMapperThreads;
    private Integer entityMaxPushRequestsPerSecond;

    private Boolean fetchMetaEntities;
    private Boolean enableEntityRemoval;

    private Long fileSizeLimit;
    private Long plainFileSizeLimit;
    private Long pollingScheduleEveryMs;
    private Long durationMaxIdleSeconds;
    private Long deleteByQueryThreshold;

    private Boolean sanitizeText;
    private Boolean detectLanguage;
    private Boolean filenameSearchable;
    private Boolean disableParallelism;

    /**
     * These lists default to empty rather than null, and the separator defaults to the platform
     * file separator.
     */
    private List<String> extensionsToInclude = new ArrayList<>();
    private List<String> archivesToInclude = new ArrayList<>();
    private List<String> mailFilesToInclude = new ArrayList<>();

    private String archiveRelativePathSeparator = File.separator;

    private List<String> propertiesText;
    private List<String> propertiesNumber;
    private List<String> propertiesArrayText;

    private Boolean tryParseEntityJsons;

    private Boolean metaOverwrite;
    private String metaOverwriteFolder;

    private Boolean applyTextPostprocess;

    private String additionalPostprocessorsJar;

    private Boolean disableModifyDateChecks;
}
