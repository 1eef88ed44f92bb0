/*
 * Flattens one queued TotalMainQTrack into the plain fields of a JSON entry for the audio order
 * list. Boolean facts are stored as 0/1 ints through ConvertUtils. The cached flag is read from
 * the database at build time, so it reflects the state when the response is made.
 */
package com.fm.lib.web_server.model;

import com.fm.core.TotalMainQTrack;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.utils.ConvertUtils;

public class AudioOrderTrackResponseObject {

    /* ============================================= DATA ================================================= */

    public String track_id = "";
    public String track_name = "";
    public String artist_name = "";
    /**
     * 1 when the order is VIP, 0 otherwise.
     */
    public int vip = 0;
    /**
     * Whole seconds, copied from the track's durationSeconds.
     */
    public long track_duration = 0;
    public int cached = 0;
    public int need_to_play_online = 0;

    /* ============================================= ACTIONS ================================================= */

    public static AudioOrderTrackResponseObject createByTotalMainQTrack(TotalMainQTrack totalMainQTrack) {

        // A null input yields null instead of an empty entry, so callers building a list must
        // handle null.
        AudioOrderTrackResponseObject fmTrack = null;
        if (totalMainQTrack != null) {
            fmTrack = new AudioOrderTrackResponseObject();
            fmTrack.track_id = totalMainQTrack.getPlayerTrack().getTrack().getTrackIdent();
            fmTrack.track_name = totalMainQTrack.getPlayerTrack().getTrack().name;
            fmTrack.artist_name = totalMainQTrack.getPlayerTrack().getTrack().artist;
            // The player track's audioOrder is dereferenced with no null check, so this factory
            // assumes every queued track carries an order.
            fmTrack.vip = getConvertUtils().convertBooleanToInt(totalMainQTrack.getPlayerTrack().audioOrder.isVip());
            fmTrack.track_duration = totalMainQTrack.getPlayerTrack().track.durationSeconds;
            // One database lookup per entry, so building a list of N tracks makes N isStreamCached
            // calls.
            boolean cached = Provider.getAppWrapper().getDbApi().getDbApiRead().isStreamCached(totalMainQTrack.getPlayerTrack().track);
            fmTrack.cached = getConvertUtils().convertBooleanToInt(cached);
            fmTrack.need_to_play_online = getConvertUtils().convertBooleanToInt(totalMainQTrack.getPlayerTrack().isNeedToPlayOnline());
        }
        return fmTrack;
    }

    /* ============================================= GETTERS ================================================= */

    protected static ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }
}
