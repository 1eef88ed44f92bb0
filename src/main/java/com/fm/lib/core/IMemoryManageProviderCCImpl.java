/*
 * Adapts MemoryManageProvider to the IMemoryManageProviderCC interface. It forwards the playlist
 * listing calls and the unique track-ident call to one provider instance created in the
 * constructor.
 */
package com.fm.lib.core;

import com.fm.cache.core.interfaces.IMemoryManageProviderCC;
import com.fm.core.PlaylistInMemManage;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.HashSet;
import java.util.List;

public class      IMemoryManageProviderCCImpl
             implements IMemoryManageProviderCC
{
    /**
     * Created once with the logger passed to the constructor and reused by every call, so any
     * state it keeps is shared across those calls.
     */
    private MemoryManageProvider memoryManageProvider;

    public IMemoryManageProviderCCImpl(IAppLogger appLogger)
    {
        memoryManageProvider = new MemoryManageProvider(appLogger);
    }

    public List<PlaylistInMemManage> createPlaylistsToShow(boolean devMode) throws Throwable
    {
        return memoryManageProvider.createPlaylistsToShow(devMode);
    }
    public List<PlaylistInMemManage> getPlaylistsToShowInMemPageWoOther(boolean devMode) throws Throwable
    {
        return memoryManageProvider.getPlaylistsToShowInMemPageWoOther(devMode);
    }
    public HashSet<String> createUniqueTrackIdentsByPlaylists(List<PlaylistInMemManage> playlists) throws Throwable
    {
        return memoryManageProvider.createUniqueTrackIdentsByPlaylists(playlists);
    }
}
