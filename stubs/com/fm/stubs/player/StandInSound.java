// STAND-IN: part of the player stand-in for the platform's audio/video output device. It only
// works out which volume (in percent) a real player would set for an item; no sound is made.
package com.fm.stubs.player;

import com.fm.core.PlayerTrack;
import com.fm.core.SoundOptions;
import com.fm.providers.SoundCacheProvider;

/**
 * The volume of an item from the current sound options: the general volume times the volume of
 * the item's kind (main sound, announces, orders), in percent.
 */
final class StandInSound {

    private StandInSound() {
    }

    static int volumeFor(int soundVolTrackType) {
        SoundOptions options = SoundCacheProvider.getInstance().getCurrSoundOptionsAsSafe();
        int kind;
        if (soundVolTrackType == PlayerTrack.SOUND_VOL_TRACK_TYPE_ORDERS) {
            kind = options.getVolumeOrders();
        } else if (soundVolTrackType == PlayerTrack.SOUND_VOL_TRACK_TYPE_ANNOUNCES) {
            kind = options.getVolumeAnnounces();
        } else {
            kind = options.getVolumeMainSound();
        }
        return Math.max(0, Math.min(100, options.getVolumeGeneral() * kind / 100));
    }
}
