/*
 * Abstract base for Camel exchange predicates: filter delegates straight to the subclass's
 * filterImpl, and subclasses read limits and switches from coreProperties.
 */
package de.weldatro.bd4biz.plugins.core.camel.filters;

import de.weldatro.bd4biz.plugins.core.CoreProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.log4j.Log4j2;

import org.apache.camel.Exchange;

@Log4j2
@RequiredArgsConstructor
public abstract class EntityFilter {
  protected final CoreProperties coreProperties;

  public boolean filter(Exchange exchange) {
    return filterImpl(exchange);
  }

  protected abstract boolean filterImpl(Exchange exchange);
}
