/*
 * Unchecked exception for a read failure; callers give a message, a cause or both, and the
 * cause-only form supplies a fixed message.
 */
package de.weldatro.bd4biz.plugins.core.camel.exceptions;

public class FileCouldNotBeReadException
    extends RuntimeException {

  public FileCouldNotBeReadException(String message, Throwable ex) {
    super(message, ex);
  }

  public FileCouldNotBeReadException(Throwable ex) {
    super("Content does not exist", ex);
  }

  public FileCouldNotBeReadException(String message) {
    super(message);
  }
}
