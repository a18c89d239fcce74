/*
 * Skips a document whose stored load time shows it was already ingested at or after its last
 * modification, and passes every other one, including documents with no stored record. Unlike the
 * delta-checker filter it only reads the processed-documents repository and never writes exist
 * flags or registers new documents.
 */
package de.weldatro.bd4biz.plugins.core.camel.filters;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.db.entities.ProcessedDocumentEntity;
import de.weldatro.bd4biz.plugins.core.db.repos.ProcessedDocumentRepository;
import de.weldatro.bd4biz.plugins.core.loggers.EntityDumper;

import java.util.Objects;
import java.util.Optional;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class ModifyDateFilter
    extends EntityFilter {

  private final ProcessedDocumentRepository processedDocumentRepository;

  private final EntityDumper entityDumper;

  public ModifyDateFilter(CoreProperties coreProperties,
                          ProcessedDocumentRepository processedDocumentRepository, EntityDumper entityDumper) {
    super(coreProperties);
    this.entityDumper = entityDumper;
    this.processedDocumentRepository = processedDocumentRepository;
  }

  @Override
  protected boolean filterImpl(Exchange exchange) {
    Message in = exchange.getIn();
    BD4BCamelMessage<?> body = in.getBody(BD4BCamelMessage.class);
    if (Objects.nonNull(body)) {
      Optional<ProcessedDocumentEntity> document = processedDocumentRepository.findByBacklink(body.getBacklink());
      // Only an explicit false setting enables the comparison; with true or null every message
      // passes. Example: stored load time 5000 and last modified 5000 is skipped, because equal
      // times count as already ingested.
      if (document.isPresent() && Boolean.FALSE.equals(coreProperties.getDisableModifyDateChecks())
          && document.get().getLoadtime() >= body.getLastModified()) {
        // Records the raw backlink, not the human-readable one the other filters use.
        entityDumper.skip(body.getBacklink(), "document is ingested and do not need to get updated.");
        return false;
      }
      return true;
    }
    else {
      // There is no message, so "n/a" stands in for the backlink.
      entityDumper.dump("n/a", "message is null, therefore filtered.");
      return false;
    }
  }
}
