/*
 * Turns each presenter callback into a single prefixed text line, and feeds licence-key input back
 * to the presenter. Formatting happens on the caller's thread. All output goes through print,
 * which locks the stream, so lines from presenter threads and from the input thread stay whole.
 * Status, alert and position lines keep their last printed state under the view's own lock so
 * repeats can be dropped. The first showLicenseKeyEditor starts one daemon reader thread for the
 * life of the view. After that, the volatile editor and closed flags decide what the reader does
 * with each line.
 */
package com.fm.desktop;

import com.fm.core.Alert;
import com.fm.core.MainViewPlayerInfo;
import com.fm.core.MainViewStatusInfo;
import com.fm.core.PlayerTrack;
import com.fm.core.ProgressEventParam;
import com.fm.core.SoundOptions;
import com.fm.core.TotalMainQTrack;
import com.fm.lib.app.MainView;
import com.fm.lib.app.MainViewPresenter;
import com.fm.lib.player.VideoPlayerPresenter;
import com.fm.providers.SoundCacheProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The main view of the console program: each call of the presenter becomes one readable line on
 * standard output ("[view] ..."). Repeats of the same status or alert line are not printed again,
 * and the player position is printed at most every {@value #POSITION_PRINT_INTERVAL_MS} ms (or
 * when it jumps back), so the screen stays readable.
 * <p>
 * It is also the licence key editor: while the presenter has the editor shown, a line typed on
 * standard input is passed to {@link MainViewPresenter#onSubmitLicenseKey(String)}, on the input
 * thread (never the UI thread). There is no video output, so there is no video player presenter.
 */
public class ConsoleMainView implements MainView {

    /**
     * Package-visible so the class comment can show the value.
     */
    static final long POSITION_PRINT_INTERVAL_MS = 5_000;

    private final MainViewPresenter presenter;
    private final InputStream in;
    private final PrintStream out;

    /**
     * Volatile because presenter calls write it and the input thread reads it without a lock.
     */
    private volatile boolean licenseKeyEditorShown = false;
    /**
     * Only close sets this, and it never goes back to false, so a closed view stays invisible and
     * the reader stops after its next line.
     */
    private volatile boolean closed = false;
    /**
     * Guarded by the synchronized startInputThreadIfNeed. It is set once and never cleared, so a
     * reader that has ended is not restarted.
     */
    private Thread inputThread;

    /**
     * The last printed status and alert lines, guarded by this. A null value means nothing has
     * been printed yet, so the first update always prints.
     */
    private String lastStatuses;
    private String lastAlerts;
    private long lastPositionPrintMs = 0;
    /**
     * Starts at -1 so no real position counts as a jump back. The first position still prints
     * because lastPositionPrintMs of 0 makes the elapsed time huge.
     */
    private long lastPrintedPosition = -1;

    public ConsoleMainView(MainViewPresenter presenter, InputStream in, PrintStream out) {
        this.presenter = presenter;
        this.in = in;
        this.out = out;
    }

    @Override
    public void close() {
        // Repeated calls print "closed" only once.
        if (closed) {
            return;
        }
        closed = true;
        // Clears the editor flag so any line already on its way to the reader is ignored and not
        // submitted.
        licenseKeyEditorShown = false;
        print("closed");
    }

    @Override
    public boolean isVisible() {
        return !closed;
    }

    @Override
    public void updateTitle(String stationLongTitle, String shortStationTitle) {
        // A blank long title becomes a placeholder, and a blank short title is left out with its
        // separator.
        print("title: " + nonEmpty(stationLongTitle, "(no place yet)")
                + (isEmpty(shortStationTitle) ? "" : " | " + shortStationTitle));
    }

    @Override
    public void updateStatuses(List<MainViewStatusInfo> statuses) {
        StringBuilder sb = new StringBuilder("status:");
        for (MainViewStatusInfo status : statuses) {
            // Each entry becomes " title=value;" with the type name standing in for a blank title
            // and "-" for a blank value. For example, title Net, value ok and no warning gives
            // "status: Net=ok;".
            sb.append(' ').append(isEmpty(status.title) ? status.type.name() : status.title).append('=')
                    .append(nonEmpty(status.value, "-")).append(status.warning ? " (!)" : "").append(';');
        }
        String line = sb.toString();
        // Compare and store happen under one lock, so two threads sending the same line print it
        // only once.
        synchronized (this) {
            if (line.equals(lastStatuses)) {
                return;
            }
            lastStatuses = line;
        }
        print(line);
    }

    @Override
    public void updateAlerts(List<Alert> alerts) {
        StringBuilder sb = new StringBuilder("alerts:");
        // An empty list still yields a line ("alerts: none") and goes through the same repeat
        // check.
        if (alerts.isEmpty()) {
            sb.append(" none");
        }
        for (Alert alert : alerts) {
            // The alert text is flattened to one line so one alert cannot break the
            // one-line-per-call output.
            sb.append(" [").append(alert.subtype).append(' ').append(alert.applicationAlertsEnum).append("] ")
                    .append(oneLine(alert.text)).append(';');
        }
        String line = sb.toString();
        synchronized (this) {
            if (line.equals(lastAlerts)) {
                return;
            }
            lastAlerts = line;
        }
        print(line);
    }

    @Override
    public void showProgressInfo(ProgressEventParam progressEventParam) {
        // A null parameter is printed, not thrown, so a bad progress event does not break the
        // caller.
        if (progressEventParam == null) {
            print("progress: (unreadable)");
            return;
        }
        // A percentage is appended only when it is above zero, so 0% and negative values show text
        // only.
        print("progress: " + oneLine(progressEventParam.getAnyText())
                + (progressEventParam.getProgressInPercents() > 0 ? " " + progressEventParam.getProgressInPercents() + "%" : ""));
    }

    @Override
    public void hideProgressInfo() {
        print("progress: hidden");
    }

    /**
     * Shows the editor: from now on a typed line is taken as the licence key.
     */
    @Override
    public void showLicenseKeyEditor() {
        // The editor state flips before the thread starts, so the first line read is already
        // accepted. The announcement prints only on a hidden-to-shown change.
        boolean wasShown = licenseKeyEditorShown;
        licenseKeyEditorShown = true;
        // Runs on every show, but the thread is created only the first time, and never when the
        // view has no input stream.
        startInputThreadIfNeed();
        if (!wasShown) {
            print("licence key editor shown: type the licence key and press Enter");
        }
    }

    @Override
    public void hideLicenseKeyEditor() {
        boolean wasShown = licenseKeyEditorShown;
        licenseKeyEditorShown = false;
        // Hiding an editor that was already hidden prints nothing.
        if (wasShown) {
            print("licence key editor hidden");
        }
    }

    @Override
    public void showLicenseKeyError(String licenseKeyError) {
        print("licence key error: " + oneLine(licenseKeyError));
    }

    @Override
    public void showPlayerFragment(MainViewPlayerInfo info) {
        if (info == null) {
            print("player: none");
            return;
        }
        // Earlier flags win. For example, an info with both playing and pause set shows "playing",
        // and blocked overrides everything.
        String state = info.blocked ? "blocked" : info.playing ? "playing" : info.pause ? "paused"
                : info.stopped ? "stopped" : info.ready ? "ready" : "not ready";
        String track = isEmpty(info.trackName) ? "(no track)"
                : info.trackName + (isEmpty(info.trackArtist) ? "" : " - " + info.trackArtist);
        print("player: " + state + (info.silenceMode ? " (silence)" : "") + " | " + track + " | "
                + time(info.positionMs) + " / " + time(info.durationMs));
    }

    @Override
    public void hidePlayerFragment() {
        print("player: hidden");
    }

    /**
     * The presenter passes the position and the duration in milliseconds.
     */
    @Override
    public void updatePlayerPosition(long playerPositionInSeconds, long playerPositionInPercent) {
        // The clock is read outside the lock, and the parameters are printed through time(), which
        // treats them as milliseconds.
        long now = System.currentTimeMillis();
        synchronized (this) {
            // Moving backwards, for example after a seek or a new track, prints at once and skips
            // the interval check.
            boolean jumpedBack = playerPositionInSeconds < lastPrintedPosition;
            // With a 5000 ms interval, a call 2000 ms after the last print returns without
            // printing unless the position went back.
            if (!jumpedBack && now - lastPositionPrintMs < POSITION_PRINT_INTERVAL_MS) {
                return;
            }
            lastPositionPrintMs = now;
            lastPrintedPosition = playerPositionInSeconds;
        }
        print("position: " + time(playerPositionInSeconds) + " / " + time(playerPositionInPercent));
    }

    @Override
    public void onFinishLoading() {
        print("loading finished");
    }

    @Override
    public void showVideoPlayer() {
        print("video: shown (no video output on the console)");
    }

    @Override
    public void hideVideoPlayer() {
        print("video: hidden");
    }

    @Override
    public void showPreloader() {
        print("loading...");
    }

    @Override
    public void removePreloader() {
        print("ready");
    }

    @Override
    public void showFtAutoHideInfoPanelAsSafe() {
        print("info panel shown");
    }

    @Override
    public void setBlackBgOfVideo() {
        print("video: black background");
    }

    /**
     * No video surface on the console.
     */
    @Override
    public VideoPlayerPresenter getVideoPlayerPresenter() {
        return null;
    }

    @Override
    public void updateSoundOptionsAtForms() throws Throwable {
        // Volumes are read from the shared sound cache at the time of the call, not passed in by
        // the presenter.
        SoundOptions options = SoundCacheProvider.getInstance().getCurrSoundOptionsAsSafe();
        print("sound: general " + options.getVolumeGeneral() + "%, music " + options.getVolumeMainSound()
                + "%, announces " + options.getVolumeAnnounces() + "%, orders " + options.getVolumeOrders() + "%");
    }

    @Override
    public void showOrHideInformationContainer() {
        print("information panel toggled");
    }

    @Override
    public void updateTotalMainQueueInFormsInBackThread() throws Throwable {
        print("main queue changed");
    }

    @Override
    public void updatePlaylistsInBackThread() throws Throwable {
        print("playlists changed");
    }

    @Override
    public void updateAnnouncesInBackThread() throws Throwable {
        print("announces changed");
    }

    @Override
    public void updateTracksHistoryInBackThread() throws Throwable {
        print("track history changed");
    }

    @Override
    public void updateOpacityAfterTongueClick(boolean changeOpacity) throws Throwable {
        print("info panel opacity " + (changeOpacity ? "changed" : "kept"));
    }

    @Override
    public void updateFormsWhenServicesWasChanged() throws Throwable {
        print("services changed");
    }

    @Override
    public void updateNotificationsButtonWhenNewAlertsCome(boolean isAnyEnabled) throws Throwable {
        print(isAnyEnabled ? "new notifications" : "no new notifications");
    }

    @Override
    public void showWarningWindowIfTracksCanNotSkip(TotalMainQTrack totalMainQTrack) {
        // A null queue track is passed on as a null player track, so the warning still prints.
        PlayerTrack playerTrack = totalMainQTrack == null ? null : totalMainQTrack.getPlayerTrack();
        print("warning: the current track can not be skipped or paused ("
                + PlayerTrack.getPlayerTrackInfoToLog(playerTrack) + ")");
    }

    // ------------------------------------------------------------------------------------------

    private synchronized void startInputThreadIfNeed() {
        // Leaves the editor flag set when there is no input stream, so the editor shows but can
        // never receive a key.
        if (inputThread != null || in == null) {
            return;
        }
        inputThread = new Thread(this::readInput, "fm-console-input");
        // Daemon, so a reader blocked on standard input never keeps the JVM alive after the main
        // thread's wait ends.
        inputThread.setDaemon(true);
        inputThread.start();
    }

    /**
     * Runs on the input thread: each line typed while the editor is shown goes to the presenter.
     */
    private void readInput() {
        // The reader is closed when the loop ends, which also closes the wrapped input stream.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            // The closed flag is checked only between lines, so a read that is already blocked
            // ends only when the next line or the end of input arrives.
            while (!closed && (line = reader.readLine()) != null) {
                if (!licenseKeyEditorShown) {
                    print("input ignored: the licence key editor is not shown");
                    continue;
                }
                try {
                    // Surrounding whitespace is trimmed before the key reaches the presenter.
                    presenter.onSubmitLicenseKey(line.trim());
                } catch (Throwable t) {
                    print("licence key not taken: " + t);
                }
            }
        } catch (IOException ex) {
            print("standard input closed: " + ex.getMessage());
        }
    }

    private void print(String line) {
        // Locks the stream itself, so any other writer that locks the same stream cannot split a
        // line.
        synchronized (out) {
            out.println("[view] " + line);
            out.flush();
        }
    }

    private static boolean isEmpty(String s) {
        // A whitespace-only string counts as empty.
        return s == null || s.trim().isEmpty();
    }

    private static String nonEmpty(String s, String otherwise) {
        return isEmpty(s) ? otherwise : s;
    }

    private static String oneLine(String s) {
        // Carriage returns are removed and line feeds become spaces, so multi-line text prints as
        // one line.
        return s == null ? "" : s.replace("\r", "").replace('\n', ' ').trim();
    }

    private static String time(long ms) {
        // Negative values clamp to zero. For example, 125000 ms gives 125 s and prints "2:05", and
        // -1 prints "0:00".
        long s = Math.max(0L, ms) / 1000;
        return String.format("%d:%02d", s / 60, s % 60);
    }
}
