package de.weldatro.sherlock.postprocess.models;

/**
 * This enum is used to specify the search strategy used by the search engine.
 * The processed {@link PropertyValue} may be used in searched in multiple ways.
 */
public enum PropertySearchType {
    /**
     * Popular option. A text field used for full-text search operations.<br>
     * The value will be prone to misses but the search is flexible.
     */
    TEXT,
    /**
     * The search results of term query are accompanied with `_score` meant for sorting purposes.<br>
     * Does not apply any analysis on the given query value and instead looks for the exact term in the Search Engine docs.<br>
     * The value will be prone to misses but the search will NOT be so flexible.
     */
    TERM,
    /**
     * Popular option. A field containing keywords, such as email addresses, hostnames, status codes, or tags. They are typically used for filtering (Find me all blog posts where status is published), sorting, and aggregations.<br>
     * Fields of type keyword are only searchable by their exact value.
     */
    KEYWORD,
    /**
     * Shall be used if value is meta information only and should not appear in search results.
     */
    NONE
}
