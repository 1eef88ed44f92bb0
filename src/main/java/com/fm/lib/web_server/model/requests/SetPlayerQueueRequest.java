package com.fm.lib.web_server.model.requests;

import java.util.ArrayList;

@SuppressWarnings("NonPublicExported")
public class SetPlayerQueueRequest {

    /**
     * Статус ответа (сработал ли запрос и была ли попытка обработки)
     * 1 - запрос получен и попытка выполнена
     * 0 - запрос не получен (возможно ошибка в запросе)
     */
    public int success;

    public DataSection data = new DataSection();

    /**
     * Unlike the other sections, queue has no default and stays null unless supplied.
     */
    public static class DataSection {
        /**
         * Список треков
         */
        public ArrayList<TrackSection> queue;
    }

    /**
     * track_id and playlist_id have no default and may be null; the playlist section itself starts
     * non-null.
     */
    public static class TrackSection {
        /**
         * Идентификатор трека
         */
        public String track_id;

        /**
         * Данные по плейлисту (коллекции) от которого идет воспроизведение (не конкретный трек,
         * а группа треков)
         */
        public PlaylistSection playlist = new PlaylistSection();
    }

    public static class PlaylistSection {
        /**
         * Идентификатор плейлиста (коллекции) от которого идет воспроизведение (не конкретный трек,
         * а группа треков)
         */
        public String playlist_id;
    }
}
