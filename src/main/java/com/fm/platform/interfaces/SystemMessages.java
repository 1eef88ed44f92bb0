/*
 * Declares the platform hook for showing the user a message with a severity and an optional
 * callback that fires when the user closes it.
 */
package com.fm.platform.interfaces;

/**
 * Shows a message to the user in a system window of the platform (a dialog on desktop).
 */
public interface SystemMessages {

    enum MessageType {
        INFO,
        WARNING,
        ERROR
    }

    /**
     * Runs once the user has closed the message.
     */
    interface Callback {
        void onClose();
    }

    /**
     * Shows the message; callback (may be null) runs after the user closes it.
     */
    void showSystemMessage(String message, String title, MessageType type, Callback callback);
}
