/*
 * Lazily creates and caches one audio, one video and one empty player, picking among them by a
 * numeric content type and building real players through the platform player factory. A player
 * stays cached until a release method calls release() on it and clears the field, after which the
 * next prepare builds a fresh one. Creation and release take no lock; the note on preparePlayer
 * asks callers to use a single thread or a synchronized block.
 */
package com.fm.lib.player;

import com.fm.core.interfaces.PlayerInterfaces;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import io.reactivex.annotations.NonNull;


public class PlayerProvider {
    private static final String TAG = PlayerProvider.class.getName();

    private volatile PlayerInterfaces.Player audioPlayer;
    private volatile PlayerInterfaces.Player videoPlayer;
    private volatile PlayerInterfaces.Player emptyPlayer;

    public void releasePlayers() throws Throwable {
        ThreadType.checkNoVisualThread();
        releaseAudioPlayer();
        releaseVideoPlayer();
        if (emptyPlayer != null) {
            emptyPlayer.release();
        }
        emptyPlayer = null;
    }

    private PlayerProvider() {
        audioPlayer = null;
        videoPlayer = null;
        emptyPlayer = null;
    }

    private volatile static PlayerProvider instance = null;

    public static PlayerProvider getInstance() {
        if (instance == null) {
            instance = new PlayerProvider();
        }
        return instance;
    }

    // only from single thread or synchronized block !!!!!!!!!!!!!!!!!!
    public PlayerInterfaces.Player preparePlayer(@NonNull int thisContentType) throws Throwable {
        ThreadType.checkNoVisualThread();

        PlayerInterfaces.Player result = null;
        // Content types map as: -1 to the shared EmptyPlayer, 0 and 2 to the audio player, 1 to
        // the video player; for example 2 returns the same cached object as 0. Any other value
        // throws.
        switch (thisContentType) {
            case -1:
                if (emptyPlayer == null) {
                    emptyPlayer = new EmptyPlayer();
                }
                result = emptyPlayer;
                break;
            case 0:
                result = prepareAudioPlayer();
                break;
            case 1:
                result = prepareVideoPlayer();
                break;
            case 2:
                result = prepareAudioPlayer();
                break;
            default:
                throw new RuntimeException("preparePlayer: unsupported content type");
        }
        return result;
    }

    protected IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }


    public PlayerInterfaces.Player prepareAudioPlayer() throws Throwable {
        if (audioPlayer == null) {
            audioPlayer = Provider.getPlatformWrapper().getPlayerFactory().createAudioPlayer();
            // Autoplay is set only on creation, so a cached audio player keeps whatever setting
            // later callers give it.
            audioPlayer.setAutoPlay(true);
        }
        return audioPlayer;
    }

    public void releaseAudioPlayer() throws Throwable {
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }


    public PlayerInterfaces.Player prepareVideoPlayer() throws Throwable {
        if (videoPlayer == null) {
            videoPlayer = Provider.getPlatformWrapper().getPlayerFactory().createVideoPlayer();
        }
        return videoPlayer;
    }
    public void releaseVideoPlayer() throws Throwable {
        if (videoPlayer != null) {
            videoPlayer.release();
            videoPlayer = null;
        }
    }

    /**
     * Unlike releaseVideoPlayer, this only pauses the player before dropping the reference, so
     * release() is not called here.
     */
    public void pauseVideoPlayerAndSetAsNull() throws Throwable {
        if (videoPlayer != null) {
            videoPlayer.pause();
            videoPlayer = null;
        }
    }

}
