package de.weldatro.sherlock.postprocess.models;

import java.util.HashSet;
import java.util.Set;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

/**
 * Model for a property value which is extracted during the text postprocessing.<br>
 * Used to store information relevant for the search
 * <br>
 * Properties extracted from the textbody can be handled in multiple ways.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@Accessors(chain = true)
public class PropertyValue {
    /**
     * Defines how this property shall be searched.
     */
    @NotNull
    private PropertySearchType searchType = PropertySearchType.TEXT;

    /**
     * List of properties with the same name and value type. All of them shall be used for search, in case of ambiguity.
     */
    @NotNull
    private Set<String> similarProperties = new HashSet<>();

    /**
     * The PropertyValue itself
     */
    private Object value;

    /**
     * Instructs system to keep the already existing PropertyValue.
     */
    private Boolean append;
}
