package de.weldatro.sherlock.postprocess.models;

import java.util.HashMap;

/**
 * Special map for storing mappings between original strings and normalized counterparts.
 */
public final class NormalizationMapping extends HashMap<String, String> {
}
