/*
 * Unchecked exception for responses the client cannot handle further; BD4BAuthOps passes a message
 * made of status code, colon and response body, while the other constructors fall back to a fixed
 * default text.
 */
package de.weldatro.bd4biz.plugins.core.client.exceptions;

/**
 * An exception that will be thrown by Client operations for any response that cannot be further processed.
 */
public class UnknownPlatformResponseException extends RuntimeException {
    public UnknownPlatformResponseException(String message, Throwable ex) {
        super(message, ex);
    }

    public UnknownPlatformResponseException(Throwable ex) {
        super("Unknown platform response", ex);
    }

    public UnknownPlatformResponseException(String message) {
        super(message);
    }

    public UnknownPlatformResponseException() {
        super("Unknown platform response");
    }
}
