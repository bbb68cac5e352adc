package com.cyvonix.android.api.services;

/**
 * Thrown by RdioCommonAPI when the API answers 401, so callers can tell a rejected authorisation
 * apart from other failures.
 */
public class RdioAuthorisationException extends Exception {
    /**
     * The message is kept as the detail message, returned by getMessage.
     */
    public RdioAuthorisationException(String message) {
        super(message);
    }
}
