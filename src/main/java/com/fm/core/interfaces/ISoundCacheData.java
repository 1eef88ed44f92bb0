/*
 * Reads all sound option sets or one by id, and writes one; both write methods return null on
 * failure, so callers must check the result before using it.
 */
package com.fm.core.interfaces;

import com.fm.core.SoundOptions;

import java.util.List;

/**
 * Storage of the sound options (equalizer/volume presets).
 */
public interface ISoundCacheData {

    List<SoundOptions> getAllSoundOptions();

    SoundOptions getSoundOptionsById(Long id);

    /**
     * @return the stored options, or null when the write failed
     */
    SoundOptions insertSoundOptions(SoundOptions soundOptionsToIns);

    /**
     * @return the stored options, or null when the write failed
     */
    SoundOptions updateSoundOptions(SoundOptions soundOptionsToUpd);
}
