package com.fm.lib.web_server.model.requests;

import java.util.ArrayList;

@SuppressWarnings("NonPublicExported")
public class SetNetworkAllowedHoursRequest {
    /**
     * Статус ответа (сработал ли запрос и была ли попытка обработки)
     * 1 - запрос получен и попытка выполнена
     * 0 - запрос не получен (возможно ошибка в запросе)
     */
    public int success;

    /**
     * data and its hours list start non-null and empty.
     */
    public DataSection data = new DataSection();

    public static class DataSection {

        /**
         * Список разрешений доступа
         */
        public ArrayList<HourSection> hours = new ArrayList<>();
    }

    /**
     * Each entry covers one hour. This class does not check the hour's range or reject repeated
     * hours.
     */
    public static class HourSection {
        /**
         * Час
         */
        public int hour = 0;

        /**
         * Признак разрешения закачки в этом часу
         */
        public boolean allowed = false;
    }
}
