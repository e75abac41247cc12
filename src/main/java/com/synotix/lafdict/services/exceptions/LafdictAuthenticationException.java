/*
 * A distinct LafdictException subtype that adds no state; its four constructors pass message and
 * cause straight to the parent, so handlers can single it out by type.
 */
package com.synotix.lafdict.services.exceptions;

public class LafdictAuthenticationException extends LafdictException {
    private static final long serialVersionUID = -6638713063357251244L;

    public LafdictAuthenticationException() {
        super();
    }

    public LafdictAuthenticationException(String detailMessage) {
        super(detailMessage);
    }

    public LafdictAuthenticationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LafdictAuthenticationException(Throwable throwable) {
        super(throwable);
    }

}
