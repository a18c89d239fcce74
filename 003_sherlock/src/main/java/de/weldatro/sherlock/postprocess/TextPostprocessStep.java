/*
 * Base class for text postprocess steps that rewrite an entity fragment's text and attach
 * extracted properties. A subclass supplies postprocessImpl and processorID, and may override
 * priority, version and tenants. The fragment overload checks the tenant, skips fragments that
 * already carry this step's marker at an equal or newer version, and calls the text overload
 * through postprocessEntity. It then writes the new text and properties back and stores a
 * versioned marker in the hidden properties, which later runs read to decide whether to skip.
 */
package de.weldatro.sherlock.postprocess;

import de.weldatro.sherlock.commons.entities.Entity;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.commons.utils.LanguageUtils;
import de.weldatro.sherlock.postprocess.models.TextPostprocessResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import jakarta.validation.Valid;

/**
 * Entity postprocessing step.
 */
@SuppressWarnings("unused")
public abstract class TextPostprocessStep {

    /**
     * Prefix for entity.hidden_properties, to indicate that a postprocess step has been successfully applied to an entity.
     */
    public static final String HIDDEN_PROPERTY_KEY_PREFIX = "applied_text_postprocess_";
    /**
     * Separates the processor ID from the version number in the marker key, for example
     * applied_text_postprocess_MyStep_ppver_2.
     */
    public static final String VERSION_PREFIX = "_ppver_";
    /**
     * Anchored at the end of the key, so only a trailing run of digits after the last _ppver_ is
     * taken as the version.
     */
    private static final String VERSION_REGEX = VERSION_PREFIX + "(\\d+)$";

    private static final Pattern VERSION_PATTERN = Pattern.compile(VERSION_REGEX);

    /**
     * Entity textbody preprocessing and normalization postprocessing.
     *
     * @param text                                Input text.
     * @param detectedLanguage                    Detected language, may be empty.
     * @return Postprocessing result ({@link TextPostprocessResponse}), containing new textbody if applied.
     */
    protected abstract @Valid TextPostprocessResponse postprocessImpl(String text, @Nullable String detectedLanguage);

    /**
     * This method should return a textpostprocessor identifier that is unique from ALL others.
     * For simple identifiers, return the postprocessor class name or simpleName.
     *
     * @return Identifier for executed preprocessor step.
     */
    public abstract String processorID();

    /**
     * Entity textbody preprocessing and normalization postprocessing.
     * <br>
     * This method calls {@link TextPostprocessStep#postprocessImpl} only if step is applicable to specified tenant.
     *
     * @param text                                Input text.
     * @param tenant                              Tenant configurations.
     * @param detectedLanguage                    Detected language, may be empty.
     * @return Postprocessing result ({@link TextPostprocessResponse}), containing new textbody if applied.
     */
    public @Nullable @Valid TextPostprocessResponse postprocess(String text, String tenant, String detectedLanguage) {
        // A step whose tenant list does not contain this tenant is not run at all, and the caller
        // gets null instead of a response.
        if (isApplicable(tenant)) {
            // The language is passed on only when it has at least two characters and its
            // lowercased first two letters are an ISO code other than "un". For example, "DE-at"
            // passes as "de-at", while "un", "x" or null pass as null.
            return postprocessImpl(
                    text,
                    Objects.nonNull(detectedLanguage) && detectedLanguage.length() >= 2
                            ? (LanguageUtils.ELASTICSEARCH_ISO_LANGUAGES.contains(detectedLanguage.toLowerCase().substring(0, 2))
                            ? detectedLanguage.toLowerCase()
                            : null)
                            : null
            );
        } else return null;
    }

    /**
     * Entity textbody preprocessing and normalization postprocessing.
     * <br>
     * This method calls {@link TextPostprocessStep#postprocessImpl} only if step is applicable to specified tenant.
     * <br>
     * No language is passed to the step.
     *
     * @param text                                Input text.
     * @param tenant                              Tenant configurations.
     * @return Postprocessing result ({@link TextPostprocessResponse}), containing new textbody if applied.
     */
    public @Nullable @Valid TextPostprocessResponse postprocess(String text, String tenant) {
        // Delegates with no language, so postprocessImpl always receives null here.
        return postprocess(text, tenant, null);
    }

    /**
     * Entity fragment postprocessing.
     * <br>
     * </br>
     * Set passIfAlreadyApplied to true, if you want to check, whether the same
     * {@link TextPostprocessStep} is already applied to this {@link EntityFragment}.
     *
     * @param entityFragment                   EntityFragment to be post-processed.
     * @param tenant                    Tenant to be used for classification specifications.
     * @param passIfAlreadyApplied      True, if entityFragment shall only be processed there was no prior textprocessing.
     * @param storeOriginalTextbody     Defines whether original textbody shall be stored.
     * @return Same EntityFragment object as provided in params.
     */
    public EntityFragment postprocess(EntityFragment entityFragment, String tenant, boolean passIfAlreadyApplied, boolean storeOriginalTextbody) {
        // Fragments with null text are returned unchanged and get no marker.
        if (isApplicable(tenant) && (Objects.nonNull(entityFragment.getText()))) {
            if (passIfAlreadyApplied) {
                // The marker for the current version is already present, so the fragment is
                // returned unchanged.
                if (entityFragment.getHiddenProperties().containsKey(postprocessHiddenPropertyKey())) {
                    return entityFragment;
                }

                // Collects the versions of this processor's marker keys, the bare one or one
                // followed by _ppver_, so a processor whose ID merely starts with this one's is not
                // counted; a key with no trailing _ppver_ number counts as version 0.
                var allVersions = entityFragment.getHiddenProperties().keySet().stream()
                        .filter(key -> key.equals(postprocessHiddenPropertyKeyWithoutVersion()) || key.startsWith(postprocessHiddenPropertyKeyWithoutVersion() + VERSION_PREFIX))
                        .map(key -> {
                            var versionMatcher = VERSION_PATTERN.matcher(key);
                            if (versionMatcher.find()) {
                                return Integer.valueOf(versionMatcher.groupCount() > 0 ? versionMatcher.group(1) : "0");
                            }
                            return 0;
                        })
                        .collect(Collectors.toSet());

                // A marker of equal or higher version blocks reprocessing. For example, with
                // version() of 2, a key ending _ppver_3 skips the fragment, while a bare
                // unversioned key (0) or _ppver_1 lets the step run again.
                if (!allVersions.isEmpty() && allVersions.stream().anyMatch(version -> version >= version())) {
                    return entityFragment;
                }
            }
            // Reached when skip checks are off or no current-or-newer marker exists.
            postprocessEntity(entityFragment, tenant, storeOriginalTextbody);
        }
        return entityFragment;
    }

    /**
     * Entity fragment postprocessing.
     * <br>
     * </br>
     * Set passIfAlreadyApplied to true, if you want to check, whether the same
     * {@link TextPostprocessStep} is already applied to this {@link EntityFragment}.
     * <br>
     * Store original textbody in the hidden_properties map of the entityFragment
     *
     * @param entityFragment                   EntityFragment to be post-processed.
     * @param tenant                    Tenant to be used for classification specifications.
     * @return Same EntityFragment object as provided in params.
     */
    public EntityFragment postprocess(EntityFragment entityFragment, String tenant) {
        return postprocess(entityFragment, tenant, true, true);
    }

    /**
     * Entity fragment postprocessing.
     *
     * @param entityFragment                   EntityFragment to be post-processed.
     * @param tenant                    Tenant to be used for classification specifications.
     */
    private void postprocessEntity(EntityFragment entityFragment, String tenant, boolean storeOriginalTextbody) {
        // Only a fragment language that is itself an exact member of the ISO set is forwarded; the
        // text overload then applies its own two-letter check and lowercasing.
        var postprocessResponse = postprocess(entityFragment.getText(),
                tenant,
                LanguageUtils.ELASTICSEARCH_ISO_LANGUAGES.contains(entityFragment.getLanguage()) ? entityFragment.getLanguage() : null);

        // A null response leaves the fragment untouched and unmarked.
        if (Objects.nonNull(postprocessResponse)) {
            // The original text is stored only once, so when several steps run in sequence,
            // original_textbody keeps the text from before the first step rather than an
            // intermediate one.
            if (storeOriginalTextbody && !entityFragment.getHiddenProperties().containsKey("original_textbody")) {
                entityFragment.setHiddenProperty("original_textbody", entityFragment.getText());
            }
            // The response text replaces the fragment text whether or not it changed.
            entityFragment.setText(postprocessResponse.getText());
            for (var entry : postprocessResponse.getProperties().entrySet()) {
                // Appending merges only when the fragment already has a value under that key;
                // otherwise, and for non-append entries, the new value overwrites.
                if (Boolean.TRUE.equals(entry.getValue().getAppend())) {
                    var previousCollection = entityFragment.getProperties().get(entry.getKey());
                    if (Objects.nonNull(previousCollection)) {
                        // Both sides become sets, so the union drops duplicates and order. For
                        // example, existing [a, b] plus new [b, c] gives a list of a, b and c in
                        // hash order; a scalar on either side counts as a set of that one value.
                        var previousCollectionSet = convertObjectToSet(previousCollection);
                        var currentCollectionSet = convertObjectToSet(entry.getValue().getValue());
                        previousCollectionSet.addAll(currentCollectionSet);
                        // The merged set is stored as an ArrayList, so the property always ends up
                        // list-shaped after an append merge.
                        entityFragment.setProperty(entry.getKey(), new ArrayList<>(previousCollectionSet));
                    } else {
                        entityFragment.setProperty(entry.getKey(), entry.getValue().getValue());
                    }
                } else {
                    entityFragment.setProperty(entry.getKey(), entry.getValue().getValue());

                }
            }
            // The versioned marker is written last, after text and properties, and is what the
            // skip check in postprocess reads on later runs.
            entityFragment.setHiddenProperty(postprocessHiddenPropertyKey(), true);
        }
    }

    /**
     * Turns an Object[] or any Collection into a new HashSet; any other value gives a set of that
     * one value.
     */
    private HashSet<Object> convertObjectToSet(Object obj) {
        HashSet<Object> hashSet;
        if (obj.getClass().isArray()) {
            // obj is an array, convert directly to set
            hashSet = new HashSet<>(Arrays.asList((Object[]) obj));
        } else if (obj instanceof Collection) {
            // obj implements Collection interface, convert directly to set
            hashSet = new HashSet<>((Collection<?>) obj);
        } else {
            // obj is not an array or Collection, return a set of that one value
            hashSet = new HashSet<>(List.of(obj));
        }
        return hashSet;
    }

    /**
     * Uses the entity's own tenant and the defaults of skipping already-processed fragments and
     * keeping the original text, then returns the same entity.
     */
    public Entity postprocess(Entity entity) {
        postprocess(entity, entity.getTenant());
        return entity;
    }

    /**
     * Processing order of postprocess steps
     */
    public int order() {
        // Reads the number from priority(), so subclasses change the ordering by overriding
        // priority() rather than this method.
        return priority().order();
    }

    /**
     * Processing version of postprocess steps<br>
     * Make sure to increase this value when anything relevant changed.
     */
    public int version() {
        // Becomes part of the marker key, so raising it makes fragments marked with an older
        // version eligible for reprocessing.
        return 1;
    }

    protected PostprocessPriority priority() {
        return PostprocessPriority.NORMAL;
    }

    /**
     * An empty list, the default, makes the step apply to every tenant.
     */
    protected List<String> tenants() {
        return Collections.emptyList();
    }

    private boolean isApplicable(String tenant) {
        // Applies when no tenants are configured or the given tenant is listed.
        return tenants().isEmpty() || tenants().contains(tenant);
    }

    private String postprocessHiddenPropertyKeyWithoutVersion() {
        return HIDDEN_PROPERTY_KEY_PREFIX + processorID();
    }

    private String postprocessHiddenPropertyKey() {
        // For example, with processorID "Foo" and the default version 1, the key is
        // applied_text_postprocess_Foo_ppver_1.
        return postprocessHiddenPropertyKeyWithoutVersion() + VERSION_PREFIX + version();
    }
}
