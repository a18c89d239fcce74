/*
 * Camel processor that records the backlink of the message body as an existing file. It looks the
 * backlink up in the processed-document repository and either flags the stored row or inserts a
 * new one.
 */
package de.weldatro.bd4biz.plugins.core.camel.processors;

import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.db.entities.ProcessedDocumentEntity;
import de.weldatro.bd4biz.plugins.core.db.repos.ProcessedDocumentRepository;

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
public class DeltaLabelProcessor implements Processor {

    private final ProcessedDocumentRepository processedDocumentRepository;

    @Override
    public void process(Exchange exchange) {
        final Message in = exchange.getIn();
        final BD4BCamelMessage<?> message = in.getBody(BD4BCamelMessage.class);

        // A row that is found only has its fileExist flag set, so its stored loadtime is left
        // untouched.
        final Optional<ProcessedDocumentEntity> document = processedDocumentRepository.findByBacklink(message.getBacklink());
        if (document.isPresent()) {
            processedDocumentRepository.setFileExistByBacklink(message.getBacklink(), true);
        } else {
            // New rows get the smallest possible long as loadtime and are flagged as existing from
            // the start.
            processedDocumentRepository.save(
                    new ProcessedDocumentEntity()
                            .setBacklink(message.getBacklink())
                            .setLoadtime(Long.MIN_VALUE)
                            .setFileExist(true)
            );
        }

    }

}
