package com.fm.lib.player;

import com.fm.core.MediaSegment;
import com.fm.core.PlayerTrack;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ContentType;
import com.fm.lib.app.Provider;
import com.fm.lib.log.PlaybackLogger;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.asynctask.SimpleQueueProvider;

/**
 * Writes playback log records from a queue thread instead of the caller's thread; the last-written
 * fields are changed only inside queued events.
 */
public class PlaybackLogHelper {
    private static final String TAG = PlaybackLogHelper.class.getName();
    private volatile PlaybackLogger playbackLogger;

    private volatile MediaSegment currentPlayingSegmentFromCustomPlayer;

    private volatile MediaSegment lastWritedSegmentFromVideoPlayerPresenter;
    private volatile PlayerTrack lastWritedTrackFromVideoPlayerPresenter;

    private volatile SimpleQueueProvider simpleQueueProvider;

    public PlaybackLogHelper() {
        playbackLogger = Provider.getAppWrapper().getPlaybackLogger();

        currentPlayingSegmentFromCustomPlayer = null;

        lastWritedSegmentFromVideoPlayerPresenter = null;
        lastWritedTrackFromVideoPlayerPresenter = null;
        init();
    }

    private void init() {
        simpleQueueProvider = new SimpleQueueProvider() {
            @Override
            public IAppLogger getAppLogger() {
                return Provider.getAppLogger();
            }
        };
        // Started in the constructor so events added right after construction have a thread to run
        // on.
        simpleQueueProvider.startThread();
    }

    /***
     *  Если трек или сегмент trackFromVideoPlayerPresenter поменялся с момента последней записи, то пишем о нём в playback лог.
     *  Если трек включается повторно, то тоже записываем инфу в playback лог.
     */
    public void maybeAddLogRecordFromVideoPlayerPresenter(final PlayerTrack trackFromVideoPlayerPresenter, final MediaSegment segment) {
        // Records from the video presenter are always logged as background video, whatever the
        // track's own type.
        final ContentType forcedCcontentType = ContentType.VIDEO_BACKGROUND;

        Runnable event = new Runnable() {
            @Override
            public void run() {
                try {
                    // Check and field update run in the same event, so the comparison sees the
                    // previous write.
                    boolean needToWriteLog = isNeedToWriteLogForBackVideos(trackFromVideoPlayerPresenter, segment);

                    if (needToWriteLog) {
                        // Stored before addRecord, so if the write throws the segment still counts
                        // as written and is not retried.
                        lastWritedSegmentFromVideoPlayerPresenter = segment;
                        lastWritedTrackFromVideoPlayerPresenter = trackFromVideoPlayerPresenter;

                        playbackLogger.addRecord(lastWritedSegmentFromVideoPlayerPresenter.url, trackFromVideoPlayerPresenter, forcedCcontentType);
                    }
                } catch (Throwable ex) {
                    // Errors stay inside the event and are only logged.
                    getAppLogger().logError(TAG, "", ex);
                }
            }
        };
        simpleQueueProvider.addEvent(event);
    }

    /***
     *   Запись нужна, если трек есть и это не silence track (чёрная заставка в разрыве между видео), и при этом:
     *       - пришёл новый сегмент, отличный от последнего записанного;
     *       - или ещё ни один трек не был записан;
     *       - или тот же трек поставлен на повторное включение.
     */
    protected boolean isNeedToWriteLogForBackVideos(PlayerTrack trackFromVideoPlayerPresenter, MediaSegment newSegment) {
        boolean res = false;

        // A null track or a silence track never produces a record.
        if ( (trackFromVideoPlayerPresenter != null) && !AbstractPlaylistTypeStrEnum.isSilenceTrack(trackFromVideoPlayerPresenter.track)) {
            // A null segment never counts as new; it falls through to the repeat checks.
            if (newSegment!=null && !newSegment.equals(lastWritedSegmentFromVideoPlayerPresenter)){
                res = true;
            } else {
                if (lastWritedTrackFromVideoPlayerPresenter==null){
                    res = true;
                } else
                if (trackFromVideoPlayerPresenter.getTrack().getTrackIdent().equals(lastWritedTrackFromVideoPlayerPresenter.getTrack().getTrackIdent())
                    && (trackFromVideoPlayerPresenter.tryStartPlayingTimeMs!=lastWritedTrackFromVideoPlayerPresenter.tryStartPlayingTimeMs)) {
                    // поставлено повторное включение этого же трека
                    res = true;
                }
            }
        }

        return res;
    }

    /***
     *  Если текущий сегмент currSegmentFromCustomPlayer поменялся с момента последней записи, то пишем о нём в playback лог.
     */
    public void maybeAddLogRecordFromCustomPlayer(final PlayerTrack currTrackFromCustomPlayer, final MediaSegment currSegmentFromCustomPlayer) {

        Runnable event =  new Runnable() {
            @Override
            public void run() {
                try {
                    // No repeat detection on this path: the same segment arriving twice in a row
                    // is logged once.
                    if (currTrackFromCustomPlayer!=null
                            && !AbstractPlaylistTypeStrEnum.isSilenceTrack(currTrackFromCustomPlayer.track)
                            && currSegmentFromCustomPlayer!=null
                            && !currSegmentFromCustomPlayer.equals(currentPlayingSegmentFromCustomPlayer) ) {
                            // Updated before addRecord, so a failed write is not retried for this
                            // segment.
                            currentPlayingSegmentFromCustomPlayer = currSegmentFromCustomPlayer;
                            // Passes null content type instead of forcing one, unlike the
                            // presenter path.
                            playbackLogger.addRecord(currentPlayingSegmentFromCustomPlayer.url, currTrackFromCustomPlayer, null);
                    }
                } catch (Throwable ex) {
                    getAppLogger().logError(TAG, "", ex);
                }
            }
        };
        simpleQueueProvider.addEvent(event);
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }
}
