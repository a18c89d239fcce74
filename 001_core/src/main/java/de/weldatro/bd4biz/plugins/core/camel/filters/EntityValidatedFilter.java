/*
 * Decides whether an exchange carrying an entity fragment may continue. It rejects a missing body
 * or fragment, a plain size above the limit, a fragment that fails bean validation, or a blank
 * title. The checks run in that order, so the size limit applies before any validation work. Every
 * rejection returns false; the size, validation and title cases are recorded through entityDumper
 * with the human-readable backlink, while the two null cases are only logged.
 */
package de.weldatro.bd4biz.plugins.core.camel.filters;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.loggers.EntityDumper;
import de.weldatro.bd4biz.plugins.core.validators.EntityFragmentValidator;
import de.weldatro.sherlock.commons.entities.EntityFragment;

import jakarta.validation.ConstraintViolationException;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.tika.utils.StringUtils;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class EntityValidatedFilter
    extends EntityFilter {

  private final EntityFragmentValidator entityFragmentValidator;

  private final EntityDumper entityDumper;

  public EntityValidatedFilter(CoreProperties coreProperties, EntityDumper entityDumper, EntityFragmentValidator entityFragmentValidator) {
    super(coreProperties);
    this.entityDumper = entityDumper;
    this.entityFragmentValidator = entityFragmentValidator;
  }

  @Override
  protected boolean filterImpl(Exchange exchange) {
    Message in = exchange.getIn();
    BD4BCamelMessage<EntityFragment> body = in.getBody(BD4BCamelMessage.class);
    if (Objects.nonNull(body)) {
      // A null plain size skips this check, and the comparison is strict: with a limit of 1000,
      // size 1001 is rejected and size 1000 passes.
      if (Objects.nonNull(body.getPlainSize()) && body.getPlainSize() > coreProperties.getPlainFileSizeLimit()) {
        entityDumper.dump(body.getHumanReadableBacklink(), "document plain size is bigger than given threshold.");
        return false;
      }
      var entityFragment = body.getData();
      if (Objects.nonNull(entityFragment)) {
        try {
          // A violation is signalled by a ConstraintViolationException, caught below, so the title
          // check runs only after validation succeeds.
          entityFragmentValidator.validate(entityFragment);

          // A fragment that passes validation is still rejected here if its title is blank.
          if (StringUtils.isBlank(entityFragment.getTitle())) {
            entityDumper.dump(body.getHumanReadableBacklink(), "document has empty title.");
            return false;
          }

          return true;
        }
        catch (ConstraintViolationException e) {
          // The exception message is appended so the dump shows which constraint failed.
          entityDumper.dump(body.getHumanReadableBacklink(), "entity fragment is invalid. " + e.getMessage());
          return false;
        }
      }
      else {
        log.debug("EntityFragment from {} is null, therefore filtered.", body.getBacklink());
        return false;
      }
    }
    else {
      log.warn("Message is null, therefore filtered.");
      return false;
    }
  }
}
