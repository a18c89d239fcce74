/*
 * Message that registers an external delta instead of carrying a document payload.
 * DeltaRegisterProcessor reads deltaid, delta and flags from it, and when coversBacklinkStartsWith
 * is set it also marks the matching processed documents as existing.
 */
package de.weldatro.bd4biz.plugins.core.camel.models;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import reactor.util.annotation.Nullable;

@Getter
public class BD4BDeltaRegisterMessage<T> extends BD4BCamelMessage<T> {
    private String deltaid;
    private String delta;
    /**
     * Backlink prefix; when null, no processed documents are touched during registration.
     */
    @Nullable
    private String coversBacklinkStartsWith;
    /**
     * Starts empty; the constructors that take flags replace it with the caller's map, which may
     * then be null.
     */
    private Map<String, String> flags = new HashMap<>();

    public BD4BDeltaRegisterMessage(String deltaid, String delta) {
        setBacklink("");
        setLastModified(0L);
        setData((T) new Object());
        this.deltaid = deltaid;
        this.delta = delta;
    }

    public BD4BDeltaRegisterMessage(String deltaid, String delta, String coversBacklinkStartsWith) {
        setBacklink("");
        setLastModified(0L);
        setData((T) new Object());
        this.deltaid = deltaid;
        this.delta = delta;
        this.coversBacklinkStartsWith = coversBacklinkStartsWith;
    }

    public BD4BDeltaRegisterMessage(String deltaid, String delta, Map<String, String> flags) {
        setBacklink("");
        setLastModified(0L);
        setData((T) new Object());
        this.deltaid = deltaid;
        this.delta = delta;
        this.flags = flags;
    }

    public BD4BDeltaRegisterMessage(String deltaid, String delta, String coversBacklinkStartsWith, Map<String, String> flags) {
        setBacklink("");
        setLastModified(0L);
        setData((T) new Object());
        this.deltaid = deltaid;
        this.delta = delta;
        this.coversBacklinkStartsWith = coversBacklinkStartsWith;
        this.flags = flags;
    }

    @Override
    public String getType() {
        return "delta-message";
    }
}
