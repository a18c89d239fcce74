/*
 * Rejects an exchange whose wrapped message is missing or whose original size exceeds the
 * configured file size limit, recording each rejection through entityDumper; every other message
 * passes.
 */
package de.weldatro.bd4biz.plugins.core.camel.filters;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.loggers.EntityDumper;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class GenericSizeFilter
    extends EntityFilter {

  private final EntityDumper entityDumper;

  public GenericSizeFilter(CoreProperties coreProperties, EntityDumper entityDumper) {
    super(coreProperties);
    this.entityDumper = entityDumper;
  }

  @Override
  protected boolean filterImpl(Exchange exchange) {
    Message in = exchange.getIn();
    BD4BCamelMessage<?> body = in.getBody(BD4BCamelMessage.class);
    if (Objects.nonNull(body)) {
      // A null original size passes; the comparison is strict, so with a limit of 500, size 500
      // passes and size 501 is rejected.
      if (Objects.nonNull(body.getOriginalSize()) && body.getOriginalSize() > coreProperties.getFileSizeLimit()) {
        entityDumper.dump(body.getHumanReadableBacklink(), "document size is bigger than given threshold.");
        return false;
      }

      return true;
    }
    else {
      entityDumper.dump("n/a", "message is null, therefore filtered.");
      return false;
    }
  }
}
