/*
 * Immutable result of one postprocess step: the new text, extracted properties keyed by name, and
 * a normalization mapping, built with the builder.
 */
package de.weldatro.sherlock.postprocess.models;

import java.util.HashMap;
import java.util.Map;

import jakarta.validation.Valid;

import lombok.AccessLevel;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.ToString;
import lombok.experimental.FieldDefaults;

@FieldDefaults(level = AccessLevel.PRIVATE, makeFinal = true)
@Builder
@Getter
@ToString
@EqualsAndHashCode
public final class TextPostprocessResponse {
     /**
      * Lombok adds a null check for this required field, so the builder throws if text is not set.
      */
     @NonNull
     String text;

     /**
      * Builder.Default gives each built instance its own empty map when none is supplied.
      */
     @Builder.Default
     @NonNull Map<String, @Valid PropertyValue> properties = new HashMap<>();

     @Builder.Default
     @NonNull NormalizationMapping normalizationMapping = new NormalizationMapping();
}
