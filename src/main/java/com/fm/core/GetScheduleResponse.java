/*
 * Jackson model of the nested schedule reply. Every level starts non-null, so a reply missing a
 * part leaves empty maps instead of nulls, though an explicit JSON null still replaces the
 * default. json_schedule maps a day key to its schedule blocks, and view_settings maps day keys to
 * the time ranges the editor shows.
 */
package com.fm.core;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reply to the schedule request of the schedule editor.
 * <p>
 * JSON (backend): {"success":1,"data":{"item":{"json_schedule":{"0":[{"range":"0;21600","shuffle":0,
 * "id":[12]}],...},"json_settings":{"view_settings":{"0":{"ranges":["0;21600","21600;43200"]},...}}}}}
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GetScheduleResponse extends BaseResponse {

    public Data data = new Data();

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public Item item = new Item();
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        /**
         * Keys are day numbers as text, as in the reply's "0".
         */
        public HashMap<String, ArrayList<ScheduleCommand.Block>> json_schedule = new HashMap<>();
        public JsonSettings json_settings = new JsonSettings();

        /** Day number to its view settings; null when the reply has no settings. */
        @JsonIgnore
        public HashMap<String, ViewSettingsItem> getViewSettings() {
            // Only json_settings is checked for null. @JsonIgnore keeps Jackson from treating this
            // getter as a property of its own.
            return json_settings == null ? null : json_settings.view_settings;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JsonSettings {
        public HashMap<String, ViewSettingsItem> view_settings = new HashMap<>();
    }

    /** The time-of-day ranges ("fromSeconds;toSeconds") the editor shows for one day. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ViewSettingsItem {
        public ArrayList<String> ranges = new ArrayList<>();

        public ArrayList<String> getRanges() {
            return ranges;
        }
    }
}
