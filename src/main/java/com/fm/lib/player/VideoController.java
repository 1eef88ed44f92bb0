/*
 * Process-wide holder of the current video mode and the frame that shows video, created on the
 * first getInstance call. A mode change is stored first and then pushed to the frame if one is
 * attached.
 */
package com.fm.lib.player;

import com.fm.libcore4all.core.ThreadType;

import io.reactivex.annotations.Nullable;

public class VideoController {
    public enum VideoMode {
        BACK_VIDEO,
        ANNOUNCE_OR_MAIN_SCHEDULE_VIDEO
    }

    // singleton
    private VideoController(){}
    private static VideoController instance;
    public static VideoController getInstance() {
        if (instance == null) {
            instance = new VideoController();
        }
        return instance;
    }

    private volatile VideoFrame videoFrame = null;
    public void setVideoFrame(@Nullable VideoFrame videoFrame) {
        this.videoFrame = videoFrame;
    }
    public VideoFrame getVideoFrame() {
        return this.videoFrame;
    }

    private volatile VideoMode mode = VideoMode.BACK_VIDEO;
    public VideoMode getMode() {
        return this.mode;
    }
    /**
     * The mode is saved even with no frame set; a frame attached later is not told and must read
     * getMode itself.
     */
    public void changeMode(VideoMode newMode) throws Throwable {
        ThreadType.checkNoVisualThread();
        this.mode = newMode;
        if (this.videoFrame != null) {
            this.videoFrame.changeMode(newMode);
        }
    }
}
