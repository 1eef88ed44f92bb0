/*
 * Mutable result holder whose file list starts empty and modifiable and whose flag starts false.
 * setFilesToDel stores the given list itself, so this object and the caller that passed the list
 * share it.
 */
package com.fm.core;

import java.util.ArrayList;
import java.util.List;

/** Result of refreshing the second-screen web files: whether files changed and what to delete. */
public class UpdateSSResult {

    private List<String> filesToDel = new ArrayList<>();
    private boolean ssFilesWasUpdatedReally = false;

    public UpdateSSResult() {
    }

    public List<String> getFilesToDel() { return filesToDel; }
    public void setFilesToDel(List<String> filesToDel) { this.filesToDel = filesToDel; }

    public boolean isSsFilesWasUpdatedReally() { return ssFilesWasUpdatedReally; }
    public void setSsFilesWasUpdatedReally(boolean ssFilesWasUpdatedReally) { this.ssFilesWasUpdatedReally = ssFilesWasUpdatedReally; }
}
