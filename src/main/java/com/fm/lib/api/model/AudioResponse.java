/*
 * Response model carrying one audio item under data, preset to an empty Audio rather than null.
 */
package com.fm.lib.api.model;

import com.fm.core.Audio;
import com.fm.core.BaseResponse;

public class AudioResponse extends BaseResponse {

    public Data data = new Data();

    public static class Data {
        public Audio item = new Audio();
    }

}
