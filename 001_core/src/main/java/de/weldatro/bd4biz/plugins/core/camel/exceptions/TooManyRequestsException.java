/*
 * Unchecked exception for too many requests to the target platform; the cause-only and no-argument
 * constructors supply a fixed default message.
 */
package de.weldatro.bd4biz.plugins.core.camel.exceptions;

public class TooManyRequestsException
    extends RuntimeException {

  public TooManyRequestsException(String message, Throwable ex) {
    super(message, ex);
  }

  public TooManyRequestsException(Throwable ex) {
    super("Too many requests to target platform", ex);
  }

  public TooManyRequestsException() {
    super("Too many requests to target platform");
  }
}
