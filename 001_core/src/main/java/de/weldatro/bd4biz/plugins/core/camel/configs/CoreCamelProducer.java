/*
 * Sends route messages to the remote load service through BD4BLoadClient and keeps a local record
 * of processed documents, keyed by backlink, in ProcessedDocumentRepository. The endpoint's mode
 * picks one of four actions in the constructor. process then reads the body in the shape that
 * action needs. It calls the remote client first and only then updates local records and progress,
 * so a failing remote call leaves local records untouched.
 */
package de.weldatro.bd4biz.plugins.core.camel.configs;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.client.BD4BLoadClient;
import de.weldatro.bd4biz.plugins.core.db.entities.ProcessedDocumentEntity;
import de.weldatro.bd4biz.plugins.core.db.repos.ProcessedDocumentRepository;
import de.weldatro.bd4biz.plugins.core.progress.ProgressController;
import de.weldatro.sherlock.commons.entities.EntityFragment;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.support.DefaultProducer;
import org.springframework.beans.factory.annotation.Autowired;

@Log4j2
public class CoreCamelProducer extends DefaultProducer {

    @Autowired
    private ProgressController progressController;
    @Autowired
    private ProcessedDocumentRepository processedDocumentRepository;
    @Autowired
    private BD4BLoadClient bd4bLoadClient;
    @Autowired
    private CoreProperties coreProperties;

    /**
     * Chosen once in the constructor, so later changes to the endpoint's mode do not affect this
     * producer.
     */
    private final ProducerMode producerMode;

    public CoreCamelProducer(CoreCamelEndpoint endpoint) {
        super(endpoint);
        // Only "delete", "delete_by_backlink_start_with" and "create_bulk" are recognised; any
        // other mode, such as "create", falls back to single-document CREATE.
        switch (endpoint.getMode()) {
            case "delete" -> producerMode = ProducerMode.DELETE_BULK;
            case "delete_by_backlink_start_with" -> producerMode = ProducerMode.DELETE_BY_BACKLINK_STARTS_WITH;
            case "create_bulk" -> producerMode = ProducerMode.CREATE_BULK;
            default -> producerMode = ProducerMode.CREATE;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void process(Exchange exchange) throws Exception {
        var in = exchange.getIn();
        switch (producerMode) {
            case CREATE_BULK -> {
                // The body must be a list of BD4BCamelMessage wrappers; the whole batch is pushed
                // in one call, and only after it returns is each fragment recorded locally.
                List<BD4BCamelMessage<EntityFragment>> entityFragments = in.getBody(List.class);
                log.trace("Producing documents: {}", entityFragments.stream().map(BD4BCamelMessage::getHumanReadableBacklink).collect(Collectors.toList()));
                pushEntities(entityFragments.stream().map(BD4BCamelMessage::getData).collect(Collectors.toList()));
                entityFragments.forEach(e -> createOrUpdateDocument(e.getData()));
            }
            case CREATE -> {
                BD4BCamelMessage<EntityFragment> entityFragment = in.getBody(BD4BCamelMessage.class);
                log.trace("Producing document: {}", entityFragment.getHumanReadableBacklink());
                pushSingleEntity(entityFragment.getData());
                createOrUpdateDocument(entityFragment.getData());
            }
            case DELETE_BULK -> {
                // The body is a list of plain backlink strings; after the remote bulk delete, each
                // is removed locally and counted as deleted even if no local record existed.
                List<String> backlinks = in.getBody(List.class);
                log.trace("Deleting documents: {}", backlinks);
                deleteEntities(backlinks);
                backlinks.forEach(this::deleteDocument);
            }
            case DELETE_BY_BACKLINK_STARTS_WITH -> {
                // The body is a backlink prefix; the remote side is cleared first, then every
                // local record starting with it.
                String backlinkStartsWith = in.getBody(String.class);
                log.trace("Deleting documents by backlink start with: {}", backlinkStartsWith);
                deleteEntitiesByBacklinkStartsWith(backlinkStartsWith);
                deleteDocumentsStartWith(backlinkStartsWith);
            }
        }
    }

    private void pushSingleEntity(EntityFragment entityFragment) throws Exception {
        bd4bLoadClient.pushEntityFragment(entityFragment);
    }

    private void pushEntities(List<EntityFragment> entityFragments) throws Exception {
        bd4bLoadClient.pushEntityFragmentBulk(entityFragments);
    }

    private void deleteEntities(List<String> backlinks) throws Exception {
        bd4bLoadClient.deleteEntityBulk(backlinks);
    }

    private void deleteEntitiesByBacklinkStartsWith(String backlink) throws Exception {
        List<ProcessedDocumentEntity> entities = processedDocumentRepository.findAllByBacklinkStartsWith(backlink);
        // Explicit backlinks are sent only when local matches exist and their count is within the
        // threshold. With a threshold of 100, 5 matches send those 5 backlinks, while 0 or 150
        // matches send the prefix.
        if(entities.isEmpty() || entities.size() > coreProperties.getDeleteByQueryThreshold()) {
            bd4bLoadClient.deleteEntitiesByBacklinksStartWith(Arrays.asList(backlink));
        } else {
            bd4bLoadClient.deleteEntityBulk(entities.stream().map(ProcessedDocumentEntity::getBacklink).collect(Collectors.toList()));
        }
    }

    private void createOrUpdateDocument(EntityFragment entityFragment) {
        // Upsert by backlink: an existing record only gets a new load time in epoch milliseconds,
        // otherwise a new record is saved; the setters return the entity, which allows the chained
        // save.
        Optional<ProcessedDocumentEntity> entity = processedDocumentRepository.findByBacklink(entityFragment.getBacklink());
        if(entity.isPresent()) {
            processedDocumentRepository.save(entity.get().setLoadtime(System.currentTimeMillis()));
        } else {
            processedDocumentRepository.save(new ProcessedDocumentEntity().setBacklink(entityFragment.getBacklink()).setLoadtime(System.currentTimeMillis()));
        }
        // Ticked once per fragment, whether the record was new or only updated.
        progressController.tickIngestedFiles();
        progressController.setStatus("Ingested: " + entityFragment.getBacklink());
    }

    private void deleteDocument(String backlink) {
        Optional<ProcessedDocumentEntity> entity = processedDocumentRepository.findByBacklink(backlink);
        entity.ifPresent(processedDocumentEntity -> processedDocumentRepository.delete(processedDocumentEntity));
        progressController.tickDeletedFiles();
        progressController.setStatus("Deleted: " + backlink);
    }

    private void deleteDocumentsStartWith(String backlink) {
        // Each local match is deleted one by one and ticked as a deleted file; no matches means no
        // ticks.
        List<ProcessedDocumentEntity> entities = processedDocumentRepository.findAllByBacklinkStartsWith(backlink);
        for(ProcessedDocumentEntity entity : entities) {
            processedDocumentRepository.delete(entity);
            progressController.tickDeletedFiles();
            progressController.setStatus("Deleted: " + entity.getBacklink());
        }
    }

    /**
     * Actions a producer can perform, chosen from the endpoint's mode string.
     */
    private enum ProducerMode {
        CREATE, CREATE_BULK, DELETE_BULK, DELETE_BY_BACKLINK_STARTS_WITH
    }
}
