/*
 * Receives mode changes from VideoController.changeMode while attached to the controller.
 */
package com.fm.lib.player;

public interface VideoFrame {
    public void changeMode(VideoController.VideoMode newMode) throws Throwable;
}
