/*
 * Works out, once at startup, which language codes the plugin may use and which code to fall back
 * on. The global set comes from the plugin ownership model, cut down to the supported languages,
 * or is the whole supported set when none remain. The plugin configuration can then narrow that
 * set further. Codes are reduced to their first two lowercase letters throughout, and
 * LanguageDetector reads both results.
 */
package de.weldatro.bd4biz.plugins.core.language;

import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.bd4biz.plugins.core.startup.PluginOwnershipCache;
import de.weldatro.sherlock.commons.utils.LanguageUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Component
@Log4j2
public class LanguagePreferences {

    @Getter
    private final Set<String> availableLanguages;
    @Getter
    private final String fallbackLanguage;
    /**
     * Outer bound for every other set: codes not in it are always dropped.
     */
    private final Set<String> supportedLanguages = LanguageUtils.ELASTICSEARCH_ISO_LANGUAGES;

    /*
        Language Preferences
            1. global (supportedLanguages)
            2. plugin (availableLanguages) reduced by 1.
            3. defaultLanguage reduced by 1. if not available in 1., the fallbackLanguage is used.
     */

    public LanguagePreferences(PluginOwnershipCache pluginOwnershipCache, UserCoreConfig userConfig) {
        Set<String> globalLanguageCluster;

        // A null or empty global list means no global restriction.
        if(Objects.isNull(pluginOwnershipCache.getPluginOwnershipModel().getAvailableLanguages()) || pluginOwnershipCache.getPluginOwnershipModel().getAvailableLanguages().isEmpty()) {
            globalLanguageCluster = supportedLanguages;
        }
        else {
            globalLanguageCluster = filterLanguages(pluginOwnershipCache.getPluginOwnershipModel().getAvailableLanguages());

            // If every global entry was unsupported, all supported languages are used rather than
            // an empty set.
            if(globalLanguageCluster.isEmpty()) {
                globalLanguageCluster = supportedLanguages;
            }
        }

        if(Objects.isNull(userConfig.getPluginConfig().getAvailableLanguages()) || userConfig.getPluginConfig().getAvailableLanguages().isEmpty()) {
            log.info("Using global language preferences.");

            this.availableLanguages = globalLanguageCluster;
        } else {
            log.info("Using locally defined language preferences, limited by global settings of {}", globalLanguageCluster);

            // Example: config ['DE', 'fr-FR', 'x'] with global {de, en} gives {de}, because 'fr'
            // is not global and 'x' is too short.
            Set<String> languages = filterLanguages(userConfig.getPluginConfig().getAvailableLanguages(), globalLanguageCluster);

            // Raw config entries whose normalized code is not in the filtered set are logged as a
            // warning.
            Set<String> discardedLanguages = new HashSet<>(userConfig.getPluginConfig().getAvailableLanguages());
            discardedLanguages.removeIf(lang -> Objects.nonNull(lang) && lang.length() >= 2 && languages.contains(lang.toLowerCase().substring(0, 2)));
            if(!discardedLanguages.isEmpty()) {
                log.warn("Discarded languages because of global settings or unsupported languages: {}", discardedLanguages);
            }

            // An empty result never leaves the plugin with no languages; the global set is used
            // instead.
            this.availableLanguages = languages.isEmpty() ? globalLanguageCluster : languages;
        }

        log.info("Language preferences: {}", this.availableLanguages);

        // Only the global default language is consulted; the plugin config has no say over the
        // fallback.
        if(Objects.nonNull(pluginOwnershipCache.getPluginOwnershipModel().getDefaultLanguage())) {
            log.info("Using globally defined fallback language.");
            this.fallbackLanguage = getFallbackLanguage(pluginOwnershipCache.getPluginOwnershipModel().getDefaultLanguage());
        } else {
            log.info("Using default fallback language.");
            this.fallbackLanguage = "un";
        }

        log.info("Fallback language: {}", this.fallbackLanguage);

    }

    /**
     * Reduces entries to two lowercase letters and keeps those in supportedLanguages; nulls and
     * strings under two characters are dropped, and duplicates collapse in the set, e.g. 'en' and
     * 'EN-us' both give 'en'.
     */
    private Set<String> filterLanguages(List<String> rawLanguages) {
        return rawLanguages.stream()
                .filter( lang -> Objects.nonNull(lang) && lang.length() >= 2 )
                .map( lang -> lang.toLowerCase().substring(0, 2) )
                .filter( lang -> supportedLanguages.contains(lang) )
                .collect(Collectors.toSet());
    }

    /**
     * Same normalization, but checked against the given cluster instead of the supported set.
     */
    private Set<String> filterLanguages(List<String> rawLanguages, Set<String> languageCluster) {
        return rawLanguages.stream()
                .filter( lang -> Objects.nonNull(lang) && lang.length() >= 2 )
                .map( lang -> lang.toLowerCase().substring(0, 2) )
                .filter( lang -> languageCluster.contains(lang) )
                .collect(Collectors.toSet());
    }

    /**
     * Normalizes the global default the same way; a missing, short or unsupported value yields
     * 'un'.
     */
    private String getFallbackLanguage(String language) {
        if(Objects.isNull(language) || language.length() < 2) {
            return "un";
        }

        String fallbackLanguage = language.toLowerCase().substring(0,2);
        return supportedLanguages.contains(fallbackLanguage) ? fallbackLanguage : "un";
    }

}
