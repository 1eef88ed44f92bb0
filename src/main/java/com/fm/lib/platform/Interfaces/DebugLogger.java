/*
 * Platform logging sink for warnings and errors under a tag, each with an optional throwable.
 */
package com.fm.lib.platform.Interfaces;

public interface DebugLogger {

    public void w(String tag, String message);

    public void w(String tag, String message, Throwable t);

    public void e(String tag, String message);

    public void e(String tag, String message, Throwable t);
}
