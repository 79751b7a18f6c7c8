/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.obdavex.common.exceptions;

public class HaokanNeedSelectException extends RuntimeException {

    public HaokanNeedSelectException(String message) {
        super(message);
    }
}
