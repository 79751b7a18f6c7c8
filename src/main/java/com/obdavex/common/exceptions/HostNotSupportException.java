/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.obdavex.common.exceptions;

public class HostNotSupportException extends RuntimeException {

    public HostNotSupportException(String message) {
        super(message);
    }
}
