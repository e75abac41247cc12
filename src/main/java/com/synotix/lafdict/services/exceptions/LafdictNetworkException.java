/*
 * LafdictException subtype with no extra state; Profile raises it for an empty avatar URL and for
 * response bodies that fail to parse as JSON.
 */
package com.synotix.lafdict.services.exceptions;

public class LafdictNetworkException extends LafdictException {
    private static final long serialVersionUID = 2796521110241193742L;

    public LafdictNetworkException() {
        super();
    }

    public LafdictNetworkException(String detailMessage) {
        super(detailMessage);
    }

    public LafdictNetworkException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public LafdictNetworkException(Throwable throwable) {
        super(throwable);
    }

}
