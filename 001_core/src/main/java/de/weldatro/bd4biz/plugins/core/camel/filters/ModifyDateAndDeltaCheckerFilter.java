/*
 * Decides from the processed-documents repository whether a document needs ingestion, and marks
 * each document it sees as existing. A known document is skipped when modify-date checks are
 * enabled and its stored load time is at least the message's last-modified time; otherwise it
 * passes. An unknown document is saved with the lowest possible load time and passes. The
 * repository is written on every non-null path, so running this filter has side effects even for
 * rejected messages.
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
public class ModifyDateAndDeltaCheckerFilter
    extends EntityFilter {

  private final ProcessedDocumentRepository processedDocumentRepository;

  private final EntityDumper entityDumper;

  public ModifyDateAndDeltaCheckerFilter(CoreProperties coreProperties, ProcessedDocumentRepository processedDocumentRepository,
                                         EntityDumper entityDumper) {
    super(coreProperties);
    this.entityDumper = entityDumper;
    this.processedDocumentRepository = processedDocumentRepository;
  }

  @Override
  protected boolean filterImpl(Exchange exchange) {
    Message in = exchange.getIn();
    BD4BCamelMessage<?> body = in.getBody(BD4BCamelMessage.class);
    if (Objects.nonNull(body)) {
      // Lookup is by the exact backlink of the message.
      Optional<ProcessedDocumentEntity> document = processedDocumentRepository.findByBacklink(body.getBacklink());
      if (document.isPresent()) {
        final var documentEntity = document.get();
        // Only an explicit false enables the date comparison; true or null sends every known
        // document to the pass branch. Example: load time 2000 with last modified 1500 is skipped,
        // with 2500 it passes, and equal times are skipped.
        if (Boolean.FALSE.equals(coreProperties.getDisableModifyDateChecks())
            && documentEntity.getLoadtime() >= body.getLastModified()) {
          // The skip path uses the starts-with variant of the exist-flag update, while the pass
          // path below updates only the exact backlink.
          processedDocumentRepository.setFileExistByBacklinkStartsWith(body.getBacklink(), true);
          entityDumper.skip(body.getHumanReadableBacklink(), "document is ingested and does not need update.");
          return false;
        }
        else {
          processedDocumentRepository.setFileExistByBacklink(body.getBacklink(), true);
          return true;
        }
      }
      else {
        // register the unknown document in the processed documents repo.
        processedDocumentRepository.save(new ProcessedDocumentEntity()
                                             .setBacklink(body.getBacklink())
                                             .setLoadtime(Long.MIN_VALUE)
                                             .setFileExist(true));
        // Long.MIN_VALUE is below any last-modified time except Long.MIN_VALUE itself, so while
        // this load time stays unchanged a repeat sighting also passes.
        return true;
      }
    }
    else {
      entityDumper.dump("n/a", "message is null, therefore filtered.");
      return false;
    }
  }
}
