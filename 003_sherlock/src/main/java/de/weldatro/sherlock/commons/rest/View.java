/*
 * Marker interfaces for view levels; Full extends Partial, so Full is also a Partial.
 */
package de.weldatro.sherlock.commons.rest;

/**
 * View definitions: {@link Full} includes everything of {@link Partial}.
 */
public class View {
    public interface Partial {}

    public interface Full extends Partial {}
}
