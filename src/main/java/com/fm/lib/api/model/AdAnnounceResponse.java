/*
 * Response model whose data holds a list of scheduled ad entries and a list of audio items, both
 * empty rather than null by default.
 */
package com.fm.lib.api.model;

import com.fm.core.Audio;
import com.fm.core.BaseResponse;
import com.fm.core.ScheduledAdByServer;

import java.util.ArrayList;

public class AdAnnounceResponse extends BaseResponse {

    public Data data = new Data();

    public static class Data {
        public ArrayList<ScheduledAdByServer> list = new ArrayList<>();
        public ArrayList<Audio> contents = new ArrayList<>();
    }

}
