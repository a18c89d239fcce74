/*
 * Passes an exchange only if its body wraps a file request that passes bean validation and carries
 * data as a file, a byte array or an input stream. Every rejection returns false and is written
 * through entityDumper. When there is no message or no request, no backlink is available, so "n/a"
 * is recorded in its place.
 */
package de.weldatro.bd4biz.plugins.core.camel.filters;

import de.weldatro.bd4biz.plugins.core.CoreProperties;
import de.weldatro.bd4biz.plugins.core.camel.models.BD4BCamelMessage;
import de.weldatro.bd4biz.plugins.core.camel.models.FileRequest;
import de.weldatro.bd4biz.plugins.core.loggers.EntityDumper;
import de.weldatro.bd4biz.plugins.core.validators.FileRequestValidator;

import jakarta.validation.ConstraintViolationException;

import java.util.Objects;

import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.springframework.stereotype.Service;

@Service
@Log4j2
public class FileRequestValidatedFilter
    extends EntityFilter {

  private final FileRequestValidator fileRequestValidator;

  private final EntityDumper entityDumper;

  public FileRequestValidatedFilter(CoreProperties coreProperties, FileRequestValidator fileRequestValidator, EntityDumper entityDumper) {
    super(coreProperties);
    this.entityDumper = entityDumper;
    this.fileRequestValidator = fileRequestValidator;
  }

  @Override
  protected boolean filterImpl(Exchange exchange) {
    Message in = exchange.getIn();
    BD4BCamelMessage<FileRequest> message = in.getBody(BD4BCamelMessage.class);
    if (Objects.nonNull(message)) {
      var request = message.getData();
      if (Objects.isNull(request)) {
        // Checked before validation so the validator never receives a null request.
        entityDumper.dump("n/a", "undefined file request.");
        return false;
      }
      try {
        // If validate throws, the data check is skipped and control goes to the catch below.
        fileRequestValidator.validate(request);

        // check if the request contains any information.
        if (Objects.isNull(request.getFile())
            && Objects.isNull(request.getBytes())
            && Objects.isNull(request.getInputStream())) {
          // All three sources are null, so the request carries nothing to read.
          entityDumper.dump(message.getHumanReadableBacklink(), "it does not contain any data in the request.");
          return false;
        }

        return true;
      }
      catch (ConstraintViolationException e) {
        // This catch does not return; control falls through to the final return false.
        entityDumper.dump(message.getHumanReadableBacklink(), "File request is invalid and reason was: " + e.getMessage());
      }
    }
    else {
      entityDumper.dump("n/a", "message is null, therefore filtered.");
      return false;
    }

    // Reached only after a validation failure, so an invalid request is rejected like the other
    // cases.
    return false;
  }
}
