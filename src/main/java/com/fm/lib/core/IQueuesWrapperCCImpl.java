/*
 * Gives the IQueuesWrapperCC interface read and clear access to the app's play queues, fetched
 * from Provider.getAppWrapper() on each call. It combines the main container and the back-video
 * container. Scheduled tracks are concatenated. Near-term tracks are gathered from clones of both
 * total queues, unwrapped from TotalMainQTrack to PlaylistBaseTrack, and merged into one
 * TrackList.
 */
package com.fm.lib.core;

import com.fm.cache.core.interfaces.IQueuesWrapperCC;
import com.fm.core.PlayerTrack;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackList;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.utils.CollectionUtilsFm;

import java.util.List;

public class      IQueuesWrapperCCImpl
             implements IQueuesWrapperCC
{

    public IQueuesWrapperCCImpl()
    {
    }

    /**
     * Clears only the back-video container and leaves the main container as it is.
     */
    public void getQueuesContainerBackVideoClear()
    {
        getQueuesWrapper().getQueuesContainerBackVideo().clear();
    }
    public List<PlayerTrack> getMainBackScheduledTracks()
    {
        List<PlayerTrack> scheduledList = getQueuesWrapper().getQueuesContainer().getScheduledQueueTracks();

        // The back-video list is appended onto the list object returned for the main container, so
        // the result holds the main scheduled tracks first and the back ones after them.
        List<PlayerTrack> backScheduledList = getQueuesWrapper().getQueuesContainerBackVideo().getBackScheduledQueueAllTracks();
        scheduledList.addAll(backScheduledList);

        return scheduledList;
    }
    public TrackList getAllTracksToPlayInNearTime() throws Throwable
    {

        // Works on clones taken from each container rather than on the live total queues.
        TotalMainQueue totalMainQueue = getQueuesWrapper().getQueuesContainer().cloneTotalMainQueue();
        List<TotalMainQTrack> totalMainQTracksWithSounds = totalMainQueue.getAllTracks();
        TrackList tracksWithSounds = convertTotalMainQTracksToTrackList(totalMainQTracksWithSounds);

        TotalMainQueueBackVideo totalMainQueueBackVideo = getQueuesWrapper().getQueuesContainerBackVideo().cloneTotalMainQueueBackVideo();
        List<TotalMainQTrack>   totalMainQTracksWOSounds = totalMainQueueBackVideo.getAllTracks();
        TrackList tracksWOSounds =  convertTotalMainQTracksToTrackList(totalMainQTracksWOSounds);

        TrackList allTracksResult  = new TrackList();
        // Each addTracksWODoubles result replaces allTracksResult, and the main-queue tracks are
        // added before the back-video ones.
        allTracksResult = TrackList.addTracksWODoubles(tracksWithSounds, allTracksResult );
        allTracksResult = TrackList.addTracksWODoubles(tracksWOSounds, allTracksResult );

        return allTracksResult;
    }

    public void clearAllQueues()
    {
        getQueuesWrapper().clearAllQueues();
    }

    protected QueuesWrapper getQueuesWrapper(){

        return Provider.getAppWrapper().getQueuesWrapper();
    }

    protected TrackList convertTotalMainQTracksToTrackList(List<TotalMainQTrack> totalMainQTrackList) throws Throwable{

        TrackList trackListResult  = new TrackList();

        // An entry is skipped when it is null, or when its player track or its track is null, so
        // the result can be shorter than the input. An input that CollectionUtilsFm.isEmpty
        // reports as empty gives an empty TrackList.
        if(CollectionUtilsFm.isEmpty(totalMainQTrackList) == false){

            for(TotalMainQTrack totalMainQTrack: totalMainQTrackList){

                if(totalMainQTrack != null){

                    if(totalMainQTrack.getPlayerTrack() != null){

                        PlaylistBaseTrack playlistBaseTrack = totalMainQTrack.getPlayerTrack().getTrack();

                        if(playlistBaseTrack != null){
                            trackListResult.add(playlistBaseTrack);
                        }
                    }
                }
            }
        }
        return trackListResult;
    }
}
