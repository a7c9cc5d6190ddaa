/*
 * A checked exception for service desk failures that carries an int error code, which stays 0
 * unless setErrorCode is called.
 */
package com.adventnet.servicedesk;

/**
 * A service desk failure, with an optional error code.
 */
public class ServiceDeskException extends Exception {

    private int errorCode;

    public ServiceDeskException(String message) {
        super(message);
    }

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
