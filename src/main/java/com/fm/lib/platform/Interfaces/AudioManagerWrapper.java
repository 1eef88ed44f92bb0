/*
 * Exposes one platform query: whether music audio is currently active.
 */
package com.fm.lib.platform.Interfaces;

public interface AudioManagerWrapper {
    boolean isMusicActive();
}
