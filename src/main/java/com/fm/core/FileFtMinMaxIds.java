/*
 * Filled in by setters while a statistics file is written, then read back to send the file and to
 * know which playing-log records it covered.
 */
package com.fm.core;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A statistics file ready to send, with the ids of the records it holds.
 */
public class FileFtMinMaxIds {

    private File logFile;
    /**
     * Both ids start at -1 and have no getter in this class.
     */
    private long minId = -1;
    private long maxId = -1;
    private int countRecsToSend = 0;
    /**
     * The list is final and handed out directly, so callers add ids through getPlayingLogIds.
     */
    private final List<Long> playingLogIds = new ArrayList<>();

    public FileFtMinMaxIds() {
    }

    public File getLogFile() { return logFile; }
    public void setLogFile(File logFile) { this.logFile = logFile; }

    public void setMinId(long minId) { this.minId = minId; }

    public void setMaxId(long maxId) { this.maxId = maxId; }

    public int getCountRecsToSend() { return countRecsToSend; }
    public void setCountRecsToSend(int countRecsToSend) { this.countRecsToSend = countRecsToSend; }

    public List<Long> getPlayingLogIds() { return playingLogIds; }

    /** Nothing to send: no file written or no record in it. */
    public boolean isEmpty() {
        // For example, a file with countRecsToSend 3 but no ids in the list still counts as empty.
        return logFile == null || countRecsToSend <= 0 || playingLogIds.isEmpty();
    }
}
