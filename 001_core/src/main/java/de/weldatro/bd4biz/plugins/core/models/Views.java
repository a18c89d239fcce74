/*
 * Jackson view markers: serializing with Secret also includes every Public field.
 */
package de.weldatro.bd4biz.plugins.core.models;

public class Views {
    public static class Public {

    }

    public static class Secret extends Public {

    }
}
