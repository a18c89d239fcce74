/*
 * Counts and logs each entity outcome through the shared ProgressController. Every call moves one
 * counter by exactly one and then logs the backlink and reason.
 */
package de.weldatro.bd4biz.plugins.core.loggers;

import de.weldatro.bd4biz.plugins.core.progress.ProgressController;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Log4j2
public class EntityDumper {

    private final ProgressController progressController;

    /**
     * Adds one to the dumped counter and logs at debug level.
     */
    public void dump(String backlink, String reason) {
        progressController.tickDumpedFiles();
        log.debug("Dumped '{}' because {}", backlink, reason);
    }

    /**
     * Adds one to the skipped counter and logs only at trace level.
     */
    public void skip(String backlink, String reason) {
        progressController.tickSkippedFiles();
        log.trace("Skipped '{}' because {}", backlink, reason);
    }

    /**
     * Takes one off the scanned counter, undoing one earlier tickScannedFiles.
     */
    public void decreaseScanned(String reason) {
        progressController.untickScannedFiles();
        log.debug("Decreased scan count because {}", reason);
    }
}
