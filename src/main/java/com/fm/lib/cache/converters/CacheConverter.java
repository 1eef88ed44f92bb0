/*
 * Base for one-off cache migration steps: execute stores the listener and resets progress, then
 * runs the subclass's doExecute, which reports through publishProgress.
 */
package com.fm.lib.cache.converters;

public abstract class CacheConverter {
    private int percentDone;
    private String processName;

    protected PublishProgress progress;

    protected int getPercentDone() {
        return percentDone;
    }

    protected String getProcessName() {
        return processName;
    }

    public void execute(PublishProgress progress) {
        this.progress = progress;
        percentDone = 0;
        processName = "";

        doExecute();
    }

    protected abstract void doExecute();

    protected void publishProgress(String processName, int percentDone) {
        int oldPercent = this.percentDone;
        this.percentDone = percentDone;
        this.processName = processName;

        // The listener hears only changes of percentage, so calls repeating the same percent stay
        // silent even when the process name changed.
        if (progress != null && Math.abs(percentDone - oldPercent) > 0) {
            progress.onProgress(this.processName, this.percentDone);
        }
    }

    public interface PublishProgress {
        void onProgress(String processName, int percentDone);
    }
}
