/*
 * Response model whose data.item holds two lists of Filial entries, active and deleted, both empty
 * by default.
 */
package com.fm.lib.api.model;

import com.fm.core.BaseResponse;

import java.util.ArrayList;

public class SettingsResponse extends BaseResponse {

    public Data data = new Data();

    public static class Data {
        public SettingsItem item = new SettingsItem();
    }

    public static class SettingsItem {
        public ArrayList<Filial> active = new ArrayList<>();
        public ArrayList<Filial> deleted = new ArrayList<>();
    }

}
