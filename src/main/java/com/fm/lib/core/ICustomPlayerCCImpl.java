/*
 * Returns the current track of the application's player, or null when the app wrapper has no
 * player.
 */
package com.fm.lib.core;

import com.fm.cache.core.interfaces.ICustomPlayerCC;
import com.fm.core.TotalMainQTrack;
import com.fm.lib.app.Provider;

public class ICustomPlayerCCImpl implements ICustomPlayerCC {

    public TotalMainQTrack getCurrentTrack() {
        TotalMainQTrack totalMainQTrack = null;
        if (Provider.getAppWrapper().getPlayer() != null) {
            totalMainQTrack=Provider.getAppWrapper().getPlayer().getCurrentTrack();
        }
        return totalMainQTrack;
    }

}
