package de.weldatro.sherlock.postprocess;

/**
 * Marker class for normalizing textbodies.
 */
public abstract class NormalizerStep extends TextPostprocessStep {

}
