/*
 * Holds the backlink, its human readable form and a load time for entity classes; Lombok @Data
 * generates accessors, equals, hashCode and toString, and Jackson leaves out any field that is
 * null.
 */
package de.weldatro.sherlock.commons.entities;

import static com.fasterxml.jackson.annotation.JsonInclude.Include.NON_NULL;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.Data;

/**
 * Parent class for any entity for defining common properties
 */
@Data
@JsonInclude(NON_NULL)
public class MetaEntity {
    /**
     * Backlink is a string which can be used to uniquely identify an entity among all related ones.
     */
    protected String backlink;

    /**
     * Human readable form of the backlink.
     */
    protected String humanReadableBacklink;
    /**
     * A boxed Long, so an unset value stays null and drops out of the JSON.
     */
    protected Long loadtime;
}
