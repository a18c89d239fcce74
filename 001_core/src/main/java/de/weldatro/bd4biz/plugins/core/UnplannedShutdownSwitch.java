/*
 * A thread-safe flag that starts as true, so any context close counts as unplanned unless
 * something sets it to false first.
 */
package de.weldatro.bd4biz.plugins.core;

import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.stereotype.Component;

@Component
public class UnplannedShutdownSwitch {

    private final AtomicBoolean isUnplannedShutdown = new AtomicBoolean(true);

    public boolean getIsUnplannedShutdown() {
        return isUnplannedShutdown.get();
    }

    public void setIsUnplannedShutdown(boolean isUnplannedShutdown) {
        this.isUnplannedShutdown.set(isUnplannedShutdown);
    }
}
