/*
 * Owns one temporary directory for the plugin, created at startup and recreated on demand after it
 * has been cleared. getTempFolder returns the current path, creating a fresh directory if the
 * reference is empty. clearTempFolder deletes the directory recursively and empties the reference.
 */
package de.weldatro.bd4biz.plugins.core.services;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

import lombok.extern.log4j.Log4j2;

import org.apache.commons.io.FileUtils;
import org.apache.tika.utils.ExceptionUtils;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class TempFolderManager {
    private final String TEMP_FOLDER_PREFIX = "bigdata4biz-plugin-temp";

    private final AtomicReference<Path> tempFolder = new AtomicReference<>(null);

    @PostConstruct
    public void postConstruct() throws IOException {
        if (Objects.isNull(tempFolder.get())) {
            // Created in the default system temp location, with a random suffix appended to the
            // prefix.
            tempFolder.set(Files.createTempDirectory(TEMP_FOLDER_PREFIX));
        }
    }

    public Path getTempFolder() throws IOException {
        if (Objects.isNull(tempFolder.get())) {
            tempFolder.set(Files.createTempDirectory(TEMP_FOLDER_PREFIX));
        }
        return tempFolder.get();
    }

    public void clearTempFolder() {
        if (Objects.nonNull(tempFolder.get())) {
            try {
                log.info("Removing temporary folder...");
                FileUtils.deleteDirectory(tempFolder.get().toFile());
                log.debug("Removed temporary folder: '{}'", tempFolder.get().toFile().getAbsolutePath());
                // Reset only after deletion succeeds. On IOException the old path stays set, so a
                // later clear tries again and getTempFolder keeps returning it.
                tempFolder.set(null);
                log.info("Removed temporary folder.");
            } catch (IOException ex) {
                log.warn("Could not remove temporary folder created by the plugin: {}", tempFolder.get().toFile().getAbsolutePath());
                log.debug(ExceptionUtils.getStackTrace(ex));
            }
        }
    }
}
