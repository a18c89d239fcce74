/*
 * Static lookup tables for the languages the search engine can analyze, built once at class load.
 * SUPPORTED_LANGUAGES maps two-letter codes to analyzer names. The analyzer set, the language set
 * and the ISO set (every code except UNKNOWN_LANGUAGE) are all derived from it. The ISO set is
 * what postprocess steps check before they pass a detected language on. Static fields are
 * initialized in textual order, so the map must stay declared above the sets that read from it.
 */
package de.weldatro.sherlock.commons.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Utility class to handle supported languages of Sherlock.
 * <br>
 * Each supported language code is mapped to the name of a search engine language analyzer.
 */
public class LanguageUtils {

    /**
     * Marker for unknown languages.
     */
    public static final String UNKNOWN_LANGUAGE = "un";

    /**
     * A map of the languages supported by Sherlock to their analyzers.
     * <br>
     * ELASTICSEARCH ANALYZERS:
     * <ol>
     *     <li>Arabic</li>
     *     <li>Armenian</li>
     *     <li>Basque</li>
     *     <li>Bengali</li>
     *     <li>Bulgarian</li>
     *     <li>Catalan</li>
     *     <li>CJK</li>
     *     <li>Czech</li>
     *     <li>Danish</li>
     *     <li>Dutch</li>
     *     <li>English</li>
     *     <li>Finnish</li>
     *     <li>French</li>
     *     <li>German</li>
     *     <li>Greek</li>
     *     <li>Hindi</li>
     *     <li>Hungarian</li>
     *     <li>Indonesian</li>
     *     <li>Irish</li>
     *     <li>Italian</li>
     *     <li>Latvian</li>
     *     <li>Lithuanian</li>
     *     <li>Norwegian</li>
     *     <li>Persian</li>
     *     <li>Portuguese</li>
     *     <li>Romanian</li>
     *     <li>Russian</li>
     *     <li>Spanish</li>
     *     <li>Swedish</li>
     *     <li>Turkish</li>
     *     <li>Thai</li>
     * </ol>
     * <br>
     * Unknown languages ({@link #UNKNOWN_LANGUAGE}) use the standard analyzer.
     */
    public static final Map<String, String> SUPPORTED_LANGUAGES = new HashMap<>() {{
        put("ar", "arabic");
        put("hy", "armenian");
        put("eu", "basque");
        put("bn", "bengali");
        put("bg", "bulgarian");
        put("ca", "catalan");
        // Chinese, Japanese and Korean all share the single cjk analyzer, so several keys map to
        // one value.
        put("zh", "cjk");
        put("ja", "cjk");
        put("ko", "cjk");
        put("cs", "czech");
        put("da", "danish");
        put("nl", "dutch");
        put("en", "english");
        put("fi", "finnish");
        put("fr", "french");
        put("de", "german");
        put("el", "greek");
        put("hi", "hindi");
        put("hu", "hungarian");
        put("id", "indonesian");
        put("ga", "irish");
        put("it", "italian");
        put("lv", "latvian");
        put("lt", "lithuanian");
        put("no", "norwegian");
        put("fa", "persian");
        put("pt", "portuguese");
        put("ro", "romanian");
        put("ru", "russian");
        put("es", "spanish");
        put("sv", "swedish");
        put("tr", "turkish");
        put("th", "thai");
        // The UNKNOWN_LANGUAGE code is the only key that maps to the standard analyzer, and it is
        // kept out of ELASTICSEARCH_ISO_LANGUAGES below.
        put("un", "standard");
    }};
    /**
     * Shortcut code constants; each is also a key of SUPPORTED_LANGUAGES.
     */
    public static final String GERMAN = "de";
    public static final String ENGLISH = "en";

    /**
     * Copying the values into a HashSet collapses duplicates such as the three cjk entries, so
     * this set has fewer elements than the map has keys; it is a snapshot taken at class load.
     */
    public static final Set<String> ELASTICSEARCH_ANALYZERS = Collections.unmodifiableSet(new HashSet<>(SUPPORTED_LANGUAGES.values()));
    /**
     * Unlike the copy above, this wraps the map's live keySet in a read-only view and includes the
     * "un" key.
     */
    public static final Set<String> ELASTICSEARCH_LANGUAGES = Collections.unmodifiableSet(SUPPORTED_LANGUAGES.keySet());

    /**
     * List of ISO codes of supported languages.
     * <br>
     * All content types except UNKNOWN
     */
    public static final Set<String> ELASTICSEARCH_ISO_LANGUAGES = Collections.unmodifiableSet(SUPPORTED_LANGUAGES.keySet()
            .stream()
            .filter(l -> !UNKNOWN_LANGUAGE.equals(l))
            .collect(Collectors.toSet())
    );
}
