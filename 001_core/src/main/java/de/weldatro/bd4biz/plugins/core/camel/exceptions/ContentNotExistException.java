/*
 * Unchecked exception for content that does not exist; the cause-only and no-argument constructors
 * supply a fixed default message.
 */
package de.weldatro.bd4biz.plugins.core.camel.exceptions;

public class ContentNotExistException
    extends RuntimeException {

  public ContentNotExistException(String message, Throwable ex) {
    super(message, ex);
  }

  public ContentNotExistException(Throwable ex) {
    super("Content does not exist", ex);
  }

  public ContentNotExistException() {
    super("Content does not exist");
  }
}
