/*
 * Response model carrying one server command under data; the item starts as a new ServerCommand
 * rather than null.
 */
package com.fm.lib.api.model;

import com.fm.core.BaseResponse;
import com.fm.core.ServerCommand;

public class CommandResponse extends BaseResponse {

    public Data data = new Data();

    public static class Data {
        public ServerCommand item = new ServerCommand();
    }

}
