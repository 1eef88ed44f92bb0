/*
 * Owns a VisualUpdaterThread that the constructor creates and starts at once, and forwards event
 * adding and lookup by type to it. The thread's logger comes from Provider.
 */
package com.fm.lib.service;

import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.lib.app.Provider;
import com.fm.lib.service.tasks.VisualUpdaterThread;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.util.List;

public class VisualUpdaterProvider {

	private VisualUpdaterThread controllerThread = null;

	public VisualUpdaterProvider() {
		controllerThread = new VisualUpdaterThread() {

			@Override
			public IAppLogger getAppLogger() {
				return Provider.getAppLogger();
			}

		};
		controllerThread.startThread();
	}

	public void addEvent(VisualUpdaterEvent event) {
		controllerThread.addEvent(event);
	}

	public List<VisualUpdaterEvent> getEventsByType(VisualUpdaterEventType eventType) {
		return controllerThread.getEventsByType(eventType);
	}

	/**
	 * Returns -1 when no thread object exists.
	 */
	public long getThreadId() {
		long id = -1L;
		if (controllerThread != null) {
			id = controllerThread.getMyThreadId();
		}
		return id;
	}
}
