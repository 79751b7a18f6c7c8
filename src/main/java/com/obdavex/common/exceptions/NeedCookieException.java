/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.obdavex.common.exceptions;

public class NeedCookieException extends RuntimeException {

    public NeedCookieException(String message) {
        super(message);
    }
}
