/*
 * Unchecked exception for a document the platform rejected; each constructor takes either a caller
 * message or a fixed default text, optionally keeping the underlying cause.
 */
package de.weldatro.bd4biz.plugins.core.client.exceptions;

/**
 * Exception that is thrown if a document is not accepted by the platform.
 */
public class NotAcceptedFromPlatformException extends RuntimeException {
    public NotAcceptedFromPlatformException(String message, Throwable ex) {
        super(message, ex);
    }

    public NotAcceptedFromPlatformException(Throwable ex) {
        super("Document is not accepted", ex);
    }

    public NotAcceptedFromPlatformException(String message) {
        super(message);
    }

    public NotAcceptedFromPlatformException() {
        super("Document is not accepted");
    }
}
