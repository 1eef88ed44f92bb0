/*
 * Adapts the database writer to the IDbApiWriteQh interface. Its single operation passes a batch
 * of audio orders, together with the logger and JSON mapper, to DbApiWrite.audioOrderUpdate. The
 * DbApi is resolved through Provider.getAppWrapper() on each call.
 */
package com.fm.lib.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AudioOrder;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.lib.core.interfaces.IDbApiWriteQh;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.List;

public class      IDbApiWriteQhImpl
             implements IDbApiWriteQh
{

    public IDbApiWriteQhImpl()
    {
    }

    public DbApi getDbApi(){

        return Provider.getAppWrapper().getDbApi();
    }
    public DbApiRead getDbApiRead(){

        return getDbApi().getDbApiRead();
    }
    public DbApiWrite getDbApiWrite(){

        return getDbApi().getDbApiWrite();
    }
    public void audioOrderUpdate(IAppLogger appLogger, ObjectMapper objectMapper, List<AudioOrder> audioOrders) throws Throwable
    {
        getDbApiWrite().audioOrderUpdate(appLogger, objectMapper, audioOrders);
    }
}
