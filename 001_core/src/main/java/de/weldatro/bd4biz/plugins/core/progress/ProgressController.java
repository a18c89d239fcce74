/*
 * Counter sink for a processing run. Set methods overwrite a counter, and tick or untick move it
 * by one. The last-event time and the auto-shutdown flag show when anything last changed and
 * whether shutdown is held off.
 */
package de.weldatro.bd4biz.plugins.core.progress;

public interface ProgressController {

    void setStatus(String status);
    void setScannedFilesNumber(Long filesNumber);
    void setAlreadyIngestedFilesNumber(Long filesNumber);
    void setIngestedFilesNumber(Long filesNumber);
    void setDumpedFilesNumber(Long filesNumber);
    void setSkippedFilesNumber(Long filesNumber);

    void tickScannedFiles();
    void untickScannedFiles();
    void tickIngestedFiles();
    void tickDumpedFiles();
    void tickSkippedFiles();
    void tickAlreadyIngestedFiles();
    void tickDeletedFiles();

    long getLastEventTime();

    boolean isAutoShutdownLocked();

    void lockAutoShutdown();

    void unlockAutoShutdown();
}
