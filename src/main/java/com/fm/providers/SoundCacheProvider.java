/*
 * A process-wide singleton that holds the current sound options in a Model guarded by that model's
 * own monitor, backed by a storage object and pushed to the players through an applier. init must
 * run first: it wires in the logger, storage and applier, loads or creates the stored row, marks
 * the provider inited and triggers an apply. applyNewSoundOptions then replaces the in-memory
 * options, optionally writing them to storage first, and triggers another apply, while readers get
 * copies. The applied flag is set only from outside, so isInitedAndApplied turns true only after
 * both steps.
 */
package com.fm.providers;

import com.fm.core.SoundOptions;
import com.fm.core.interfaces.ISoundApplier;
import com.fm.core.interfaces.ISoundCacheData;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import io.reactivex.Scheduler;

/**
 * Keeps the current sound options (volumes) in memory over their storage (ISoundCacheData) and
 * hands new ones to the players (ISoundApplier). The storage holds one row of options: the first
 * stored row is the current one, and a default row is stored when there is none.
 */
public class SoundCacheProvider {

    private static final String TAG = SoundCacheProvider.class.getName();

    /**
     * Created eagerly when the class loads; the constructor is protected, so all callers share
     * this one instance.
     */
    private static final SoundCacheProvider instance = new SoundCacheProvider();

    public static SoundCacheProvider getInstance() {
        return instance;
    }

    private final Model<SoundOptions> currSoundOptionsModel = new Model<>(null);
    private final AtomicBoolean inited = new AtomicBoolean(false);
    private final AtomicBoolean applied = new AtomicBoolean(false);

    /**
     * Volatile because these are written in init and read by other threads outside the model lock.
     */
    private volatile IAppLogger appLogger;
    private volatile ISoundCacheData soundCacheData;
    private volatile ISoundApplier soundApplier;

    protected SoundCacheProvider() {
    }

    /**
     * Loads the current options (storing the default ones when there are none) and applies them
     * to the players. Applied stays false until setApplied(true).
     */
    public void init(IAppLogger appLogger, ISoundCacheData soundCacheData, ISoundApplier soundApplier, Scheduler uiScheduler) throws Throwable {
        this.appLogger = appLogger;
        this.soundCacheData = Objects.requireNonNull(soundCacheData);
        this.soundApplier = Objects.requireNonNull(soundApplier);
        // Cleared here, so running init again drops an earlier true until setApplied(true) is
        // called once more.
        applied.set(false);

        synchronized (currSoundOptionsModel) {
            SoundOptions current = null;
            List<SoundOptions> all = soundCacheData.getAllSoundOptions();
            if (all != null && !all.isEmpty()) {
                // Only the first stored row is used, and any further rows are ignored.
                current = all.get(0);
            }
            if (current == null) {
                SoundOptions defaults = SoundOptions.createDefaultInstance();
                // The copy returned by storage is kept, because its id is what lets
                // applyNewSoundOptions update the row instead of inserting a new one.
                current = soundCacheData.insertSoundOptions(defaults);
                if (current == null) {
                    appLogger.logError(TAG, "init: default sound options were not stored", null);
                    // Falling back to the unsaved defaults keeps the provider usable in memory
                    // even though storage did not accept them.
                    current = defaults;
                }
            }
            currSoundOptionsModel.setObject(current);
        }
        // inited is set only after the model holds options, so applyNewSoundOptions, which checks
        // inited, never works on an empty model.
        inited.set(true);
        // Called outside the synchronized block, so the lock is not held while the players are
        // updated.
        soundApplier.applyNewSoundOptionsToAllPlayers();
    }

    public boolean isInitedAndApplied() {
        return inited.get() && applied.get();
    }

    public void setApplied(boolean applied) {
        this.applied.set(applied);
    }

    /**
     * A copy of the current options; the default ones before init or when copying fails.
     */
    public SoundOptions getCurrSoundOptionsAsSafe() {
        SoundOptions result = null;
        try {
            SoundOptions current;
            synchronized (currSoundOptionsModel) {
                // Only the read is locked; the copy is made outside the lock, so a slow clone does
                // not block writers.
                current = currSoundOptionsModel.getObject();
            }
            if (current != null) {
                // Handing out a copy means a caller may change the result without affecting the
                // stored or applied options.
                result = SoundOptions.cloneAsSafe(appLogger, current);
            }
        } catch (Throwable ex) {
            if (appLogger != null) {
                appLogger.logError(TAG, "", ex);
            }
        }
        if (result == null) {
            result = SoundOptions.createDefaultInstance();
        }
        return result;
    }

    /**
     * Makes soundOptions the current options and applies them to the players. With needToSave
     * they replace the stored row first (or become it when none is stored); a failed write throws
     * and changes nothing.
     */
    public void applyNewSoundOptions(SoundOptions soundOptions, boolean needToSave) throws Throwable {
        Objects.requireNonNull(soundOptions);
        if (!inited.get()) {
            throw new IllegalStateException("SoundCacheProvider is not initialized");
        }
        synchronized (currSoundOptionsModel) {
            // Example: with needToSave false, newCurrent stays the caller's object and storage is
            // never touched.
            SoundOptions newCurrent = soundOptions;
            if (needToSave) {
                SoundOptions stored = currSoundOptionsModel.getObject();
                // Reusing the stored id makes the write an update of the single row instead of a
                // second row; note that setId changes the caller's object.
                if (stored != null && stored.getId() != null) {
                    soundOptions.setId(stored.getId());
                    newCurrent = soundCacheData.updateSoundOptions(soundOptions);
                } else {
                    newCurrent = soundCacheData.insertSoundOptions(soundOptions);
                }
                if (newCurrent == null) {
                    throw new Exception("Sound options were not saved");
                }
            }
            // When saving, the model keeps the object returned by storage; otherwise it keeps the
            // caller's own instance.
            currSoundOptionsModel.setObject(newCurrent);
        }
        soundApplier.applyNewSoundOptionsToAllPlayers();
    }
}
