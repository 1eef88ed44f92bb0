/*
 * Exposes the download service's current queue item through the IDownloadServiceCC interface,
 * fetching the DownloadService singleton on each call instead of holding a reference to it.
 */
package com.fm.lib.core;

import com.fm.cache.core.interfaces.IDownloadServiceCC;
import com.fm.core.DownloadQueueItem;
import com.fm.lib.service.DownloadService;

public class      IDownloadServiceCCImpl
             implements IDownloadServiceCC {

    public IDownloadServiceCCImpl() {
    }

    public DownloadQueueItem getDownloadQueueItem() {
        return getDownloadService().getDownloadQueueItem();
    }
    protected DownloadService getDownloadService(){

        return DownloadService.getInstance();
    }
}
