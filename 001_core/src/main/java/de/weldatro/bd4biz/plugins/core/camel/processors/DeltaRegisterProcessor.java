/*
 * Camel processor that upserts an external delta from a BD4BDeltaRegisterMessage, keyed by
 * deltaid. Afterwards it can mark every processed document under a backlink prefix as existing.
 * That second step depends on the plugin ownership settings held in PluginOwnershipCache.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors;

import de.weldatro.bd4biz.plugins.core.camel.models.BD4BDeltaRegisterMessage;
import de.weldatro.bd4biz.plugins.core.db.entities.ExternalDeltaEntity;
import de.weldatro.bd4biz.plugins.core.db.repos.ExternalDeltaRepository;
import de.weldatro.bd4biz.plugins.core.db.repos.ProcessedDocumentRepository;
import de.weldatro.bd4biz.plugins.core.startup.PluginOwnershipCache;

import java.util.Objects;
import java.util.Optional;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.springframework.stereotype.Service;

@RequiredArgsConstructor
@Service
@Log4j2
public class DeltaRegisterProcessor implements Processor {

    private final ExternalDeltaRepository externalDeltaRepository;
    private final ProcessedDocumentRepository processedDocumentRepository;
    private final PluginOwnershipCache pluginOwnershipCache;

    @Override
    public void process(Exchange exchange) {
        final Message in = exchange.getIn();
        final BD4BDeltaRegisterMessage<Object> message = in.getBody(BD4BDeltaRegisterMessage.class);

        // Register external delta
        log.debug("Registering {} delta for id {}", message.getDelta(), message.getDeltaid());
        final Optional<ExternalDeltaEntity> deltaEntity = externalDeltaRepository.findByDeltaid(message.getDeltaid());
        // A stored entity gets the new delta and is marked deltaExist. Any flags it had are
        // replaced wholesale by the message's map.
        if (deltaEntity.isPresent()) {
            final ExternalDeltaEntity externalDeltaEntity = deltaEntity.get();
            externalDeltaEntity.setDelta(message.getDelta());
            externalDeltaEntity.setFlags(message.getFlags());
            externalDeltaEntity.setDeltaExist(true);
            externalDeltaRepository.save(externalDeltaEntity);
        } else {
            // A new entity is built with only deltaid, delta and flags, so deltaExist keeps
            // whatever default the entity gives it.
            externalDeltaRepository.save(
                    new ExternalDeltaEntity()
                            .setDeltaid(message.getDeltaid())
                            .setDelta(message.getDelta())
                            .setFlags(message.getFlags())
            );
        }

        // Handle optional Backlink Delta Cover
        if (Objects.nonNull(message.getCoversBacklinkStartsWith()) && !Boolean.TRUE.equals(pluginOwnershipCache.getPluginOwnershipModel().getResetCacheEachRun())) {
            // Runs only when a prefix is given and resetCacheEachRun is not TRUE; a null setting
            // counts as not TRUE. With the prefix "share/in/", a backlink such as "share/in/a.pdf"
            // is flagged as existing.
            processedDocumentRepository.setFileExistByBacklinkStartsWith(message.getCoversBacklinkStartsWith(), true);
        }

    }

}
