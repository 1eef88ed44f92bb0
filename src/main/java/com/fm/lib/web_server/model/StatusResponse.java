package com.fm.lib.web_server.model;

import com.fm.libcore4all.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Ответ на запрос текущей статистики в программе
 */

@SuppressWarnings("NonPublicExported")
public class StatusResponse extends BaseResponse {

    /**
     * Always sets success to 1; this response has no failure form.
     */
    public StatusResponse() {
        success = 1;
        data = new DataSection();
    }

    /**
     * Every nested section starts filled with its declared defaults, so a section the caller never
     * fills is still sent with zeros, empty strings and the default flags.
     */
    public DataSection data = new DataSection();

    public static class DataSection {
        /**
         * Данные по очереди загрузки треков
         */
        public DownloadQueueSection download_queue = new DownloadQueueSection();

        /**
         * Данные по пользовательской очереди воспроизведения
         */
        public PlayerQueueSection player_queue = new PlayerQueueSection();

        /**
         * Данные о плеере
         */
        public PlayerSection player = new PlayerSection();

        /**
         * Данные о качестве трафика
         */
        public QualitySection quality = new QualitySection();

        /**
         * Список сообщений
         */
        public List<AlertData> alerts = new ArrayList<>();
    }

    public static class DownloadQueueSection {
        /**
         * Время (unixtimestamp) последнего изменения очереди
         */
        public long change_timestamp = 0;

        /**
         * Общее количество файлов в очереди
         */
        public int track_count = 0;

        /**
         * Общий размер файлов в очереди
         */
        public long track_size = 0;

        /**
         * Качество связи
         */
        public int network = 0;

        /**
         * Данные по активному на закачку треку
         */
        public ActiveDownloadTrackSection active_track = new ActiveDownloadTrackSection();
    }

    public static class ActiveDownloadTrackSection {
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
         * Тип трека
         */
        public int track_type = 0;

        /**
         * Зарезервировано байт
         */
        public long track_size = 0;

        /**
         * Закачано %
         */
        public int done_percent = 0;
    }

    public static class PlayerQueueSection {
        /**
         * Время (unixtimestamp) последнего изменения пользовательской очереди
         */
        public long change_timestamp = 0;

        /**
         * Количество треков в очереди
         */
        public int user_track_count = 0;

        /**
         * Общее количество секунд в очереди
         */
        public int user_track_duration = 0;
    }

    /**
     * An untouched section reports a paused player with fades enabled, since both flags default to
     * true.
     */
    public static class PlayerSection {
        /**
         * Активен ли плеер
         */
        public boolean active = false;
        /**
         * Используется ли Fade переходы между транзиентами
         */
        public boolean fade_enabled = true;

        /**
         * Находится ли плеер в стоп-паузе (отключено ли воспроизведение либо локально либо через протокол)
         */
        public boolean paused = true;

        /**
         * Данные по активному на проигрывании треку
         */
        public ActivePlayerTrackSection active_track = new ActivePlayerTrackSection();

        /**
         * Данные по следующему треку
         */
        public ActivePlayerTrackSection next_track = new ActivePlayerTrackSection();
    }

    public static class QualitySection {
        /**
         * Время (unixtimestamp) последнего измерения качества связи
         */
        public long change_timestamp = 0;
    }

    public static class ActivePlayerTrackSection {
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
         * Тип трека
         */
        public int track_type = 0;

        /**
         * Общая продолжительность трека в секундах
         */
        public int track_duration = 0;

        /**
         * Текущая позиция трека в секундах
         */
        public int position = 0;
    }

    /**
     * data is the only field here without a default; it stays null unless addAlert received a
     * non-empty alertData.
     */
    public static class AlertData {
        /**
         * Текстовый код сообщения
         */
        public String id = "";

        /**
         * Тип сообщения
         */
        public int type = 0;

        /**
         * Текст сообщения для отображения пользователю
         */
        public String text = "";

        /**
         * Дополнительные данные по сообщению (если имеются)
         */
        public AlertDataSection data;
    }

    /**
     * Дополнительные данные по сообщению
     */
    public static class AlertDataSection {

        /**
         * ID доп. данного к сообщению
         */
        public String object_id = "";
    }

    /**
     * Appends one alert to data.alerts and returns it so the caller can adjust it further. Codes
     * are not checked for duplicates; each call adds a new entry, in call order.
     */
    public AlertData addAlert(String alertCode, String text, int type, String alertData) {
        AlertData alert = new AlertData();
        alert.id = alertCode;
        alert.type = type;
        alert.text = text;
        // The extra section is created only for a non-null, non-empty alertData; otherwise data
        // stays null rather than holding an empty object_id.
        if (!StringUtils.isEmpty(alertData)) {
            alert.data = new AlertDataSection();
            alert.data.object_id = alertData;
        }
        data.alerts.add(alert);
        return alert;
    }
}
