/*
 * Builds a fixed in-memory play queue of TotalMainQTrack entries and serves it through
 * ITotalQueue. The constructor fills the list once, in this order: two over-important
 * announcements, four order tracks covering every vip/online combination, one interrupted and one
 * non-interrupted announcement, then count scheduled tracks, so size() starts at 8 + count. Each
 * track ident comes from a static counter shared by all instances, so idents stay distinct across
 * queues built in the same process. Reads and head removal all lock the items list; a caller peeks
 * with getFirst() and then passes that track to removeFirst(), which removes the head only if the
 * idents still match.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.ApiExternalSetPlayerTrackLogger;
import com.fm.core.AudioOrder;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TotalMainQTrack;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.core.interfaces.ITotalQueue;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;

import java.util.ArrayList;
import java.util.List;

public class TotalQueueTest1 implements ITotalQueue {

    private static final String TRACK_ID_PREFIX = "track_id_prefix_";

    /**
     * Shared by every instance and changed only under a lock on this object in createTrackIdAsStr;
     * it is created with 0, so the first ident handed out ends in 1.
     */
    private static volatile Model<Integer> trackIdModel = new Model<>(0);

    /**
     * The queue itself, with index 0 as the head; every access below synchronizes on this list
     * object, which this class never reassigns.
     */
    private List<TotalMainQTrack> items = new ArrayList<>();


    public TotalQueueTest1(int count) {
        init(count);
    }

    private void init(int count) {
        // The insertion order below is the queue order, and building it under the lock keeps
        // readers from seeing a partly filled list.
        synchronized (items) {
            //fill up:
            TotalMainQTrack t1 = createOverImportantTrack(1);
            items.add(t1);
            TotalMainQTrack t2 = createOverImportantTrack(2);
            items.add(t2);

            // Order tracks go in the sequence vip offline, vip online, non-vip offline, non-vip
            // online.
            TotalMainQTrack t3 = createOrderTrack(true, false);
            items.add(t3);
            TotalMainQTrack t4 = createOrderTrack(true, true);
            items.add(t4);
            TotalMainQTrack t5 = createOrderTrack(false, false);
            items.add(t5);
            TotalMainQTrack t6 = createOrderTrack(false, true);
            items.add(t6);

            TotalMainQTrack t7 = createAnyAnnounceTrack(true);
            items.add(t7);
            TotalMainQTrack t8 = createAnyAnnounceTrack(false);
            items.add(t8);

            //scheduled tracks:
            for (int i = 0; i < count; i++) {
                // Scheduled tracks come last; a count of zero or less adds none and leaves eight
                // entries, while a count of 3 makes the first queue in a process end with
                // track_id_prefix_9 to track_id_prefix_11.
                TotalMainQTrack tx = createMainScheduleTrack(i);
                items.add(tx);
            }
        }
    }


    /**
     * The duration shrinks with the index, so index 1 gives 436 seconds and index 2 gives 435; no
     * order, ad or logger is attached and online playback is off.
     */
    protected TotalMainQTrack createOverImportantTrack(int someIndex) {
        TotalMainQTrack ret = new TotalMainQTrack();
        ret.setQueueId(PrivacyQueueEnum.OVER_IMPORTANT_QUEUE);

        String trackId = createTrackIdAsStr();
        PlaylistBaseTrack track = new PlaylistBaseTrack();
        track.ident = trackId;
        track.name = "Some name " + someIndex + " of over important announce!";
        track.durationSeconds = (437 - someIndex);

        AnyPlaylist pl = new AnyPlaylist();
        pl.id = "playlistId_1";
        PlayerTrackSource playerTrackSource = PlayerTrackSource.API_EXTERNAL_TRACK;
        int offsetMs = 0;
        long currSuccessSwitchedTracksCount = 0;
        long tryStartPlayingTimeMs = 0;
        ScheduledAd schedAd = null;
        AudioOrder order = null;
        ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger = null;
        boolean needToPlayOnline = false;

        // All four factory methods build the PlayerTrack the same way, with zero offset, switch
        // count and start time; they differ only in queue id, track text, duration, order and
        // online flag.
        PlayerTrack playerTrack = new PlayerTrack(track, pl, playerTrackSource, offsetMs, currSuccessSwitchedTracksCount
        , tryStartPlayingTimeMs, schedAd, order, apiExtSetPlayerTrackLogger, needToPlayOnline);

        ret.setPlayerTrack(playerTrack);
        return ret;
    }


    /**
     * The vip flag goes into the attached AudioOrder, and the online flag goes both into the
     * PlayerTrack and into the artist text, so the two online variants can be told apart in any
     * printed output.
     */
    protected TotalMainQTrack createOrderTrack(boolean vip, boolean needToPlayOnline) {
        TotalMainQTrack ret = new TotalMainQTrack();
        ret.setQueueId(PrivacyQueueEnum.ORDERS_QUEUE);

        String trackId = createTrackIdAsStr();
        PlaylistBaseTrack track = new PlaylistBaseTrack();
        track.ident = trackId;
        track.name = "Some name of order track!";
        track.artist = "some artist: online = " + needToPlayOnline + "; ";
        track.durationSeconds = 441;

        AnyPlaylist pl = new AnyPlaylist();
        pl.id = "playlistId_1";
        PlayerTrackSource playerTrackSource = PlayerTrackSource.API_EXTERNAL_TRACK;
        int offsetMs = 0;
        long currSuccessSwitchedTracksCount = 0;
        long tryStartPlayingTimeMs = 0;
        ScheduledAd schedAd = null;
        AudioOrder order = new AudioOrder();
        order.setVip(vip);
        ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger = null;

        PlayerTrack playerTrack = new PlayerTrack(track, pl, playerTrackSource, offsetMs, currSuccessSwitchedTracksCount
                , tryStartPlayingTimeMs, schedAd, order, apiExtSetPlayerTrackLogger, needToPlayOnline);

        ret.setPlayerTrack(playerTrack);
        return ret;
    }

    /**
     * True selects ADVERTS_QUEUE_INTERRUPTED and false ADVERTS_QUEUE_NO_INTERRUPTED; the chosen
     * enum's text is also written into the name and artist.
     */
    protected TotalMainQTrack createAnyAnnounceTrack(boolean interruptedAnnounce) {
        TotalMainQTrack ret = new TotalMainQTrack();
        PrivacyQueueEnum queueIdResult = PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED;
        if (interruptedAnnounce) {
            queueIdResult = PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED;
        }
        ret.setQueueId(queueIdResult);

        String trackId = createTrackIdAsStr();
        PlaylistBaseTrack track = new PlaylistBaseTrack();
        track.ident = trackId;
        track.name = "Some name of " + queueIdResult.toString();
        track.artist = "some artist name for " + queueIdResult.toString();
        track.durationSeconds = 443;

        AnyPlaylist pl = new AnyPlaylist();
        pl.id = "playlistId_1";
        PlayerTrackSource playerTrackSource = PlayerTrackSource.API_EXTERNAL_TRACK;
        int offsetMs = 0;
        long currSuccessSwitchedTracksCount = 0;
        long tryStartPlayingTimeMs = 0;
        ScheduledAd schedAd = null;
        AudioOrder order = null;
        ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger = null;
        boolean needToPlayOnline = false;

        PlayerTrack playerTrack = new PlayerTrack(track, pl, playerTrackSource, offsetMs, currSuccessSwitchedTracksCount
                , tryStartPlayingTimeMs, schedAd, order, apiExtSetPlayerTrackLogger, needToPlayOnline);

        ret.setPlayerTrack(playerTrack);
        return ret;
    }


    /**
     * The given index is written into the name, so each scheduled entry shows its position among
     * the scheduled tracks.
     */
    protected TotalMainQTrack createMainScheduleTrack(int someIndex) {
        TotalMainQTrack ret = new TotalMainQTrack();
        PrivacyQueueEnum queueIdResult = PrivacyQueueEnum.SCHEDULED_QUEUE;
        ret.setQueueId(queueIdResult);

        String trackId = createTrackIdAsStr();
        PlaylistBaseTrack track = new PlaylistBaseTrack();
        track.ident = trackId;
        track.name = "Looking for something_" + someIndex + "; " + queueIdResult.toString();
        track.artist = "Chris Rea " + queueIdResult.toString();
        track.durationSeconds = 447;

        AnyPlaylist pl = new AnyPlaylist();
        pl.id = "playlistId_1";
        PlayerTrackSource playerTrackSource = PlayerTrackSource.API_EXTERNAL_TRACK;
        int offsetMs = 0;
        long currSuccessSwitchedTracksCount = 0;
        long tryStartPlayingTimeMs = 0;
        ScheduledAd schedAd = null;
        AudioOrder order = null;
        ApiExternalSetPlayerTrackLogger apiExtSetPlayerTrackLogger = null;
        boolean needToPlayOnline = false;

        PlayerTrack playerTrack = new PlayerTrack(track, pl, playerTrackSource, offsetMs, currSuccessSwitchedTracksCount
                , tryStartPlayingTimeMs, schedAd, order, apiExtSetPlayerTrackLogger, needToPlayOnline);

        ret.setPlayerTrack(playerTrack);
        return ret;
    }


    /**
     * Reads the shared counter, adds one, stores it back and prefixes it; a counter of 7 becomes 8
     * and yields track_id_prefix_8. The read, add and write run under one lock on the static
     * model, so two instances filling at the same time cannot receive the same ident.
     */
    protected String createTrackIdAsStr() {
        String result = "";
        synchronized (trackIdModel) {
            int trackId = trackIdModel.getObject() + 1;
            result = TRACK_ID_PREFIX + trackId;
            trackIdModel.setObject(trackId);
        }
        return result;
    }

    @Override
    public int size() {
        int result = 0;
        synchronized (items) {
            result = items.size();
        }
        return result;
    }

    /**
     * Peeks at the head without removing it, returning null when the list is empty.
     */
    public TotalMainQTrack getFirst() {
        TotalMainQTrack result = null;
        synchronized (items) {
            if (!CollectionUtilsFm.isEmpty(items)) {
                result = items.get(0);
            }
        }
        return result;
    }

    /**
     * Returns false for a null argument, an empty queue or an ident mismatch; if another thread
     * removed the head after this caller's getFirst(), the new head's ident differs and nothing is
     * removed.
     */
    public boolean removeFirst(TotalMainQTrack nextTrack) {
        boolean success = false;
        if (nextTrack != null) {
            synchronized (items) {
                if (!CollectionUtilsFm.isEmpty(items)) {
                    if (nextTrack != null) {
                        if (!CollectionUtilsFm.isEmpty(items)) {
                            synchronized (items) {
                                TotalMainQTrack firstTrack = items.get(0);
                                if (ObjectUtils.nullSafeEquals(firstTrack.getPlayerTrack().track.ident,
                                        nextTrack.getPlayerTrack().getTrack().ident)) {

                                    // Only the head is ever removed, and the later entries shift
                                    // down by one.
                                    items.remove(0);
                                    success = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return success;
    }

    @Override
    public List<TotalMainQTrack> getAllTracks() {
        List<TotalMainQTrack> result = null;
        synchronized (items) {
            // The copy is made under the lock, so callers can iterate or change it without racing
            // the queue, though the track objects inside are the same ones the queue holds.
            result = new ArrayList<TotalMainQTrack>(items);
        }
        return result;
    }

}
