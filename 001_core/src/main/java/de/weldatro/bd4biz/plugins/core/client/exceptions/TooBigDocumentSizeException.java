/*
 * Unchecked exception for a document larger than the platform accepts; the constructors choose
 * between a caller message and a fixed default text, with or without the cause that triggered it.
 */
package de.weldatro.bd4biz.plugins.core.client.exceptions;

/**
 * Exception that is thrown if a document is bigger than the platform will accept.
 */
public class TooBigDocumentSizeException extends RuntimeException {
    public TooBigDocumentSizeException(String message, Throwable ex) {
        super(message, ex);
    }

    public TooBigDocumentSizeException(Throwable ex) {
        super("Document size is too big", ex);
    }

    public TooBigDocumentSizeException(String message) {
        super(message);
    }

    public TooBigDocumentSizeException() {
        super("Document size is too big");
    }
}
