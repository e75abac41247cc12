/*
 * Base checked exception for the service layer; its four constructors pass straight to Exception,
 * so every subtype can be caught together as LafdictException.
 */
package com.synotix.lafdict.services.exceptions;

public class LafdictException extends Exception {
    private static final long serialVersionUID = 6297606991413929297L;

    public LafdictException() {
        super();
    }

    public LafdictException(String detailMessage) {
        super(detailMessage);
    }

    public LafdictException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LafdictException(Throwable throwable) {
        super(throwable);
    }

}
