/*
 * Lets an exchange through only when its body is a wrapped message that passes the camel message
 * validator. Unlike the other filters it has no entity dumper: a null body is logged at warn level
 * and a validation failure at error level.
 */
package de.weldatro.bd4biz.plugins.core.camel.filters;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.validators.CamelMessageValidator;

import jakarta.validation.ConstraintViolationException;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class MessageValidatedFilter
    extends EntityFilter {

  private final CamelMessageValidator camelMessageValidator;

  public MessageValidatedFilter(CoreProperties coreProperties, CamelMessageValidator camelMessageValidator) {
    super(coreProperties);
    this.camelMessageValidator = camelMessageValidator;
  }

  @Override
  protected boolean filterImpl(Exchange exchange) {
    Message in = exchange.getIn();
    BD4BCamelMessage<?> body = in.getBody(BD4BCamelMessage.class);
    if (Objects.isNull(body)) {
      log.warn("Message is null, therefore filtered.");
    }
    else {
      try {
        // Validation failure is signalled by a ConstraintViolationException; a normal return means
        // the message is accepted.
        camelMessageValidator.validate(body);
        return true;
      }
      catch (ConstraintViolationException e) {
        log.error("Camel message is invalid and reason was: {}", e.getMessage());
      }
    }
    // Shared exit for the null body and the caught validation failure; only a successful validate
    // returns true.
    return false;
  }
}
