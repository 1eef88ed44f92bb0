/*
 * Writes each system message as a single line on the given stream, then runs the callback at once
 * on the calling thread.
 */
package com.fm.desktop.platform;

import com.fm.platform.interfaces.SystemMessages;

import java.io.PrintStream;

/**
 * System messages of the console program: the message is written to standard output as one
 * block; there is no window to close, so it counts as closed once written and the callback runs
 * right away.
 */
public class ConsoleSystemMessages implements SystemMessages {

    private final PrintStream out;

    public ConsoleSystemMessages(PrintStream out) {
        this.out = out;
    }

    @Override
    public void showSystemMessage(String message, String title, MessageType type, Callback callback) {
        // Locks the stream so the message does not interleave with other writers that lock the
        // same stream, such as the console view.
        synchronized (out) {
            // A null title or message prints as empty text, and the type is shown through its
            // string form.
            out.println("[" + type + "] " + (title == null ? "" : title) + ": " + (message == null ? "" : message));
            out.flush();
        }
        // The callback runs after the text has been written, so the caller's follow-up happens
        // only once the message is visible.
        if (callback != null) {
            callback.onClose();
        }
    }
}
