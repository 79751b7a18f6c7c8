/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.obdavex.common.exceptions;

public class KuaishouLiveNeedSelectException extends RuntimeException {

    public KuaishouLiveNeedSelectException(String message) {
        super(message);
    }
}
