/*
 * Builds the JSON view of a playlist returned by the web API, from either a server playlist
 * summary or a local AnyPlaylist. Local playlists fill the summary fields through
 * initMeByAnyPlaylist. They then either list their tracks or take downloaded totals from the
 * database without listing tracks. Each listed track becomes a PlaylistTrackObject whose status
 * comes from the database record and the download service. Downloaded count and size are summed
 * from tracks whose status is CACHED.
 */
package com.fm.lib.web_server.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduleBlock;
import com.fm.core.TotalLoadedInfo;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.PlaylistSSType;
import com.fm.core.enums.TrackStatus;
import com.fm.lib.api.model.playlist.SrvPlaylist;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.service.DownloadService;
import com.fm.lib.service.tasks.AllSchedulesUpdaterTask;
import com.fm.utils.CacheUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlaylistObject {
    public String id = "";
    public String name = "";
    public ArrayList<PlaylistTrackObject> track_list = new ArrayList<>();
    public int track_count = 0;
    public long track_size = 0;
    public int downloaded_track_count = 0;
    public long downloaded_track_size = 0;
    public int duration = 0;
    public boolean shuffle = false;
    public String description = "";
    public boolean is_scheduled = false;

    /**
     * Defaults to the main playlist type; initMeByAnyPlaylist maps other playlist kinds.
     */
    public int type = PlaylistSSType.TYPE_MAIN_PLAYLIST.getId();

    public CoverObject cover = new CoverObject();

    @JsonIgnore
    private ScheduleBlock scheduleBlock = null; //чиста для внутренней работы, никому снаружи не отправляем

    /**
     * Summary-only view of a server playlist: no tracks and no sizes, and nothing is counted as
     * downloaded. A null item leaves all defaults.
     */
    public PlaylistObject(SrvPlaylist item) {
        super();
        if (item != null) {
            id = item.id;
            name = item.name;
            description = "";
            scheduleBlock = null;
            is_scheduled = false;
            track_count = item.count_content;
            downloaded_track_count = 0;
            track_size = 0;
            downloaded_track_size = 0;
            // Prefers the audio duration when it is positive. For example, duration_audios 1800
            // and duration 2000 give 1800, while 0 and 2000 give 2000.
            duration = (item.duration_audios > 0) ? item.duration_audios : item.duration;
            type = PlaylistSSType.TYPE_MAIN_PLAYLIST.getId();
        }
    }

    /**
     * Lists the tracks the given playlist already holds, without reloading them from the database,
     * and counts the cached ones. A null playlist yields an object with defaults.
     */
    public static PlaylistObject createPlaylistObjectForShowTracksFromServer(AnyPlaylist playlist) {
        PlaylistObject result = new PlaylistObject();
        if (playlist != null) {
            result.initMeByAnyPlaylist(playlist);
            int local_track_count = 0;
            long local_track_size = 0;

            List<PlaylistBaseTrack> trackList = playlist.getTracks().getTrackList();
            for (int i = 0; i < trackList.size(); i++) {
                final PlaylistObject.PlaylistTrackObject ti = result.addTrack(trackList.get(i), i);
                // Only cached tracks count as downloaded. Three tracks, two of them cached with
                // sizes 4000000 and 6000000, give a count of 2 and a size of 10000000.
                if (ti.track_status == TrackStatus.CACHED.getId()) {
                    local_track_count++;
                    local_track_size += ti.track_size;
                }
            }

            result.downloaded_track_count = local_track_count;
            result.downloaded_track_size = local_track_size;
        }
        return result;
    }

    public PlaylistObject() {
    }

    /**
     * With for_file_load true, the tracks are reloaded from the database and listed. With false,
     * no tracks are listed and only the stored downloaded totals are used.
     */
    public PlaylistObject(AnyPlaylist playlist, boolean for_file_load) {
        super();
        if (playlist != null) {
            initMeByAnyPlaylist(playlist);

            int local_track_count = 0;
            long local_track_size = 0;
            if (for_file_load) {
                // Reassigns playlist to the loaded copy, so the track list below comes from the
                // database rather than from the object the caller passed.
                playlist = Provider.getAppWrapper().getDbApi().getDbApiRead().loadPlaylistTracksAsSafe(playlist);
                List<PlaylistBaseTrack> trackList = playlist.getTracks().getTrackList();
                for (int i = 0; i < trackList.size(); i++) {
                    final PlaylistObject.PlaylistTrackObject ti = addTrack(trackList.get(i), i);
                    if (ti.track_status == TrackStatus.CACHED.getId()) {
                        local_track_count++;
                        local_track_size += ti.track_size;
                    }
                }
            } else {
                // Totals map keyed by playlist id. A playlist without an entry counts as 0 tracks
                // and 0 size.
                Map<String, TotalLoadedInfo> infos = Provider.getAppWrapper().getDbApi().getDbApiRead().getTotalLoaded(false);
                TotalLoadedInfo li = infos.get(playlist.getId());
                local_track_count = (li == null) ? 0 : li.count;
                local_track_size = (li == null) ? 0 : li.size;
            }

            downloaded_track_count = local_track_count;
            downloaded_track_size = local_track_size;
        }
    }

    /**
     * Copies id, name, totals, duration and shuffle from the playlist and resets description to
     * empty. It also looks up the first schedule block for the playlist to set is_scheduled.
     */
    protected void initMeByAnyPlaylist(AnyPlaylist playlist) {
        if (playlist != null) {
            id = playlist.getId();
            name = playlist.getName();
            description = "";
            scheduleBlock = AllSchedulesUpdaterTask.getInstance().getMainScheduleDirector().findFirstSchedulePlaylist(playlist);
            is_scheduled = (scheduleBlock != null);
            track_count = playlist.getTotalCount();
            track_size = playlist.getDataSize();
            duration = (int) playlist.getTotalDuration();
            shuffle = playlist.shuffled;

            // Maps the playlist type string to a numeric type. Ad, search, user and back-schedule
            // kinds get their own ids, and anything else becomes the main type.
            if (playlist.getType().equals(AbstractPlaylistTypeStrEnum.AD_PLAYLIST_TYPE_AND_ID.getId())) {
                type = PlaylistSSType.TYPE_AD_PLAYLIST.getId();
            } else if (playlist.getType().equals(AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID.getId())) {
                type = PlaylistSSType.TYPE_SEARCH_PLAYLIST.getId();
            } else if (playlist.getType().equals(AbstractPlaylistTypeStrEnum.USER_TYPE.getId())) {
                type = PlaylistSSType.TYPE_USER_PLAYLIST.getId();
            } else if (playlist.getType().equals(AbstractPlaylistTypeStrEnum.BACK_SCHEDULE.getId())) {
                type = PlaylistSSType.TYPE_BACK_PLAYLIST.getId();
            } else {
                type = PlaylistSSType.TYPE_MAIN_PLAYLIST.getId();
            }

            // The cover path is built from the file cache folder and the playlist's id field.
            cover = new CoverObject(playlist.id);
        }
    }


    public static class PlaylistTrackObject {
        public String track_id = "";
        public String track_name = "";
        public String artist_name = "";
        /**
         * Stays -1 when the object is built from a null item.
         */
        public int track_index = -1;
        public int track_duration = 0;

        @Deprecated
        public int track_download_status = 1;

        public int track_type = 0;
        public long track_size = 0;
        public int track_status = 0;

        @Deprecated
        public String track_planned_start_time = "";

        public PlaylistTrackObject() {
        }

        public PlaylistTrackObject(PlaylistBaseTrack item, int index) {
            super();
            if (item != null) {
                track_id = item.ident;
                track_name = item.name;
                artist_name = item.artist;
                track_index = index;
                track_duration = (int) item.durationSeconds;
                track_size = item.getDataSize();
                track_type = 0;

                // Status is decided from the database copy of the track, not the passed item. A
                // loaded track counts first, then an active download, then the error flag;
                // anything else is waiting.
                PlaylistBaseTrack ti = Provider.getAppWrapper().getDbApi().getDbApiRead().getTrackByIdent(item.getTrackIdent());
                if (ti != null) {
                    //track_download_status - 1 ожидает, 2 скачан, 3 ошибка, 4 загружается
                    if(ti.loaded){
                        this.track_status = TrackStatus.CACHED.getId();
                        this.track_download_status = 2;
                    }
                    else{
                        // A track that is downloading still reports NOT_DOWNLOADED as its status;
                        // only the deprecated code tells it apart.
                        boolean downloadingRightNow = DownloadService.getInstance().isTrackDownloadingRightNow(ti);
                        if(downloadingRightNow) {
                            this.track_status = TrackStatus.NOT_DOWNLOADED.getId();
                            this.track_download_status = 4;
                        }
                        else{
                            if(ti.hasError) {
                                this.track_status = TrackStatus.ERROR.getId(); // on WEB: Ошибка
                                this.track_download_status = 3;
                            }
                            else{
                                this.track_status = TrackStatus.NOT_DOWNLOADED.getId(); // on WEB: Ожидает
                                this.track_download_status = 1;
                            }
                        }


                    }
                } else {
                    // A track unknown to the database is marked as a server track, and
                    // track_download_status keeps its default of 1.
                    track_status = TrackStatus.SERVER.getId();
                }
            }
        }
    }

    /**
     * Appends the track and returns it so callers can read its status and size. The index is
     * stored exactly as given, so callers pass the track's list position.
     */
    public PlaylistTrackObject addTrack(PlaylistBaseTrack item, int index) {
        final PlaylistTrackObject new_item = new PlaylistTrackObject(item, index);
        track_list.add(new_item);
        return new_item;
    }

    /**
     * Holds the cached cover image path, which stays empty when no playlist id is given.
     */
    public static class CoverObject {
        public String original = "";

        public CoverObject() {
        }

        public CoverObject(String playlistId) {
            original = CacheUtils.getInstance().getCachedImagesFilePath(Config.getFileCacheFolder(), playlistId);
        }
    }
}
