/*
 * Unchecked exception signalling that the OkHttp client could not reach the platform; BD4BAuthOps
 * builds it from the caught IOException so the cause stays attached and callers need not declare
 * it.
 */
package de.weldatro.bd4biz.plugins.core.client.exceptions;

/**
 * An exception that is thrown whenever it was not possible to connect to the platform
 * using the OkHttp client.
 */
public class HttpClientConnectionException extends RuntimeException {
    public HttpClientConnectionException(String message, Throwable ex) {
        super(message, ex);
    }

    public HttpClientConnectionException(Throwable ex) {
        super("Http Client connection exception", ex);
    }

    public HttpClientConnectionException() {
        super("Http Client connection exception");
    }
}
