package com.adventnet.persistence;

/**
 * Stand-in for the persistence framework's failure.
 */
public class DataAccessException extends Exception {

    public DataAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
