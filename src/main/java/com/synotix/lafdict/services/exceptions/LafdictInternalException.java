/*
 * LafdictException subtype with no extra state; the four constructors forward message and cause
 * unchanged, letting callers catch it apart from the other subtypes.
 */
package com.synotix.lafdict.services.exceptions;

public class LafdictInternalException extends LafdictException {
    private static final long serialVersionUID = -6324521522488156555L;

    public LafdictInternalException() {
        super();
    }

    public LafdictInternalException(String detailMessage) {
        super(detailMessage);
    }

    public LafdictInternalException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LafdictInternalException(Throwable throwable) {
        super(throwable);
    }

}
