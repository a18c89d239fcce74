package de.weldatro.sherlock.postprocess;

/**
 * Abstract Marker class: combination of {@link PropertyGeneratorStep} and {@link NormalizerStep}.
 * Either extract metadata from the textbody or update the textbody itself.
 */
public abstract class MetadataGeneratorStep extends TextPostprocessStep {

}
