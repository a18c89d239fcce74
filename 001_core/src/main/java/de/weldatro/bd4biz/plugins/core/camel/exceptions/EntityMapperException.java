/*
 * Unchecked exception for a failing entity mapper; the cause-only and no-argument constructors
 * supply a fixed default message instead of a caller's.
 */
package de.weldatro.bd4biz.plugins.core.camel.exceptions;

public class EntityMapperException
    extends RuntimeException {

  public EntityMapperException(String message, Throwable ex) {
    super(message, ex);
  }

  public EntityMapperException(Throwable ex) {
    super("Entity mapper is not correctly implemented", ex);
  }

  public EntityMapperException() {
    super("Entity mapper is not correctly implemented");
  }
}
