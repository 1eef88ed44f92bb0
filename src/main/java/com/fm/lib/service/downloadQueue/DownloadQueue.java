/*
 * Keeps the list of tracks waiting to be downloaded, plus the one item currently downloading, for
 * use from several threads. The list lives in a QItemsFtTime, whose change time getChangeTime
 * exposes, and is guarded by locking on that object. The current item sits in a Model guarded by
 * its own lock, and no method holds both locks at once. setCurrent moves an item out of the list
 * into the current slot, and insertAtZeroFromDownloadQueueTask pushes a copy back to the front
 * after dropping older entries with the same track ident.
 */
package com.fm.lib.service.downloadQueue;

import com.fm.core.DownloadQueueItem;
import com.fm.core.enums.DownloadQueueTrackEnum;
import com.fm.lib.app.Provider;
import com.fm.lib.core.QItemsFtTime;
import com.fm.libcore4all.core.Model;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;

import java.util.Iterator;
import java.util.List;

public class DownloadQueue {
	public static final int LIMIT_ALLOWED_FOR_AUDIO_ORDER = 10;
	public static final int LIMIT_ALLOWED_FOR_AUDIO_ORDER_WHEN_QUALITY_WAS_CHANGED = 2;// custom
	// value

	public static final int LIMIT_ALLOWED_FOR_ADVERT = 10;// custom value
	public static final int LIMIT_ALLOWED_FOR_USER_QUEUE = 10;// custom value
	public static final int LIMIT_ALLOWED_FOR_MAIN_SCHEDULE = 10;// custom value
	public static final int LIMIT_ALLOWED_FOR_BACK_SCHEDULE = 10;// custom value
	public static final int LIMIT_ALLOWED_FOR_SEARCH_PLAYLIST_ID = 10;// custom
																		// value
	public static final int LIMIT_ALLOWED_FOR_SEARCH_KARAOKE_ID = 10;// custom
	// value

	public static final int LIMIT_ALLOWED_FOR_USER_TYPE = 10;

	/**
	 * Upper bound on queue length checked by isEnableToAddNewTrackIdent: with 80 or more items
	 * queued, insertAtZeroFromDownloadQueueTask adds nothing.
	 */
	private static final int MAX_HASH_SIZE = 80;// custom value

	private volatile QItemsFtTime<DownloadQueueItem> items = new QItemsFtTime<DownloadQueueItem>();
	private volatile Model<DownloadQueueItem> currentModel = new Model<DownloadQueueItem>(
			null);

	/**
	 * Stops at the first item whose downloading track is marked ORDERS and skips null entries.
	 * Iterating under the items lock keeps other threads from changing the list mid-loop.
	 */
	public boolean isPresentOrderTracksInQueue() { // catch concurrentmofication
												   // exception
		boolean result = false;
		synchronized (this.items) {
			for (DownloadQueueItem item : this.items) {
				if (item != null) {
					if (item.getDownloadingTrack().getDownloadQueueTrackEnum() == DownloadQueueTrackEnum.ORDERS) {
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}

	public long getDataSizeInBytes() {
		long result = 0;
		synchronized (this.items) {
			for (DownloadQueueItem elem : this.items) {
				result += elem.getTrackDataSize();
			}
		}
		return result;
	}

	public int getSize() {
		int result = 0;
		synchronized (this.items) {
			result = this.items.size();
		}
		return result;
	}

	public long getChangeTime() {
		long result = 0;
		synchronized (this.items) {
			result = this.items.getChangeTime();
		}
		return result;
	}

	public void clear() {
		synchronized (this.items) {
			this.items.clear();
		}
	}

	public DownloadQueueItem getCurrent() {
		DownloadQueueItem result = null;
		synchronized (this.currentModel) {
			result = this.currentModel.getObject();
		}
		return result;
	}

	/**
	 * Returns the head of the list without removing it, or null when the list is empty.
	 */
	public DownloadQueueItem getFirst() {
		DownloadQueueItem result = null;
		synchronized (this.items) {
			if (!CollectionUtilsFm.isEmpty(this.items)) {
				result = this.items.get(0);
			}
		}
		return result;
	}

	/**
	 * Only the first list entry with a matching track ident is removed, because of the break, so
	 * further duplicates stay queued. A null argument skips the removal but still clears the
	 * current slot.
	 */
	public void setCurrent(DownloadQueueItem newCurrent) {
		if (newCurrent != null) {// we delete at any case
			synchronized (this.items) {
				for (Iterator<DownloadQueueItem> iterator = this.items
						.iterator(); iterator.hasNext();) {
					DownloadQueueItem itemToDel = iterator.next();
					if (itemToDel != null) {
						if (ObjectUtils.nullSafeEquals(
								itemToDel.getTrackIdent(),
								newCurrent.getTrackIdent())) {
							iterator.remove();
							break;
						}
					}
				}
			}
		}

		// If the outgoing current item had already started downloading, its track info is set to
		// error before it is replaced, and this also happens when the replacement is null.
		synchronized (this.currentModel) {
			DownloadQueueItem current = this.currentModel.getObject();
			if (current != null) {
				if (current.getTrackInfo() != null) {
					if (current.getTrackInfo().isDownloadStarted()) {
						current.getTrackInfo().setError();
					}
				}
			}
			current = newCurrent;
			this.currentModel.setObject(current);
		}
	}

	/**
	 * Example: with current ident C and list [A, B, A], passing an item with ident A removes both
	 * A entries and yields [copy of A, B]. Passing C or an empty ident, or calling with 80 or more
	 * items queued, changes nothing. The list receives the cloneMeAsSafe copy, not the argument
	 * itself.
	 */
	public void insertAtZeroFromDownloadQueueTask(DownloadQueueItem oldItem) {
		boolean enableToAdd = isEnableToAddNewTrackIdent(oldItem.getTrackIdent());
		if (enableToAdd) {
			removeAllTracksByTrackIdent(oldItem.getTrackIdent());
			final DownloadQueueItem newItem = oldItem
					.cloneMeAsSafe(this.getAppLogger());
			synchronized (this.items) {
				this.items.add(0, newItem);
			}
		}
	}

	protected IAppLogger getAppLogger() {
		return Provider.getAppLogger();
	}

	/**
	 * Unlike setCurrent, this removes every matching entry and reports whether any was removed. An
	 * empty ident returns false without taking the lock.
	 */
	protected boolean removeAllTracksByTrackIdent(String trackIdent) {
		boolean result = false;
		if (!StringUtils.isEmpty(trackIdent)) {
			synchronized (this.items) {
				for (Iterator<DownloadQueueItem> iterator = this.items
						.iterator(); iterator.hasNext();) {
					DownloadQueueItem itemToDel = iterator.next();
					if (itemToDel != null) {
						if (ObjectUtils.nullSafeEquals(
								itemToDel.getTrackIdent(), trackIdent)) {
							iterator.remove();
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * True only when the queue holds fewer than MAX_HASH_SIZE items, the ident is non-empty, and
	 * it differs from the current item's ident.
	 */
	protected boolean isEnableToAddNewTrackIdent(String trackIdent) {
		boolean result = false;
		if (this.items.size() < MAX_HASH_SIZE) {
			if (!StringUtils.isEmpty(trackIdent)) {
				boolean equalsToCurrent = isTrackIdentEqualsToCurrent(trackIdent);
				if (!equalsToCurrent) {
					result = true;
				}
			}
		}
		return result;
	}

	@SuppressWarnings("unused")
	protected boolean isTrackIdentPresentInItems(String trackIdent) {
		boolean result = false;
		synchronized (this.items) {
			if (!StringUtils.isEmpty(trackIdent)) {
				if (!CollectionUtilsFm.isEmpty(this.items)) {
					for (DownloadQueueItem elem : this.items) {
						if (ObjectUtils.nullSafeEquals(elem.getTrackIdent(),
								trackIdent)) {
							result = true;
						}
					}
				}
			}
		}
		return result;
	}

	protected boolean isTrackIdentEqualsToCurrent(String trackIdent) {
		boolean result = false;
		synchronized (this.currentModel) {
			DownloadQueueItem current = this.currentModel.getObject();
			if (current != null) {
				if (ObjectUtils.nullSafeEquals(current.getTrackIdent(),
						trackIdent)) {
					result = true;
				}
			}
		}
		return result;
	}

	public boolean remove(String trackIdent) {
		boolean result = false;
		result = removeAllTracksByTrackIdent(trackIdent);
		return result;
	}

	/**
	 * The copy is made under the items lock, so callers can iterate the returned list without
	 * holding that lock.
	 */
	public List<DownloadQueueItem> getQueueAsClone() {
		QItemsFtTime<DownloadQueueItem> result = null;
		synchronized (this.items) {
			result = this.items.cloneMe();
		}
		return result;
	}

}
