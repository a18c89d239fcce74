/*
 * Mutable holder for file-processing counters together with snapshots of process and system memory
 * and CPU figures; Lombok generates the getters, setters, equals, hashCode and toString.
 */
package de.weldatro.bd4biz.plugins.core.progress.models;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * With chain = true, each generated setter returns this, so a snapshot can be filled in one
 * expression, e.g. new Stats().setScannedFiles(3).setSkippedFiles(1).
 */
@Data
@Accessors(chain = true)
public class Stats {
    private long dumpedFiles;
    private long skippedFiles;
    private long ingestedFiles;
    private long scannedFiles;
    private long alreadyIngestedFiles;
    private long deletedFiles;

    private long totalPhysicalMemorySize;
    private long freePhysicalMemorySize;
    private long freeSwapSpaceSize;
    private long committedVirtualMemorySize;
    private double processCpuLoad;
    private double systemCpuLoad;
    private double systemLoadAverage;
    private long processCpuTime;
    private int availableProcessors;

    private long runtimeFreeMemory;
    private long runtimeMaxMemory;
    private long runtimeTotalMemory;
}
