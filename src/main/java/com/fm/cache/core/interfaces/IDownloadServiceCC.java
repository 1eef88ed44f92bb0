package com.fm.cache.core.interfaces;

import com.fm.core.DownloadQueueItem;

/**
 * The service that downloads the queued tracks.
 */
public interface IDownloadServiceCC {

    /** @return the item being downloaded now, or null */
    DownloadQueueItem getDownloadQueueItem();
}
