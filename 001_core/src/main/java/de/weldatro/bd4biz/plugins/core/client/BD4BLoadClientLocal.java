/*
 * Stands in for the platform client when the push-to-platform property is "false" or unset, so no
 * network is used. Entity fragments and access-right exports are serialized by one shared Jackson
 * mapper and written as JSON files under the working directory. Each fragment's file is named by
 * hashing the tenant, the backlink and the plugin ID, so a later push for the same backlink
 * overwrites the earlier file. The delete, termination and export calls log what they received.
 * Authentication, bulk push and meta reading do nothing.
 */
package de.weldatro.bd4biz.plugins.core.client;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import de.weldatro.bd4biz.plugins.core.client.exceptions.HttpClientConnectionException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.NotAcceptedFromPlatformException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.PlatformCredentialsWrongException;
import de.weldatro.bd4biz.plugins.core.client.exceptions.UnknownPlatformResponseException;
import de.weldatro.bd4biz.plugins.core.models.UserCoreConfig;
import de.weldatro.sherlock.commons.acr.AccessRightPluginImportModel;
import de.weldatro.sherlock.commons.entities.EntityFragment;
import de.weldatro.sherlock.commons.entities.EntityIDHasher;
import de.weldatro.sherlock.commons.entities.MetaEntity;
import de.weldatro.sherlock.commons.plugin.PluginOwnershipModel;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import lombok.RequiredArgsConstructor;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Lombok's constructor takes only userConfig, because objectMapper is final but already
 * initialized inline.
 */
@RequiredArgsConstructor
@Service
@ConditionalOnProperty(value = "bigdata4biz.plugin.core.push-to-platform", havingValue = "false", matchIfMissing = true)
public class BD4BLoadClientLocal implements BD4BLoadClient {
    private static final Logger log = LogManager.getLogger(BD4BLoadClientLocal.class);

    /**
     * Supplies the tenant and plugin ID that hashEntityID feeds into each fragment's file name.
     */
    private final UserCoreConfig userConfig;

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");
    private static final String CURRENT_DIR = System.getProperty("user.dir");
    /**
     * Fixed once at class load from user.dir, so changing the working directory later does not
     * move the output. For example, user.dir "/opt/app" on Linux gives "/opt/app/local-entities/".
     */
    private static final String DIR = CURRENT_DIR + FILE_SEPARATOR + "local-entities" + FILE_SEPARATOR;
    private static final String DIR_ACR = CURRENT_DIR + FILE_SEPARATOR + "access-rights" + FILE_SEPARATOR;

    /**
     * JavaTimeModule lets java.time values in fragments and access-right models serialize; without
     * it Jackson rejects those types.
     */
    private final ObjectMapper objectMapper = new ObjectMapper().registerModule(new JavaTimeModule());

    /**
     * No session or credentials exist here, and the body is empty, so none of the declared
     * exceptions is ever thrown.
     */
    @Override
    public void authenticate() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
    }

    @Override
    public void pushEntityFragment(EntityFragment entityFragment) throws ConnectException, PlatformCredentialsWrongException {

        // Serialization and file errors are rethrown unchecked, so the caller does not record a
        // fragment whose file was not written.
        try {
            String entityFragmentStr = objectMapper.writeValueAsString(entityFragment);
            FileWriter writer = null;
            try {
                // The same tenant, backlink and plugin ID always hash to the same name, which is
                // why pushing a fragment again replaces its file.
                File file = new File(DIR + hashEntityID(entityFragment) + ".json");
                // Creates local-entities on the first push; the boolean result is ignored, and if
                // the directory is missing the FileWriter constructor throws an IOException that
                // is caught below.
                file.getParentFile().mkdirs();
                // FileWriter truncates any existing file and encodes with the platform default
                // charset.
                writer = new FileWriter(file);
                writer.write(entityFragmentStr);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                // writer is still null when opening failed, so the flush and close run only after
                // a successful open.
                try {
                    if (Objects.nonNull(writer)) {
                        writer.flush();
                        writer.close();
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }

            }
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }

    }

    /**
     * Fragments passed in bulk are neither written nor logged, unlike those given to
     * pushEntityFragment.
     */
    @Override
    public void pushEntityFragmentBulk(List<EntityFragment> entityFragments) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
    }

    @Override
    public void deleteEntityBulk(List<String> backlinks) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
        // Only logs; files written by pushEntityFragment stay on disk, and an empty list logs
        // nothing.
        backlinks.forEach(b -> log.info("Removed: {}", b));
    }

    @Override
    public void deleteEntitiesByBacklinksStartWith(List<String> backlinksStartWith) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException {
        log.info("Delete by backlinks start with executed: {}", backlinksStartWith);
    }

    /**
     * None of the three callbacks is ever invoked, completeConsumer included.
     */
    @Override
    public void readMetasSync(Consumer<MetaEntity> consumer, Consumer<Throwable> errorConsumer, Runnable completeConsumer) {
    }

    @Override
    public PluginOwnershipModel registerPlugin() throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException {
        // Returns a freshly constructed model with default field values; nothing is registered
        // anywhere.
        return new PluginOwnershipModel();
    }

    @Override
    public void terminatePlugin(int status) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException {
        log.info("Termination HTTP is called with status: {}", status);
    }

    @Override
    public void exportAccessRights(final AccessRightPluginImportModel acrImport) throws ConnectException, PlatformCredentialsWrongException, UnknownPlatformResponseException, HttpClientConnectionException, NotAcceptedFromPlatformException, UnknownHostException {
        log.info("ACR Export endpoint is called");

        try {
            String acrImportStr = objectMapper.writeValueAsString(acrImport);
            FileWriter writer = null;
            try {
                // Every export goes to this single fixed file, so each call replaces the previous
                // export.
                File file = new File(DIR_ACR + "access-rights.json");
                file.getParentFile().mkdirs();
                writer = new FileWriter(file);
                writer.write(acrImportStr);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (Objects.nonNull(writer)) {
                        writer.flush();
                        writer.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }


    }

    /**
     * Combines the tenant from the platform config, the fragment's backlink and the plugin ID; it
     * needs userConfig's platform and plugin sections to be populated.
     */
    private String hashEntityID(EntityFragment entityFragment) {
        return EntityIDHasher.hashEntityID(userConfig.getPlatformConfig().getTenant(), entityFragment.getBacklink(), userConfig.getPluginConfig().getPluginId());
    }
}
