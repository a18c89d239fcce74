/*
 * Generic message carried through the Camel routes: a payload plus backlink, timestamps, sizes, a
 * tag and log details. Its setters return the message, so callers can fill it in one expression.
 */
package de.weldatro.bd4biz.plugins.core.camel.models;

import jakarta.validation.constraints.NotNull;

import java.util.Objects;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@NoArgsConstructor
@Accessors(chain = true)
public class BD4BCamelMessage<T> {
    @NotNull
    @Setter
    private T data;
    @NotNull
    @Setter
    private String backlink;
    @Setter
    private String humanReadableBacklink;
    @NotNull
    @Setter
    private Long lastModified;
    @Setter
    private Long originalSize;
    @Setter
    private Long plainSize;
    @Setter
    private String tag;
    @Setter
    private String logDetails;

    /**
     * Subclasses override this constant; BD4BDeltaRegisterMessage returns its own type.
     */
    public String getType() {
        return "camel-message";
    }

    /**
     * Falls back to backlink, so the result is null only when both fields are null.
     */
    public String getHumanReadableBacklink() {
        return Objects.nonNull(humanReadableBacklink) ? humanReadableBacklink : backlink;
    }

}
