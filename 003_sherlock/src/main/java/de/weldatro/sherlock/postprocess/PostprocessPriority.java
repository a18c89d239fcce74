/*
 * Named priority levels, each with a fixed order number; HIGHEST has the smallest number (100) and
 * LOWEST the largest (2000).
 */
package de.weldatro.sherlock.postprocess;

/**
 * Processing order of postprocess steps.
 */
public enum PostprocessPriority {
    HIGHEST(100),
    HIGH(500),
    NORMAL(1000),
    LOW(1500),
    LOWEST(2000);

    private final int order;

    PostprocessPriority(int order) {
        this.order = order;
    }

    public int order() {
        return order;
    }
}
