// STAND-IN: this class stands in for the platform's audio/video output device (a real player such as
// VLC or JavaFX media). It makes no sound and shows no picture: it "plays" a prepared item by the
// clock, so the library's player code (CustomPlayer, PlayerProvider) can run on a machine with no
// player, and it prints what it plays to standard output.
package com.fm.stubs.player;

import com.fm.core.MediaSegment;
import com.fm.core.PrepareParams;
import com.fm.core.ViewContainer;
import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.libcore4all.core.interfaces.RunnableWithParam;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A player that plays by the clock. prepareWithParams loads an item: its length is the sum of the
 * media segment durations, or else the current track's duration; a local file (or local segment
 * file) that does not exist, an empty url or an unknown length fail the load through onError. While
 * playing, the position advances in real time; pause, seek, stop and release act on that clock; at
 * the end the player reports STATE_PLAYING_FINISHED and onCompleted. Volume is modelled as a factor
 * 0..1 that fades in (PrepareParams fadeInDelay/fadeInDuration), fades out (fadeOut) and is 0 when
 * the item is muted. All listener callbacks come from the player's own thread or the caller's
 * thread, never from the visual thread (the player is never called from there).
 */
public class ClockPlayer implements PlayerInterfaces.Player {

    private static final long TICK_MS = 200;

    private final int contentType;
    private final String name;
    private final ScheduledExecutorService clock;

    private volatile PlayerInterfaces.PlayerListener listener;
    private volatile boolean autoPlay = false;

    private PlayerInterfaces.PlayerStatePI state = PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;
    private PrepareParams params;
    private List<MediaSegment> segments = new ArrayList<>();
    private String title = "";
    private long durationMs = 0;
    /** Position at the last anchor (start of playing, pause, seek). */
    private long basePositionMs = 0;
    /** System.nanoTime() when playing (re)started; meaningful only while PLAYING. */
    private long anchorNanos = 0;
    private int lastSegmentIndex = -1;

    private boolean mute = false;
    /** Fade-in: volume 0 until fadeInStartNanos, then up to 1 over fadeInDurationMs. */
    private long fadeInStartNanos = 0;
    private long fadeInDurationMs = 0;
    /** Fade-out: from fadeOutStartNanos down to 0 over fadeOutDurationMs; -1 = no fade-out. */
    private long fadeOutStartNanos = -1;
    private long fadeOutDurationMs = 0;
    private int soundVolume = 100;
    private ViewContainer.ViewGroup layout;

    /**
     * @param contentType 0 audio, 1 video
     */
    public ClockPlayer(int contentType) {
        this.contentType = contentType;
        this.name = contentType == 1 ? "video" : "audio";
        this.clock = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "fm-stub-player-" + name);
            t.setDaemon(true);
            return t;
        });
        clock.scheduleAtFixedRate(this::tick, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void setListener(PlayerInterfaces.PlayerListener listener) {
        this.listener = listener;
    }

    @Override
    public void play() {
        synchronized (this) {
            if (state == PlayerInterfaces.PlayerStatePI.STATE_UNLOADED
                    || state == PlayerInterfaces.PlayerStatePI.STATE_PREPARING) {
                throw new IllegalStateException("ClockPlayer(" + name + ").play: nothing loaded");
            }
            if (state == PlayerInterfaces.PlayerStatePI.STATE_PLAYING
                    || state == PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED) {
                return;
            }
            startClock();
            print("PLAY  " + title + " at " + fmt(basePositionMs) + " / " + fmt(durationMs));
        }
        fireStateChanged();
    }

    @Override
    public void pause() {
        synchronized (this) {
            if (state != PlayerInterfaces.PlayerStatePI.STATE_PLAYING) {
                return;
            }
            basePositionMs = currentPosition();
            state = PlayerInterfaces.PlayerStatePI.STATE_PAUSED;
            print("PAUSE " + title + " at " + fmt(basePositionMs));
        }
        fireStateChanged();
    }

    @Override
    public void seek(long position) {
        synchronized (this) {
            if (state == PlayerInterfaces.PlayerStatePI.STATE_UNLOADED
                    || state == PlayerInterfaces.PlayerStatePI.STATE_PREPARING) {
                return;
            }
            long target = Math.max(0L, Math.min(position, durationMs));
            basePositionMs = target;
            anchorNanos = System.nanoTime();
            if (state == PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED && target < durationMs) {
                state = PlayerInterfaces.PlayerStatePI.STATE_PAUSED;
            }
            print("SEEK  " + title + " to " + fmt(target));
        }
        fireStateChanged();
    }

    @Override
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    @Override
    public void prepareWithParams(PrepareParams prepareParams, RunnableWithParam<Boolean> runAfterDone) {
        synchronized (this) {
            state = PlayerInterfaces.PlayerStatePI.STATE_PREPARING;
        }
        Throwable failure = null;
        boolean nowPlaying = false;
        try {
            List<MediaSegment> newSegments = new ArrayList<>();
            long length = 0;
            if (isReleased()) {
                throw new IllegalStateException("ClockPlayer(" + name + ") is released");
            }
            if (prepareParams == null) {
                throw new IllegalArgumentException("no prepare params");
            }
            if (prepareParams.mediaSegments != null && !prepareParams.mediaSegments.isEmpty()) {
                // segments of a network playlist resolve against its url, as an HLS player does
                boolean networkPlaylist = prepareParams.url != null && prepareParams.url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+://.*");
                for (MediaSegment segment : prepareParams.mediaSegments) {
                    if (!networkPlaylist) {
                        checkLocalFileExists(segment.url);
                    }
                    newSegments.add(segment);
                    length += Math.max(0L, segment.durationMsec);
                }
            } else {
                if (prepareParams.url == null || prepareParams.url.trim().isEmpty()) {
                    throw new FileNotFoundException("no file to play (empty url): "
                            + PrepareParams.getTrackDescriptionToDebug(prepareParams));
                }
                checkLocalFileExists(prepareParams.url);
                if (prepareParams.currentTrack != null && prepareParams.currentTrack.getPlayerTrack() != null) {
                    length = prepareParams.currentTrack.getPlayerTrack().getDurationSec() * 1000L;
                }
            }
            if (length <= 0) {
                throw new IllegalStateException("unknown length of the item: "
                        + PrepareParams.getTrackDescriptionToDebug(prepareParams));
            }
            synchronized (this) {
                params = prepareParams;
                segments = newSegments;
                durationMs = length;
                title = "'" + PrepareParams.getCurrTrackNameFtArtistForDebug(prepareParams) + "'";
                basePositionMs = Math.max(0L, Math.min(prepareParams.positionMsec, length));
                lastSegmentIndex = segmentIndexAt(basePositionMs);
                mute = prepareParams.mute;
                soundVolume = StandInSound.volumeFor(prepareParams.soundVolTrackType);
                long now = System.nanoTime();
                fadeInStartNanos = now + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, prepareParams.fadeInDelay));
                fadeInDurationMs = Math.max(0L, prepareParams.fadeInDuration);
                fadeOutStartNanos = -1;
                state = PlayerInterfaces.PlayerStatePI.STATE_READY;
                print("LOAD  " + title + " (" + fmt(length) + ", "
                        + (newSegments.isEmpty() ? prepareParams.url : newSegments.size() + " segments")
                        + ", from " + fmt(basePositionMs)
                        + (fadeInDurationMs > 0 ? ", fade-in " + prepareParams.fadeInDelay + "+" + fadeInDurationMs + " ms" : "")
                        + (mute ? ", muted" : ", volume " + soundVolume + "%") + ")");
                if (autoPlay) {
                    startClock();
                    nowPlaying = true;
                    print("PLAY  " + title + " at " + fmt(basePositionMs) + " / " + fmt(durationMs));
                }
            }
        } catch (Throwable t) {
            failure = t;
            synchronized (this) {
                state = PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;
                params = null;
                segments = new ArrayList<>();
                durationMs = 0;
                basePositionMs = 0;
            }
            print("ERROR loading: " + t.getMessage());
        }

        PlayerInterfaces.PlayerListener l = listener;
        if (failure != null) {
            if (l != null) {
                l.onError(prepareParams, failure, true);
                l.onLoaded(false);
            }
            if (runAfterDone != null) {
                runAfterDone.run(false);
            }
            return;
        }
        if (l != null) {
            l.onLoaded(true);
        }
        if (runAfterDone != null) {
            runAfterDone.run(true);
        }
        if (nowPlaying) {
            fireStateChanged();
        }
    }

    @Override
    public void release() {
        synchronized (this) {
            if (state != PlayerInterfaces.PlayerStatePI.STATE_UNLOADED) {
                print("STOP  " + title + " at " + fmt(currentPosition()) + " (released)");
            }
            state = PlayerInterfaces.PlayerStatePI.STATE_UNLOADED;
            params = null;
            segments = new ArrayList<>();
            durationMs = 0;
            basePositionMs = 0;
            fadeOutStartNanos = -1;
        }
        clock.shutdownNow();
    }

    /**
     * @return true once release() was called; the player does not load anything after that
     */
    public boolean isReleased() {
        return clock.isShutdown();
    }

    @Override
    public int getContentType() {
        return contentType;
    }

    @Override
    public synchronized PlayerInterfaces.PlayerStatePI getPlayerState() {
        return state;
    }

    @Override
    public synchronized boolean isReady() {
        return state == PlayerInterfaces.PlayerStatePI.STATE_READY
                || state == PlayerInterfaces.PlayerStatePI.STATE_PLAYING
                || state == PlayerInterfaces.PlayerStatePI.STATE_PAUSED
                || state == PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED;
    }

    @Override
    public synchronized boolean isPlaying() {
        return state == PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
    }

    @Override
    public synchronized long getPositionMsec() {
        if (state == PlayerInterfaces.PlayerStatePI.STATE_UNLOADED) {
            return 0;
        }
        return currentPosition();
    }

    @Override
    public synchronized long getDurationMsec() {
        return state == PlayerInterfaces.PlayerStatePI.STATE_UNLOADED ? 0 : durationMs;
    }

    @Override
    public boolean isCrossFadeSupported() {
        // one item at a time
        return false;
    }

    @Override
    public void fadeOut(long delayMs, long durationMs) throws Throwable {
        synchronized (this) {
            if (state == PlayerInterfaces.PlayerStatePI.STATE_UNLOADED) {
                return;
            }
            fadeOutStartNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, delayMs));
            fadeOutDurationMs = Math.max(0L, durationMs);
            print("FADE-OUT " + title + " after " + delayMs + " ms over " + durationMs + " ms");
        }
    }

    @Override
    public synchronized void setLayout(ViewContainer.ViewGroup rootLayout) {
        if (contentType == 1) {
            // The stub only keeps the layout of a video player and never draws anything into it,
            // whereas a real video output shows its picture in the layout it is given.
            this.layout = rootLayout;
        }
    }

    @Override
    public synchronized MediaSegment getCurrentSegment() throws Throwable {
        if (state == PlayerInterfaces.PlayerStatePI.STATE_UNLOADED || segments.isEmpty()) {
            return null;
        }
        int index = segmentIndexAt(currentPosition());
        return index >= 0 ? segments.get(index) : null;
    }

    @Override
    public void applyNewSoundOptionsToAllActivePlayers() throws Throwable {
        synchronized (this) {
            if (params == null) {
                return;
            }
            soundVolume = StandInSound.volumeFor(params.soundVolTrackType);
            print("VOLUME " + title + " " + soundVolume + "%");
        }
    }

    @Override
    public synchronized void setNullForInnerParams() throws Throwable {
        params = null;
        segments = new ArrayList<>();
    }

    @Override
    public void sendFlagToReCreateSepProcPlayerAsSafe(boolean isSuccessSwitchingPlayers) {
        // plays in this process: nothing to recreate
    }

    @Override
    public boolean isPlayerAliveForSP() throws Throwable {
        return true;
    }

    /**
     * @return the current volume factor 0..1 (fades and mute applied) times the sound-options
     * volume of the item, in percent
     */
    public synchronized int getEffectiveVolumePercent() {
        if (mute || state != PlayerInterfaces.PlayerStatePI.STATE_PLAYING) {
            return 0;
        }
        long now = System.nanoTime();
        double factor = 1.0;
        if (now < fadeInStartNanos) {
            factor = 0.0;
        } else if (fadeInDurationMs > 0) {
            double done = (now - fadeInStartNanos) / (double) TimeUnit.MILLISECONDS.toNanos(fadeInDurationMs);
            factor = Math.min(1.0, done);
        }
        if (fadeOutStartNanos >= 0 && now >= fadeOutStartNanos) {
            double left = fadeOutDurationMs <= 0 ? 0.0
                    : 1.0 - (now - fadeOutStartNanos) / (double) TimeUnit.MILLISECONDS.toNanos(fadeOutDurationMs);
            factor = Math.min(factor, Math.max(0.0, left));
        }
        return (int) Math.round(factor * soundVolume);
    }

    // ------------------------------------------------------------------------------------------

    /** Caller holds the lock. */
    private void startClock() {
        anchorNanos = System.nanoTime();
        state = PlayerInterfaces.PlayerStatePI.STATE_PLAYING;
    }

    /** Caller holds the lock. */
    private long currentPosition() {
        if (state == PlayerInterfaces.PlayerStatePI.STATE_PLAYING) {
            long elapsed = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - anchorNanos);
            return Math.min(durationMs, basePositionMs + elapsed);
        }
        return basePositionMs;
    }

    /** Caller holds the lock. */
    private int segmentIndexAt(long positionMs) {
        long start = 0;
        for (int i = 0; i < segments.size(); i++) {
            long length = Math.max(0L, segments.get(i).durationMsec);
            if (positionMs < start + length) {
                return i;
            }
            start += length;
        }
        return segments.isEmpty() ? -1 : segments.size() - 1;
    }

    /** Runs on the player's clock thread: reports the end of the item and segment changes. */
    private void tick() {
        try {
            boolean completed = false;
            MediaSegment changedSegment = null;
            long position;
            synchronized (this) {
                if (state != PlayerInterfaces.PlayerStatePI.STATE_PLAYING) {
                    return;
                }
                position = currentPosition();
                if (position >= durationMs) {
                    basePositionMs = durationMs;
                    state = PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED;
                    completed = true;
                    print("END   " + title + " (" + fmt(durationMs) + ")");
                } else if (!segments.isEmpty()) {
                    int index = segmentIndexAt(position);
                    if (index != lastSegmentIndex) {
                        lastSegmentIndex = index;
                        changedSegment = segments.get(index);
                    }
                }
            }
            PlayerInterfaces.PlayerListener l = listener;
            if (l == null) {
                return;
            }
            if (completed) {
                l.onPlayerChangeState(PlayerInterfaces.PlayerStatePI.STATE_PLAYING_FINISHED, position, null);
                l.onCompleted();
            } else if (changedSegment != null) {
                l.onPlayerChangeState(PlayerInterfaces.PlayerStatePI.STATE_PLAYING, position, changedSegment);
            }
        } catch (Throwable t) {
            print("listener failed: " + t);
        }
    }

    private void fireStateChanged() {
        PlayerInterfaces.PlayerListener l = listener;
        if (l == null) {
            return;
        }
        PlayerInterfaces.PlayerStatePI s;
        long position;
        MediaSegment segment;
        synchronized (this) {
            s = state;
            position = currentPosition();
            int index = segments.isEmpty() ? -1 : segmentIndexAt(position);
            segment = index >= 0 ? segments.get(index) : null;
        }
        try {
            l.onPlayerChangeState(s, position, segment);
        } catch (Throwable t) {
            PrepareParams p;
            synchronized (this) {
                p = params;
            }
            l.onError(p, t, false);
        }
    }

    /**
     * A url that names a local file (a path or a file: URL) must exist; network urls (http, https,
     * rtp...) are not checked.
     */
    static void checkLocalFileExists(String url) throws FileNotFoundException {
        if (url == null || url.trim().isEmpty()) {
            throw new FileNotFoundException("empty url");
        }
        File file = null;
        if (url.startsWith("file:")) {
            try {
                file = new File(URI.create(url));
            } catch (IllegalArgumentException ex) {
                file = new File(url.substring("file:".length()));
            }
        } else if (!url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+://.*")) {
            file = new File(url);
        }
        if (file != null && !file.isFile()) {
            throw new FileNotFoundException("file not found: " + file.getAbsolutePath());
        }
    }

    private void print(String line) {
        System.out.println("[player " + name + "] " + line);
    }

    static String fmt(long ms) {
        long s = ms / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
