/*
 * Unchecked exception that BD4BAuthOps throws on a 401 or a repeated 403 from login and on a
 * request serialization failure; the no-argument form carries a fixed default message.
 */
package de.weldatro.bd4biz.plugins.core.client.exceptions;

/**
 * Is thrown when the platform does not accept the configured credentials.
 */
public class PlatformCredentialsWrongException extends RuntimeException {
    public PlatformCredentialsWrongException(String message, Throwable ex) {
        super(message, ex);
    }

    public PlatformCredentialsWrongException(Throwable ex) {
        super("Platform Credentials are invalid", ex);
    }

    public PlatformCredentialsWrongException() {
        super("Platform Credentials are invalid");
    }
}
