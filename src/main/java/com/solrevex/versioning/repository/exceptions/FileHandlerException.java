/*
 * Checked exception that only wraps a message together with its underlying cause.
 */
package com.solrevex.versioning.repository.exceptions;

public class FileHandlerException extends Exception {

    public FileHandlerException(String message, final Throwable cause) {
        super(message, cause);
    }

}
