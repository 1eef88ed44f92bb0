package com.fm.lib.web_server.model;

import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ScheduledAd;
import com.fm.core.TrackCache;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.core.enums.ScheduledAdPlayType;
import com.fm.core.enums.TrackStatus;
import com.fm.libcore4all.utils.DateFormatter;

import java.util.Date;

/**
 * One track row for the web API, built either from a scheduled ad or from a track in the player.
 */
public class TrackResponseObject {

    /**
     * Идентификатор трека
     */
    public String track_id = "";

    /**
     * Название трека
     */
    public String track_name = "";

    /**
     * Имя исполнителя трека
     */
    public String artist_name = "";

    /**
     * Порядок трека в списке
     */
    public int track_index = 0;

    /**
     * Тип рекламы (если трек и так - не является рекламой, то в данном атрибуте передается null)
     */
    public String advert_type = "null";

    /**
     * Добавлен ли трек WEB пользователем (<code>true</code>) или является штатным содержимым программы (<code>false</code>)
     */
    public boolean is_user_item = false;

    /**
     * Флаг на то, что в данный момент медиаконтент не воспроизводится из-за включенного переключателя "Тишина"
     */
    public boolean isNotPlayingInSilence = false;

    /**
     * Продолжительность трека в секундах
     */
    public int track_duration = 0;

    /**
     * Общая продолжительность трека в секундах
     */
    public int track_general_duration = 0;

    /**
     * Текущая позиция трека в секундах
     */
    public int current_position = 0;

    /**
     * Тип трека
     */
    public int track_type = 0;

    /**
     * Размер файла трека
     */
    public long track_size = 0;

    /**
     * Статус трека
     */
    public int track_status = 0;

    /**
     * Плановое время начала воспроизведения трека
     */
    public String track_planned_start_time = "";

    /**
     * Плановое время начала воспроизведения трека (в виде метки времени)
     */
    public long track_planned_start_time_as_timestamp = 0;

    /**
     * Плановое время окончания воспроизведения трека
     */
    public String track_planned_end_time = "";

    /**
     * Данные по плейлисту (коллекции) из которой взят трек
     */
    public PlaylistSection playlist = new PlaylistSection();


    public static class PlaylistSection {
        /**
         * Идентификатор плейлиста, данный трек запущен (является его частью)
         */
        public String playlist_id = "0";

        /**
         * Название плейлиста, данный трек запущен (является его частью)
         */
        public String playlist_name = "";
    }


    /**
     * Тип рекламы
     */
    private static final String ADVERT_TYPE_NO_INTERRUPTED_ANNOUNCE = "1";
    /**
     * advert_type holds one of these two strings for ads and the literal string "null" for other
     * tracks; getPrivacyQueueEnum depends on exactly these values.
     */
    private static final String ADVERT_TYPE_INTERRUPTED_ANNOUNCE = "0";


    /**
     * Track details are filled only when the ad's content is found in adTrackCache. Otherwise
     * duration stays 0, so the planned end equals the planned start.
     */
    public TrackResponseObject(ScheduledAd adItem, final TrackCache adTrackCache) {
        track_id = adItem.getContentIdOrAudionId();
        isNotPlayingInSilence = adItem.isNotPlayingInSilence();
        PlaylistBaseTrack advertPlaylistBaseTrack = adTrackCache.getTrack(adItem.getContentIdOrAudionId());

        if (advertPlaylistBaseTrack != null) {
            artist_name = advertPlaylistBaseTrack.artist;
            track_name = advertPlaylistBaseTrack.name;
            track_duration = (int) advertPlaylistBaseTrack.durationSeconds;
            track_general_duration = (int) advertPlaylistBaseTrack.durationSeconds;
            track_index = -1;
            track_type = getTrackType(advertPlaylistBaseTrack.getContentType(), true);
            track_status = TrackStatus.CACHED.getId();
            track_size = advertPlaylistBaseTrack.getDataSize();
        }
        // Any play type other than PLAY_TYPE_BREAK counts as a non-interrupting announce.
        advert_type = ADVERT_TYPE_NO_INTERRUPTED_ANNOUNCE;
        if (adItem.getPlayType() == ScheduledAdPlayType.PLAY_TYPE_BREAK) {
            advert_type = ADVERT_TYPE_INTERRUPTED_ANNOUNCE;
        }
        is_user_item = false;
        current_position = 0;
        // getTimestamp is taken as epoch milliseconds, as Date.setTime expects. Example: a start
        // of 1,000,000 ms and a 30 s track give an end of 1,030,000 ms.
        Date startTime = new Date();
        startTime.setTime(adItem.getTimestamp());
        track_planned_start_time = DateFormatter.formatDateTime(startTime);
        track_planned_start_time_as_timestamp = adItem.getTimestamp();
        track_planned_end_time = DateFormatter.formatDateTime(new Date(startTime.getTime() + track_general_duration * 1000));
    }

    /**
     * A null pt leaves every field at its default. When pt is set, startTime must not be null.
     * track_planned_start_time_as_timestamp is never set here and stays 0.
     */
    public TrackResponseObject(final PlayerTrack pt, final Date startTime, final int playerPositionMSec) {
        if (pt != null) {
            track_id = pt.track.ident;
            track_name = pt.track.name;
            artist_name = pt.track.artist;
            track_duration = (int) pt.track.durationSeconds;
            track_general_duration = (int) pt.track.durationSeconds;
            track_index = -1;
            track_type = getTrackType(pt.getContentType(), false);
            advert_type = "null";
            is_user_item = pt.playerTrackSource == PlayerTrackSource.USER;
            track_size = pt.track.getDataSize();
            track_status = TrackStatus.CACHED.getId();
            // Integer division truncates to whole seconds: 65,900 ms becomes 65.
            current_position = playerPositionMSec / 1000;
            track_planned_start_time = DateFormatter.formatDateTime(startTime);
            track_planned_end_time = DateFormatter.formatDateTime(new Date(startTime.getTime() + track_general_duration * 1000));

            if (pt.playlist != null) {
                // Silence playlists are reported with id "-1"; a track without a playlist keeps
                // the default id "0".
                playlist.playlist_id = AbstractPlaylistTypeStrEnum.isSilencePlayList(pt.playlist) ?
                        "-1" : pt.playlist.getId();
                playlist.playlist_name = pt.playlist.getName();
            }
        }
    }

    /**
     * Метод, позволяющий узнать тип Мета-Адверта, с которым зашедулена данная <code>trackResponseObject</code>.
     * <p>Возможно два варианта:
     * <ul>
     * <li>{@link PrivacyQueueEnum#ADVERTS_QUEUE_NO_INTERRUPTED};</li>
     * <li>{@link PrivacyQueueEnum#ADVERTS_QUEUE_INTERRUPTED}.</li>
     * </ul></p>
     *
     * @param trackResponseObject объект, который требуется перепроверить.
     * @return {@link PrivacyQueueEnum} с типом Мета-Адверта,
     * либо {@code null} (в случае отрицательной идентификации с Мета-Адвертом).
     */
    public static PrivacyQueueEnum getPrivacyQueueEnum(final TrackResponseObject trackResponseObject) {
        // Any other advert_type, including "null", yields null, as does a null argument.
        PrivacyQueueEnum privacyQueueEnum = null;

        if (trackResponseObject != null) {
            if (ADVERT_TYPE_NO_INTERRUPTED_ANNOUNCE.equals(trackResponseObject.advert_type)) {
                privacyQueueEnum = PrivacyQueueEnum.ADVERTS_QUEUE_NO_INTERRUPTED;
            } else if (ADVERT_TYPE_INTERRUPTED_ANNOUNCE.equals(trackResponseObject.advert_type)) {
                privacyQueueEnum = PrivacyQueueEnum.ADVERTS_QUEUE_INTERRUPTED;
            }
        }

        return privacyQueueEnum;
    }

    /**
     * Ads are always type 1, whatever contentType is. For other tracks contentType must not be
     * null, since a switch on null throws NullPointerException. Silence maps to 2, karaoke to 3,
     * anything else to 0.
     */
    private int getTrackType(ContentType contentType, boolean isAdvert) {
        if (isAdvert) return 1;
        switch (contentType) {
            case SILENCE:
                return 2;
            case KARAOKE:
                return 3;
            default:
                return 0;
        }
    }
}
