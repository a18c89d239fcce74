/*
 * Unchecked exception for a file request without data; the cause-only and no-argument constructors
 * supply a fixed default message instead of a caller's.
 */
package de.weldatro.bd4biz.plugins.core.camel.exceptions;

public class InvalidFileRequestException
    extends RuntimeException {

  public InvalidFileRequestException(String message, Throwable ex) {
    super(message, ex);
  }

  public InvalidFileRequestException(Throwable ex) {
    super("File request does not contain any data", ex);
  }

  public InvalidFileRequestException() {
    super("File request does not contain any data");
  }
}
