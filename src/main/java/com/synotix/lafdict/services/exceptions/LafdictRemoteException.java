/*
 * LafdictException carrying a message string returned by getRemoteMessage; the parent gets no
 * detail message or cause.
 */
package com.synotix.lafdict.services.exceptions;

public class LafdictRemoteException extends LafdictException {
    private static final long serialVersionUID = 847849622878669070L;

    private final String remoteMessage;

    public LafdictRemoteException(String remoteMessage) {
        this.remoteMessage = remoteMessage;
    }

    public String getRemoteMessage() {
        return remoteMessage;
    }

}
