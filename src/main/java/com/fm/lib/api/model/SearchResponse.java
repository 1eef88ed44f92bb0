/*
 * Response model holding search results as a list of audio items under data, empty by default.
 */
package com.fm.lib.api.model;

import com.fm.core.Audio;
import com.fm.core.BaseResponse;

import java.util.ArrayList;

public class SearchResponse extends BaseResponse {

    public Data data = new Data();

    public static class Data {
        public ArrayList<Audio> list = new ArrayList<>();
    }

}
