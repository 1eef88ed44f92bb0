/*
 * Reports, through the IVideoPlayerPresenterCC interface, the background track currently held by
 * the video player presenter. That presenter is reached from the app wrapper's main presenter and
 * its main view.
 */
package com.fm.lib.core;

import com.fm.cache.core.interfaces.IVideoPlayerPresenterCC;
import com.fm.core.TotalMainQTrack;
import com.fm.lib.app.MainViewPresenter;
import com.fm.lib.app.Provider;
import com.fm.lib.player.VideoPlayerPresenter;

public class      IVideoPlayerPresenterCCImpl
             implements IVideoPlayerPresenterCC
{

    public IVideoPlayerPresenterCCImpl()
    {
    }

    /**
     * Returns null when no video player presenter can be reached. Otherwise it returns the
     * presenter's own answer, which may also be null.
     */
    public TotalMainQTrack getCurrentBackgroundTrack()
    {
        TotalMainQTrack result = null;

        VideoPlayerPresenter videoPlayerPresenter = getVideoPlayerPresenter();
        if(videoPlayerPresenter != null){

            result = videoPlayerPresenter.getCurrentBackgroundTrack();
        }
        return result;
    }

    /**
     * Walks from the main presenter to the main view and then to the video player presenter,
     * returning null at the first link that is missing.
     */
    protected static VideoPlayerPresenter getVideoPlayerPresenter(){

        VideoPlayerPresenter videoPlayerPresenter = null;

        MainViewPresenter mainViewPresenter = Provider.getAppWrapper().getMainPresenter();
        if(mainViewPresenter != null){
            if(mainViewPresenter.getMainView() != null){
                videoPlayerPresenter = mainViewPresenter.getMainView().getVideoPlayerPresenter();
            }
        }
        return videoPlayerPresenter;
    }
}
