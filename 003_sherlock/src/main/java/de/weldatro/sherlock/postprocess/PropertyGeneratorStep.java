package de.weldatro.sherlock.postprocess;

/**
 * Marker class for Text Postprocess Steps that generate properties.
 * <br>
 * Classes of this type should <b>NOT</b> update the textbody, only generate properties.
 * Extract relevant information from the text and store it in {@link PropertyValue} elements.
 * <br>
 * see {@link PropertyValue} for more details.
 */
public abstract class PropertyGeneratorStep extends TextPostprocessStep {

}
