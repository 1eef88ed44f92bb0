/*
 * Unchecked exception whose only message reports the application as not initialized.
 */
package com.fm.lib.exception;

public class AppNotInitializedException extends RuntimeException {
    public AppNotInitializedException() {
        super("Application not initialized");
    }
}
