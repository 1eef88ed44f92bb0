/*
 * Builds the ordered list of track entries shown in the track pane: the player's current track,
 * flagged as playing, first, then tracks from the total main queue (a TotalQueueTest1 of 10 in dev
 * mode). Each queue track is filtered by isEnableToAddNewOneTrackPane, and the walk stops at a
 * count cap or at one hour of user plus scheduled time. updateIndexesInList then sets each entry's
 * index to its list position. getNextTrackToPlay and determineNextTrack pick the entry after the
 * playing one. isEqualsListsByTotalMainQTrack compares a built list with the tracks already in the
 * pane.
 */
package com.fm.lib.provider;

import com.fm.core.AudioOrder;
import com.fm.core.TotalMainQTrack;
import com.fm.core.TrackFtFlagCurrPlaying;
import com.fm.core.enums.PrivacyQueueEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.core.TotalQueueTest1;
import com.fm.lib.core.interfaces.ITotalQueue;
import com.fm.lib.player.CustomPlayer;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.SerializationUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TrackListPaneDataProvider {

	/**
	 * Cap on list entries, counted together with the playing entry because the size check runs on
	 * the whole result list.
	 */
	public static final int MAX_BUSY_PANES = 200;
	
	public List<TrackFtFlagCurrPlaying> createQueueToShowWOFirstCurrPlayingTrack(boolean devMode) throws Throwable {
		ThreadType.checkNoVisualThread();
		// The caller must also not be on the thread whose id the visual updater provider reports.
		ThreadType.checkNoDisabledThread(getVisualUpdaterProviderThreadId());
		
		List<TrackFtFlagCurrPlaying> result = createQueueToShowInner(devMode, false);
		
		//Delete 'curr_playing' track from result list:
		if (!CollectionUtilsFm.isEmpty(result)) {
			// Only position 0 is checked, since createQueueToShowInner adds the playing entry
			// first and is the only place that sets the flag to true.
			Iterator<TrackFtFlagCurrPlaying> iterator = result.iterator();
			if (iterator.hasNext()) {
				TrackFtFlagCurrPlaying trackFtFlagCurrPlaying = iterator.next();
				if (trackFtFlagCurrPlaying.isCurrPlaying()) {
					iterator.remove();
				}
			}
		}
		
		// Re-indexing after the removal makes the indexes start at zero again, e.g. [curr 0, A 1,
		// B 2] becomes [A 0, B 1].
		result = updateIndexesInList(result);
		
		return result;
	}
	
	public List<TrackFtFlagCurrPlaying> createQueueToShow(boolean devMode) throws Throwable {
		ThreadType.checkNoVisualThread();
				
		List<TrackFtFlagCurrPlaying> result = createQueueToShowInner(devMode, false);
		return result;
	}
	
	protected List<TrackFtFlagCurrPlaying> createQueueToShowInner(boolean devMode, boolean makeJustToKnowNextTrack) throws Throwable  {
		ThreadType.checkNoVisualThread();
		
		// When only the next track is wanted, two entries are enough: the playing entry plus one
		// queue track.
		int MAX_COUNT_ON_TASK_PANELS = MAX_BUSY_PANES;
		if (makeJustToKnowNextTrack) {
			MAX_COUNT_ON_TASK_PANELS = 2;
		}
		
		ITotalQueue totalMainQueue = getTotalMainQueueToShowTrackPanes(devMode);
				
		//1. Adding new TaskPanes...
		List<TrackFtFlagCurrPlaying> result = new ArrayList<>();
		
		TotalMainQTrack currPlayingTrack = createCurrPlayingTrack();
		if (currPlayingTrack != null) {
			TrackFtFlagCurrPlaying trackFtFlagCurrPlaying = new TrackFtFlagCurrPlaying(currPlayingTrack, true);
			result.add(trackFtFlagCurrPlaying);
		}
		
		if (totalMainQueue.size() > 0) {
			long userTracksDurationSec = 0, scheduleTracksDurationSec = 0;
			
			List<TotalMainQTrack> totalMainQTracks = totalMainQueue.getAllTracks();
			
				int lastTrackIndex = totalMainQTracks.size() - 1;
				boolean enableToAdd = false;
				int index = -1;
				for ( TotalMainQTrack totalMainQTrack : totalMainQTracks ) {
					index++;
					
					// The duration totals passed in cover only tracks already added, so a track is
					// judged before its own length counts.
					enableToAdd = isEnableToAddNewOneTrackPane(index, lastTrackIndex, totalMainQTrack, userTracksDurationSec, scheduleTracksDurationSec, currPlayingTrack);
					if (enableToAdd) {
						TrackFtFlagCurrPlaying trackFtFlagCurrPlaying = new TrackFtFlagCurrPlaying(totalMainQTrack, false);
						result.add(trackFtFlagCurrPlaying);
						
						if ( totalMainQTrack.getQueueId() == PrivacyQueueEnum.USER_QUEUE ) {
							userTracksDurationSec += totalMainQTrack.getPlayerTrack().getTrack().durationSeconds;
						}
						if (totalMainQTrack.getQueueId() == PrivacyQueueEnum.SCHEDULED_QUEUE) {
							scheduleTracksDurationSec += totalMainQTrack.getPlayerTrack().getTrack().durationSeconds;
						}
	
						@SuppressWarnings("unused")
						int iu = result.size();
					}
					
					// Only user and scheduled tracks count toward the hour; e.g. 2400 s user plus
					// 1300 s scheduled gives 3700, so the walk stops.
					if (userTracksDurationSec + scheduleTracksDurationSec >= 60 * 60)
						break;
					
					int oneTrackPaneListNewSize = result.size();
					// With makeJustToKnowNextTrack and a playing track, this stops right after the
					// first accepted queue track.
					if ( oneTrackPaneListNewSize >= MAX_COUNT_ON_TASK_PANELS ) {
						break;
					}
				}
		}
		
		result = updateIndexesInList(result);
		
		return result;
	}
	
	/**
	 * Updates the index of each entry's TotalMainQTrack in place and returns the same list; a null
	 * or empty list comes back unchanged.
	 */
	protected List<TrackFtFlagCurrPlaying> updateIndexesInList(List<TrackFtFlagCurrPlaying> result) {
		if (!CollectionUtilsFm.isEmpty(result)) {
			for (int i = 0; i < result.size(); i++) {
				TrackFtFlagCurrPlaying trackFtFlagCurrPlaying = result.get(i);
				trackFtFlagCurrPlaying.getTotalMainQTrack().setIndex(i);
			}
		}
		return result;
	}

	private ITotalQueue getTotalMainQueueToShowTrackPanes(boolean devMode) throws Throwable {
		ITotalQueue totalMainQueue = null;
		
		if (devMode) {
		
			totalMainQueue = new TotalQueueTest1(10);
			
		} else {
			totalMainQueue = Provider.getAppWrapper().getQueuesWrapper().getQueuesContainer().cloneTotalMainQueue();
		}
		
		return totalMainQueue;
	}

	/**
	 * Returns null when there is no player, otherwise whatever getCurrentTrackAsClone returns.
	 */
	protected TotalMainQTrack createCurrPlayingTrack() throws Throwable {
		ThreadType.checkNoVisualThread();
		
		TotalMainQTrack currTrack = null;
		CustomPlayer customPlayer = getCustomPlayer();
		if (customPlayer != null) {
			currTrack = customPlayer.getCurrentTrackAsClone();
		}
		return currTrack;
	}

	protected CustomPlayer getCustomPlayer() {
		CustomPlayer customPlayer = Provider.getAppWrapper().getPlayer();
		return customPlayer;
	}

	protected boolean isEnableToAddNewOneTrackPane(int index, int lastIndex, TotalMainQTrack totalMainQTrack
														, long userTracksDurationSec, long scheduleTracksDurationSec, TotalMainQTrack currPlayingTrack) throws Throwable {
		ThreadType.checkNoVisualThread();
		
		boolean enableToAdd = true;
		
		// For the first queue track only: if both it and the playing track are orders with equal
		// server ids, it is skipped so the same order is not listed twice.
		if ( index == 0 && 
			 currPlayingTrack != null && currPlayingTrack.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE ) {
			
			if ( totalMainQTrack != null && totalMainQTrack.getQueueId() == PrivacyQueueEnum.ORDERS_QUEUE ) {
				AudioOrder audioOrder1 = currPlayingTrack.getPlayerTrack().audioOrder;
				AudioOrder audioOrder2 = totalMainQTrack.getPlayerTrack().audioOrder;
				if ( ObjectUtils.nullSafeEquals(audioOrder1.getServerId(), audioOrder2.getServerId())) {
					enableToAdd = false;
				}
			}
			
		}
		
		// A silence track at the last queue position is never added, so the list does not end on
		// silence.
		if ( index >= lastIndex && 
			 totalMainQTrack.getQueueId() == PrivacyQueueEnum.SILENCE_QUEUE ) {
			enableToAdd = false;
		}
		
		// User time alone reaching 3600 s rejects the track; otherwise the user plus scheduled sum
		// is tested against the same hour.
		if (userTracksDurationSec >= 60 * 60)
			enableToAdd = false;
		else {
			long userFtScheduleDuration = userTracksDurationSec + scheduleTracksDurationSec;
			if (userFtScheduleDuration >= 60 * 60)
				enableToAdd = false;
		}
		
		return enableToAdd;
	}

	protected SerializationUtils getSerializationUtils() {
		return SerializationUtils.getInstance();
	}

	protected IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}

	/**
	 * Returns a clone of the first entry after the playing-track entry, or null when the short list
	 * has no such entry.
	 */
	public TrackFtFlagCurrPlaying getNextTrackToPlay(boolean devMode) throws Throwable {
		ThreadType.checkNoVisualThread();
		
		TrackFtFlagCurrPlaying result = null;
		
		List<TrackFtFlagCurrPlaying> trackFtFlagCurrPlayingList = createQueueToShowInner(devMode, true);
		if (!CollectionUtilsFm.isEmpty(trackFtFlagCurrPlayingList)) {
			// Skips the playing entry when there is one; if only that entry exists, the size test
			// fails and null is returned.
			int nextIndex = trackFtFlagCurrPlayingList.get(0).isCurrPlaying() ? 1 : 0;
			if (trackFtFlagCurrPlayingList.size() > nextIndex) {
				TrackFtFlagCurrPlaying nextTrack = trackFtFlagCurrPlayingList.get(nextIndex);
				result = (TrackFtFlagCurrPlaying) getSerializationUtils().cloneAsSafe(getAppLogger(), nextTrack, false);
			}
		}

		return result;
	}
	
	protected long getVisualUpdaterProviderThreadId() {
		return Provider.getAppWrapper().getVisualUpdaterProvider().getThreadId();
	}

	/**
	 * Returns the first entry that is not the playing one, or null for an empty list or a list
	 * holding only the playing entry.
	 */
	public static TotalMainQTrack determineNextTrack(List<TrackFtFlagCurrPlaying> tracksToShow) {
		TotalMainQTrack result = null;

		if (!CollectionUtilsFm.isEmpty(tracksToShow)) {
			TrackFtFlagCurrPlaying trackFtFlagCurrPlaying = tracksToShow.get(0);
			if (trackFtFlagCurrPlaying.isCurrPlaying()) {
				if (tracksToShow.size() >= 2) {
					trackFtFlagCurrPlaying = tracksToShow.get(1);
					result = trackFtFlagCurrPlaying.getTotalMainQTrack();
				}
			}
			else {
				result = trackFtFlagCurrPlaying.getTotalMainQTrack();
			}
		}

		return result;
	}
	
	/**
	 * Lists match only when both are empty or null, or when they have the same size and every
	 * position holds equal tracks by nullSafeEquals. The loop stops at the first mismatch, so j
	 * then stays below commonCount.
	 */
	public static boolean isEqualsListsByTotalMainQTrack(List<TrackFtFlagCurrPlaying> tracksToShow, List<TotalMainQTrack> tracksInPane) throws Throwable {
		ThreadType.checkNoVisualThread();
		
		boolean equals = false;
		
		if ( CollectionUtilsFm.isEmpty(tracksToShow) && CollectionUtilsFm.isEmpty(tracksInPane) ) {
			equals = true;
		}
		else if ( !CollectionUtilsFm.isEmpty(tracksToShow) && !CollectionUtilsFm.isEmpty(tracksInPane) && tracksToShow.size() == tracksInPane.size() ) {
			int commonCount = tracksToShow.size();
			int j = 0;
			int index = -1;
			for ( TrackFtFlagCurrPlaying trackFtFlagCurrPlaying1 : tracksToShow ) {
				index++;
				TotalMainQTrack trackFrom1 = trackFtFlagCurrPlaying1.getTotalMainQTrack();
				TotalMainQTrack trackFrom2 = tracksInPane.get(index);
				if ( ObjectUtils.nullSafeEquals(trackFrom1, trackFrom2) ) {
					j++;
				}
				else
					break;
			}
			if ( j == commonCount ) {
				equals = true;
			}
		}
		
		return equals;
	}
	
}
