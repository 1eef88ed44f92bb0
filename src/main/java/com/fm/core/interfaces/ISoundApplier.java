/*
 * A single call pushes the current sound options to every active player.
 */
package com.fm.core.interfaces;

/**
 * Applies the current sound options to every player that is active.
 */
public interface ISoundApplier {

    void applyNewSoundOptionsToAllPlayers();
}
