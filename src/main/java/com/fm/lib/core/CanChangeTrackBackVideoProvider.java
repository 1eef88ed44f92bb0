/*
 * Decides whether the next track from the total main queue may start in the background video
 * player now, returning a CanChangeTrackResult. isEnableToPlay applies its checks in order: a veto
 * from the custom player's state, a missing next track, an empty back video player, outdated
 * current content, and then a rule picked by the queue the next track comes from. The queue rules
 * mostly compare the presenter's remaining time on the current track with a threshold. The
 * outdated flag lives in the shared BackScheduleDirector, which this class both updates and
 * resets.
 */
package com.fm.lib.core;

import com.fm.core.PlayerTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.EnablePlayBackVideoEnum;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.core.interfaces.ICustomPlayerQh;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.player.VideoPlayerPresenter;
import com.fm.lib.start.QhModuleInitializer;
import com.fm.libcore4all.core.ThreadType;

import java.util.Objects;

public class CanChangeTrackBackVideoProvider {

    private static final String TAG = CanChangeTrackBackVideoProvider.class.getName();

    /**
     * Used only for the veto at the start of isEnableToPlay; the advert silence rule reads the
     * app-wide player through getCustomPlayer instead.
     */
    private ICustomPlayerQh customPlayer;
    private VideoPlayerPresenter videoPlayerPresenter;
    private TotalMainQTrack currTrackInBackVideoPlayer;
    private TotalMainQTrack nextTrack;
    private TotalMainQTrack currPlayerTrackInCustomPlayer;

    public CanChangeTrackBackVideoProvider(ICustomPlayerQh customPlayer, VideoPlayerPresenter videoPlayerPresenter,
                                           TotalMainQTrack nextTrack, TotalMainQTrack currPlayerTrackInCustomPlayer,
                                           TotalMainQTrack currTrackInBackVideoPlayer) {
        this.customPlayer = customPlayer;
        this.videoPlayerPresenter = videoPlayerPresenter;
        this.nextTrack = nextTrack;
        this.currPlayerTrackInCustomPlayer = currPlayerTrackInCustomPlayer;
        this.currTrackInBackVideoPlayer = currTrackInBackVideoPlayer;
    }

    public CanChangeTrackResult isEnableToPlay() throws Throwable {
        ThreadType.checkNoVisualThread();

        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();
        // DISABLE_ALL_BY_CUSTOM_PLAYER_TOLD returns the fresh result unchanged before anything
        // else is checked; any other value is kept and later passed to the silence-queue rule.
        EnablePlayBackVideoEnum enablePlayBackVideoEnum = customPlayer.determineEnablePlayBackVideoByCustomPlayerState();
        if (enablePlayBackVideoEnum==EnablePlayBackVideoEnum.DISABLE_ALL_BY_CUSTOM_PLAYER_TOLD) {
            return canChangeTrackResult;
        }
        if (nextTrack==null) {
            return canChangeTrackResult;
        }

        // With nothing in the back video player, the next track may start at once and is flagged
        // for auto play; this is the only path that sets needToAutoPlay.
        if (currTrackInBackVideoPlayer==null) {
            canChangeTrackResult.setEnableToPlay(true);
            canChangeTrackResult.setNeedToAutoPlay(true);
        } else {
            Objects.requireNonNull(currTrackInBackVideoPlayer);
            Objects.requireNonNull(nextTrack);

            // Silence tracks do not refresh the outdated state, so the director keeps whatever it
            // last computed for a real track.
            if (currTrackInBackVideoPlayer.getPlayerTrack()!=null
                    && currTrackInBackVideoPlayer.getPlayerTrack().getContentType()!= ContentType.SILENCE) {
                updateIsCurrentContentOutdated(currTrackInBackVideoPlayer.getPlayerTrack());
            }
            // The config switch is checked first, so when outdated content may not break in, the
            // director's flag is not even read. When both hold, the next track's queue is ignored
            // and the flag is cleared right after it allows the switch.
            if (canOutdatedContentBreak() && getIsCurrentContentOutdated()){
                canChangeTrackResult.setEnableToPlay(true);
                getBackScheduleDirector().setIsCurrentContentOutdated(false);
            } else if (nextTrack.getQueueId()== PrivacyQueueEnum.ONE_RECOVER_QUEUE_BACK_VIDEO) {
                canChangeTrackResult = isEnableToPlayForOneRecoverQueueBackVideo(currTrackInBackVideoPlayer);
            } else if (nextTrack.getQueueId()== PrivacyQueueEnum.ADVERT_BACK_VIDEO_WO_SOUND_QUEUE) {
                canChangeTrackResult = isEnableToPlayForAdverQueueBackVideoWOSound(currTrackInBackVideoPlayer);
            } else if (nextTrack.getQueueId()== PrivacyQueueEnum.BACK_VIDEO_QUEUE) {
                canChangeTrackResult = isEnableToPlayForBackVideo(currTrackInBackVideoPlayer);
            } else if (nextTrack.getQueueId()== PrivacyQueueEnum.SILENCE_QUEUE) {
                canChangeTrackResult = isEnableToPlaySilenceForBackVideo(currTrackInBackVideoPlayer, enablePlayBackVideoEnum);
            }

        }
        return canChangeTrackResult;
    }

    protected void updateIsCurrentContentOutdated(PlayerTrack currPlayerTrack) {
        getBackScheduleDirector().updateIsCurrentContentOutdated(currPlayerTrack);
    }

    public VideoPlayerPresenter getVideoPlayerPresenter() {
        return videoPlayerPresenter;
    }

    /**
     * Example: with 1400 ms left on the current track this rule fails (above 1200), while the back
     * video rules below, with their 1500 ms limit, would pass.
     */
    protected CanChangeTrackResult isEnableToPlaySilenceForBackVideo(TotalMainQTrack currTrackInBackVideoPlayerLoc,
                                                                     EnablePlayBackVideoEnum enablePlayBackVideoEnum) throws Throwable {
        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();
        long diffBeforeEndMs = getVideoPlayerPresenter().getTimeBeforeTrackEnding();
        if (diffBeforeEndMs <= 1200) {
            canChangeTrackResult.setEnableToPlay(true);
        }
        return canChangeTrackResult;
    }

    /**
     * A current silence track may be cut off at once; any other current track must be within 1500
     * ms of its end.
     */
    protected CanChangeTrackResult isEnableToPlayForBackVideo(TotalMainQTrack currTrackInBackVideoPlayerLoc) throws Throwable {
        ThreadType.checkNoVisualThread();
        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();
        if (currTrackInBackVideoPlayerLoc.getQueueId()==PrivacyQueueEnum.SILENCE_QUEUE) {
            canChangeTrackResult.setEnableToPlay(true);
        } else {
            long diffBeforeEndMs = getVideoPlayerPresenter().getTimeBeforeTrackEnding();
            if (diffBeforeEndMs <= 1500) {
                canChangeTrackResult.setEnableToPlay(true);
            }
        }
        return canChangeTrackResult;
    }

    /**
     * Applies the same rule as isEnableToPlayForBackVideo.
     */
    protected CanChangeTrackResult isEnableToPlayForOneRecoverQueueBackVideo(TotalMainQTrack currTrackInBackVideoPlayerLoc)
            throws Throwable {
        ThreadType.checkNoVisualThread();

        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();
        if (currTrackInBackVideoPlayerLoc.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE) {
            canChangeTrackResult.setEnableToPlay(true);
        } else {
            long diffBeforeEndMs = getVideoPlayerPresenter().getTimeBeforeTrackEnding();
            if (diffBeforeEndMs <= 1500) {
                canChangeTrackResult.setEnableToPlay(true);
            }
        }
        return canChangeTrackResult;
    }

    /**
     * The timing rule is the same as for back video, but it only runs when isEnableToPlayIfSilence
     * allows the advert at all.
     */
    protected CanChangeTrackResult isEnableToPlayForAdverQueueBackVideoWOSound(TotalMainQTrack currTrackInBackVideoPlayerLoc)
            throws Throwable {
        ThreadType.checkNoVisualThread();

        CanChangeTrackResult canChangeTrackResult = new CanChangeTrackResult();
        boolean enableToPlayIfSilence = isEnableToPlayIfSilence();
        if (enableToPlayIfSilence) {
            if (currTrackInBackVideoPlayerLoc.getQueueId()==PrivacyQueueEnum.SILENCE_QUEUE) {
                canChangeTrackResult.setEnableToPlay(true);
            } else {
                long diffBeforeEndMs = getVideoPlayerPresenter().getTimeBeforeTrackEnding();
                if (diffBeforeEndMs <= 1500) {
                    canChangeTrackResult.setEnableToPlay(true);
                }
            }
        }
        return canChangeTrackResult;
    }

    /**
     * Reads the scheduled ad of the next track, so nextTrack and its player track must be
     * non-null. The advert is allowed when it may play in silence. Otherwise something must still
     * be sounding: either the custom player has a current track and is not in advert silence mode,
     * or the back scheduled queue holds at least one non-silence track.
     */
    protected boolean isEnableToPlayIfSilence() {
        boolean result = false;
        ScheduledAd scheduledAd = nextTrack.getPlayerTrack().scheduledAd;
        boolean enablePlayInSilence = !scheduledAd.isNotPlayingInSilence();
        if (enablePlayInSilence == true) {
            result = true;
        } else { //ИЛИ сейчас играет трек в кастомплеере ИЛИ НЕ играет и в очереди что-то может быть
            TotalMainQTrack customPlayerCurrTrack = getCustomPlayer().getCurrentTrack();
            boolean customPlayerSilenceMode = getCustomPlayer().isSilenceModeForAdverts();
            if (customPlayerCurrTrack != null && !customPlayerSilenceMode) {
                //если сейчас в плеере еще играет что-то
                result = true;
            } else {
                int size = getQueuesContainerBackVideo().getBackScheduledQueueSizeWOSilenceTracks();
                if (size > 0) {
                    result = true;
                }
            }
        }
        return result;
    }

    protected QueuesContainerBackVideo getQueuesContainerBackVideo() {
        return Provider.getAppWrapper().getQueuesWrapper().getQueuesContainerBackVideo();
    }

    /**
     * Returns the app wrapper's player, which may differ from the customPlayer passed to the
     * constructor.
     */
    protected CustomPlayer getCustomPlayer() {
        return Provider.getAppWrapper().getPlayer();
    }

    protected boolean canOutdatedContentBreak(){
        return QhModuleInitializer.getInstance().getiConfig().canOutdatedContentBreak();
    }

    protected boolean getIsCurrentContentOutdated(){
        return getBackScheduleDirector().getIsCurrentContentOutdated().get();
    }

    /**
     * Fetched through QhModuleInitializer on every call, so the update, the read and the reset all
     * go to the director the schedules updater task holds at that moment.
     */
    private BackScheduleDirector getBackScheduleDirector() {
        return QhModuleInitializer.getInstance().getAllSchedulesUpdaterTask().getBackScheduleDirector();
    }

}
