/*
 * Bundles repositories, progress tracking, the load client, properties, Camel producer and
 * context, exit manager and ownership cache into one injectable bean, so consumer code can reach
 * all of them through a single dependency.
 */
package de.weldatro.bd4biz.plugins.core.camel.services;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.client.BD4BLoadClient;
import de.weldatro.bd4biz.plugins.core.db.repos.ExternalDeltaRepository;
import de.weldatro.bd4biz.plugins.core.db.repos.ProcessedDocumentRepository;
import de.weldatro.bd4biz.plugins.core.progress.ProgressController;
import de.weldatro.bd4biz.plugins.core.services.PluginExitManager;
import de.weldatro.bd4biz.plugins.core.startup.PluginOwnershipCache;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.camel.CamelContext;
import org.apache.camel.ProducerTemplate;
import org.springframework.stereotype.Service;

/**
 * Lombok generates a getter for each field and a constructor taking them all, so each collaborator
 * is set once at construction and never reassigned.
 */
@Getter
@Log4j2
@Service
@RequiredArgsConstructor
public class ConsumerEntryHelperService {

    private final ProcessedDocumentRepository processedDocumentRepository;
    private final ExternalDeltaRepository externalDeltaRepository;
    private final ProgressController progressController;
    private final BD4BLoadClient bd4BLoadClient;
    private final CoreProperties coreProperties;
    private final ProducerTemplate producerTemplate;
    private final PluginExitManager pluginExitManager;
    private final CamelContext camelContext;
    private final PluginOwnershipCache pluginOwnershipCache;

}
