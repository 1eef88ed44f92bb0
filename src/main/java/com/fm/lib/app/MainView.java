/*
 * Declares what a main screen must provide: closing and visibility, title, status and alert
 * updates, progress and preloader display, the license key editor, the player and video player
 * panels with position updates, and refreshes of queue, playlists, announces, history and sound
 * options. The methods that declare throws Throwable may fail with any exception, which callers
 * have to catch.
 */
package com.fm.lib.app;

import com.fm.core.Alert;
import com.fm.core.MainViewPlayerInfo;
import com.fm.core.MainViewStatusInfo;
import com.fm.core.ProgressEventParam;
import com.fm.core.TotalMainQTrack;
import com.fm.lib.player.VideoPlayerPresenter;

import java.util.List;

/**
 * Interface of Mainview
 */

public interface MainView {
    void close();

    boolean isVisible();

    void updateTitle(String stationLongTitle, String shortStationTitle);

    void updateStatuses(List<MainViewStatusInfo> statuses);

    void updateAlerts(List<Alert> alerts);

    void showProgressInfo(ProgressEventParam progressEventParam);

    void hideProgressInfo();

    void showLicenseKeyEditor();

    void hideLicenseKeyEditor();

    void showLicenseKeyError(String licenseKeyError);

    void showPlayerFragment(MainViewPlayerInfo mainViewPlayerInfo);

    void hidePlayerFragment();

    /**
     * Position arrives twice, as seconds and as a percent value, so the view needs no track length
     * of its own.
     */
    void updatePlayerPosition(long playerPositionInSeconds, long playerPositionInPercent);

    void onFinishLoading();

    void showVideoPlayer();

    void hideVideoPlayer();

    void showPreloader();

    void removePreloader();

    void showFtAutoHideInfoPanelAsSafe();

    void setBlackBgOfVideo();

    @SuppressWarnings("squid:S1452")
    VideoPlayerPresenter getVideoPlayerPresenter();

    void updateSoundOptionsAtForms() throws Throwable;

    void showOrHideInformationContainer();

    void updateTotalMainQueueInFormsInBackThread() throws Throwable;

    void updatePlaylistsInBackThread() throws Throwable;

    void updateAnnouncesInBackThread() throws Throwable;

    void updateTracksHistoryInBackThread() throws Throwable;

    void updateOpacityAfterTongueClick(boolean changeOpacity) throws Throwable;

    void updateFormsWhenServicesWasChanged() throws Throwable;

    void updateNotificationsButtonWhenNewAlertsCome(boolean isAnyEnabled) throws Throwable;

    void showWarningWindowIfTracksCanNotSkip(TotalMainQTrack totalMainQTrack);
}
