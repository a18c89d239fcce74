/*
 * Headless progress tracker that keeps one atomic counter per file outcome, which two scheduled
 * jobs read. Every 10 seconds logStats copies the counters and JVM and operating-system figures
 * into a Stats object and logs it as pretty JSON at debug level. Every 2 seconds logProgress
 * redraws one console line with the counters and an upload rate. All set, tick and shutdown-lock
 * calls stamp lastEventTime with wall-clock millis. Status text is ignored.
 */
package de.weldatro.bd4biz.plugins.core.progress;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.management.OperatingSystemMXBean;

import de.weldatro.bd4biz.plugins.core.progress.models.Stats;

import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Registered when the headless property is true or absent. The Swing variant needs it to be false,
 * so any other value registers neither.
 */
@Service
@RequiredArgsConstructor
@Log4j2
@ConditionalOnProperty(value="bigdata4biz.plugin.core.progress-headless", havingValue = "true", matchIfMissing = true)
public class ProgressControllerNone implements ProgressController {

    private final AtomicBoolean shutdownLocked = new AtomicBoolean(false);

    private final AtomicLong dumpedFiles = new AtomicLong(0);
    private final AtomicLong skippedFiles = new AtomicLong(0);
    private final AtomicLong ingestedFiles = new AtomicLong(0);
    private final AtomicLong alreadyIngestedFiles = new AtomicLong(0);
    private final AtomicLong scannedFiles = new AtomicLong(0);
    private final AtomicLong deletedFiles = new AtomicLong(0);

    /**
     * Stays at Long.MAX_VALUE until the first event, so getLastEventTime returns that value before
     * anything is counted.
     */
    private final AtomicLong lastEventTime = new AtomicLong(Long.MAX_VALUE);

    /**
     * Ingested count seen at the end of the previous logProgress run, used as the baseline for the
     * rate.
     */
    private long lastlyIngestedFiles = 0L;
    /**
     * The last line written, padding included. Its length never shrinks, because each new line is
     * padded up to it.
     */
    private String lastProgress = "";

    private ObjectMapper objectMapper = new ObjectMapper();


    /**
     * Runs 10 seconds after the previous run finishes. Each source of figures is read in its own
     * try block, so a failure in one still leaves the counters and the other figures in the logged
     * JSON.
     */
    @Scheduled(fixedDelayString = "10000")
    public void logStats() throws JsonProcessingException {
        Stats stats = new Stats()
                .setDumpedFiles(this.dumpedFiles.get())
                .setSkippedFiles(this.skippedFiles.get())
                .setScannedFiles(this.scannedFiles.get())
                .setIngestedFiles(this.ingestedFiles.get())
                .setAlreadyIngestedFiles(this.alreadyIngestedFiles.get())
                .setDeletedFiles(this.deletedFiles.get());
        try {
            // The cast needs the com.sun.management subtype. If the platform bean is not one, the
            // catch below logs the error and the system fields stay unset.
            OperatingSystemMXBean bean = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            stats.setTotalPhysicalMemorySize(bean.getTotalPhysicalMemorySize())
                    .setFreePhysicalMemorySize(bean.getFreePhysicalMemorySize())
                    .setFreeSwapSpaceSize(bean.getFreeSwapSpaceSize())
                    .setCommittedVirtualMemorySize(bean.getCommittedVirtualMemorySize())
                    .setProcessCpuLoad(bean.getProcessCpuLoad())
                    .setSystemCpuLoad(bean.getSystemCpuLoad())
                    .setSystemLoadAverage(bean.getSystemLoadAverage())
                    .setProcessCpuTime(bean.getProcessCpuTime())
                    .setAvailableProcessors(bean.getAvailableProcessors());
        } catch (Exception e) {
            // Setters before the failing call have already been applied, so the stats may hold
            // some system figures but not others.
            log.error("System stats could not be read");
        }
        try {
            stats.setRuntimeFreeMemory(Runtime.getRuntime().freeMemory())
                    .setRuntimeMaxMemory(Runtime.getRuntime().maxMemory())
                    .setRuntimeTotalMemory(Runtime.getRuntime().totalMemory());
        } catch (Exception e) {
            log.error("Runtime stats could not be read");
        }

        // A serialization failure is not caught here and leaves the method as
        // JsonProcessingException.
        String json = this.objectMapper.writerWithDefaultPrettyPrinter().writeValueAsString(stats);
        log.debug("Stats:\n{}", json);
    }

    /**
     * Runs 2 seconds after the previous run finishes. The line starts with a carriage return and
     * has no newline, so each run overwrites the same console line.
     */
    @Scheduled(fixedDelayString = "2000")
    public void logProgress() {
        try {
            String newProgress = buildStatsString(new Stats()
                    .setDumpedFiles(dumpedFiles.get())
                    .setSkippedFiles(skippedFiles.get())
                    .setScannedFiles(scannedFiles.get())
                    .setIngestedFiles(ingestedFiles.get())
                    .setAlreadyIngestedFiles(alreadyIngestedFiles.get())
                    .setDeletedFiles(deletedFiles.get()));

            // Pad with spaces so a shorter line fully overwrites the previous one
            int padding = lastProgress.length() - newProgress.length();
            // Example: the previous line had 62 characters and the new one has 59, so padding is 3
            // and three spaces are added. When the new line is longer, padding is negative and
            // nothing is added.
            if (padding > 0) {
                newProgress = newProgress + String.format("%"+padding+"s", "");
            }
            lastProgress = newProgress;

            // Written as raw bytes in the platform default charset, bypassing the logger.
            System.out.write(newProgress.getBytes());
        } catch (Exception e) {
        }
        // Updated outside the try, so the baseline moves on even when building or writing the line
        // fails.
        lastlyIngestedFiles = ingestedFiles.get();
    }

    private String buildStatsString(Stats stats) {
        // The counter delta is divided by 2 to match the 2-second delay, using integer division.
        // Example: ingested goes from 100 to 111 between runs, so speed is 11/2 = 5. A delta of 1
        // gives 0.
        long speed = (stats.getIngestedFiles() - lastlyIngestedFiles)/2;

        // "record" is singular for speeds of 0 and 1, and plural only above 1.
        return "\r(In: " + stats.getAlreadyIngestedFiles()
                + " | Del: " + stats.getDeletedFiles()
                + " | Scan: " + stats.getScannedFiles()
                + " | Skip: " + stats.getSkippedFiles()
                + " | Dump: " + stats.getDumpedFiles()
                + " | Upl: " + stats.getIngestedFiles()
                + " | " + speed + (speed > 1 ? " records" : " record") + "/s)";
    }

    //--------------------------------------------------------------------------------------------
    // SetListenerNumber
    //--------------------------------------------------------------------------------------------

    @Override
    public void setStatus(String status) {
    }

    @Override
    public void setScannedFilesNumber(Long filesNumber) {
        // The Long argument is unboxed by set, so passing null throws NullPointerException after
        // the timestamp is already updated.
        lastEventTime.set(System.currentTimeMillis());
        scannedFiles.set(filesNumber);
    }

    @Override
    public void setAlreadyIngestedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        alreadyIngestedFiles.set(filesNumber);
    }

    @Override
    public void setIngestedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        ingestedFiles.set(filesNumber);
    }

    @Override
    public void setDumpedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        dumpedFiles.set(filesNumber);
    }

    @Override
    public void setSkippedFilesNumber(Long filesNumber) {
        lastEventTime.set(System.currentTimeMillis());
        skippedFiles.set(filesNumber);
    }

    //--------------------------------------------------------------------------------------------
    // TickListenerNumber
    //--------------------------------------------------------------------------------------------

    @Override
    public void tickScannedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        scannedFiles.incrementAndGet();
    }

    @Override
    public void untickScannedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        // There is no lower bound, so more unticks than ticks make the count negative.
        scannedFiles.decrementAndGet();
    }

    @Override
    public void tickIngestedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        ingestedFiles.incrementAndGet();
    }

    @Override
    public void tickDumpedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        dumpedFiles.incrementAndGet();
    }

    @Override
    public void tickSkippedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        skippedFiles.incrementAndGet();
    }

    @Override
    public void tickAlreadyIngestedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        alreadyIngestedFiles.incrementAndGet();
    }

    @Override
    public void tickDeletedFiles() {
        lastEventTime.set(System.currentTimeMillis());
        deletedFiles.incrementAndGet();
    }

    @Override
    public long getLastEventTime() {
        return lastEventTime.get();
    }

    @Override
    public boolean isAutoShutdownLocked() {
        return shutdownLocked.get();
    }

    @Override
    public void lockAutoShutdown() {
        // Locking and unlocking also count as activity and refresh lastEventTime.
        lastEventTime.set(System.currentTimeMillis());
        shutdownLocked.set(true);
        log.debug("Shutdown is locked");
    }

    @Override
    public void unlockAutoShutdown() {
        lastEventTime.set(System.currentTimeMillis());
        shutdownLocked.set(false);
        log.debug("Shutdown is unlocked");
    }
}
