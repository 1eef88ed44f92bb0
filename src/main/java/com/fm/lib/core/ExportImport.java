/*
 * Exports every stored track and each cached playlist as quoted, comma-separated UTF-8 text files,
 * zips them and copies the archive under the web server root. It also imports one such text file
 * back into a user playlist. Both work as AsyncRXTask subclasses: doInBackground does the file and
 * database work and returns a success flag, onProgressUpdate turns published percentages into a
 * progress alert, and onPreExecute and onPostExecute set and clear the matching process and done
 * alerts. Failures are caught inside doInBackground, kept in an error string and shown as an error
 * alert once the task ends.
 */
package com.fm.lib.core;

import com.fm.core.AnyPlaylist;
import com.fm.core.ExportTrackInfo;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.ProgressEventParam;
import com.fm.core.TrackList;
import com.fm.core.TrackListFtPlaylistTracks;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.ProgressEventType;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;
import com.fm.utils.FileUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExportImport {

    private static final String TAG = ExportImport.class.getName();

    /**
     * Archive name, used both for the temporary zip in the export folder and for the published
     * copy under static/.
     */
    public static final String PLAYLIST_ARCHIVE = "playlists.zip";

    private static final String FIELD_SEPARATOR = ",";
    private static final String FILE_EXTENTION = ".txt";
    private static final String EXPORT_CODEPAGE = "UTF-8";

    /**
     * Characters that prepareFileName replaces with an underscore so a playlist name can serve as
     * a file name, e.g. "Rock/Pop?" becomes "Rock_Pop_".
     */
    private static final String[] RESERVED_CHARS = {"?", ":", "\"", "*", "|", "/", "<", ">", "\\", "'"};

    /**
     * Published location is <web server root>/static/playlists.zip; each successful export deletes
     * and replaces it.
     */
    public static File getExportFile() {
        return new File(Config.getWebServerRoot(), "static/" + PLAYLIST_ARCHIVE);
    }

    /**
     * Builds the archive in the background; progress advances one step per cached playlist plus
     * four fixed steps.
     */
    public static class PlaylistExporter extends AsyncRXTask<Void, Integer, Boolean> {

        private final static String TAG = "PlaylistExporter";

        /**
         * Localized failure text set in doInBackground and read in onPostExecute; empty means
         * there is no message to show.
         */
        protected String error = "";

        public void executeThread() {
            execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Four extra steps cover start, the all-tracks query, the all-tracks file and the zip.
            // With 6 playlists stepCount is 10: the first report is 1*100/10 = 10 percent, each
            // playlist adds 10, and the step after zipping reaches 10*100/10 = 100.
            int stepCount = RuntimeCache.getInstance().getAllPlaylistsClone().size() + 4;
            int step = 1;
            publishProgress(step * 100 / stepCount);
            AppWrapper app = Provider.getAppWrapper();
            try {
                // The export folder is deleted and recreated so each run starts from an empty
                // folder; the one-second pause sits between the delete and mkdirs.
                File tmpFolder = new File(Config.getTempFolder(), "export");
                if (tmpFolder.exists()) {
                    FileUtils.deleteRecursive(tmpFolder);
                }
                sleep(1000);
                tmpFolder.mkdirs();

                // Absolute paths of the non-empty text files to put in the archive; exportFile
                // returns null for an empty track list, so such playlists are left out.
                ArrayList<String> files = new ArrayList<String>();

                List<ExportTrackInfo> list = app.getDbApi().getDbApiRead().exportAllTracks();
                publishProgress(++step * 100 / stepCount);
                // The all-tracks file takes a localized name, so its file name follows the current
                // language.
                File file = exportFile(tmpFolder, Localization.getString(StringKeyFm.playlist_all_filename), list);
                if (file != null && file.length() > 0) {
                    files.add(file.getAbsolutePath());
                }
                publishProgress(++step * 100 / stepCount);

                // Each playlist's tracks are read from the database by its id and written to a
                // file named after the playlist.
                List<AnyPlaylist> playlists = RuntimeCache.getInstance().getAllPlaylistsClone();
                for (AnyPlaylist playlist : playlists) {
                    file = exportFile(tmpFolder, playlist.getName(), app.getDbApi().getDbApiRead().exportPlaylistTracks(playlist.getId()));
                    if (file != null && file.length() > 0) {
                        files.add(file.getAbsolutePath());
                    }
                    publishProgress(++step * 100 / stepCount);
                }

                // The zip is built in the export folder from the collected paths; a null result
                // skips publishing, yet the task still returns true.
                File zipFile = FilesUtilsAll.getInstance().createZipFile(tmpFolder, PLAYLIST_ARCHIVE, files);
                publishProgress(++step * 100 / stepCount);
                if (zipFile != null) {
                    // The old published archive is deleted before the new one is copied in, and
                    // the temporary zip is removed afterwards.
                    File exportFile = getExportFile();
                    exportFile.delete();
                    sleep(500);
                    FileUtils.copyFile(getAppLogger(), zipFile, exportFile);
                    zipFile.delete();
                }
            } catch (Exception e) {
                // The message is the localized failure prefix, a newline, then the exception text;
                // returning false makes onPostExecute show it.
                error = Localization.getString(StringKeyFm.err_message_export_failed) + "\n" + ConvertUtils.getInstance().getExceptionMessage(e);
                getAppLogger().logError(TAG, "Export playlists failed", e);
                return false;
            }
            return true;
        }

        protected IAppLogger getAppLogger() {
            return Provider.getAppLogger();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // values[0] is the percentage passed to publishProgress; the alert text is the same
            // for every update.
            ProgressEventParam progressEventParam = new ProgressEventParam(ProgressEventType.ANY_PROGRESS_IN_PERCENTS, Localization.getString(StringKeyFm.alert_export_playlist_process),values[0], 0);
            Provider.getAppWrapper().getAlerts().setProgressAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_PROCESS_ALERT, ApplicationAlertsType.TYPE_INFO, progressEventParam);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clears a done alert left over from an earlier export before the in-progress alert
            // appears.
            Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_DONE_ALERT);
            Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_PROCESS_ALERT, Localization.getString(StringKeyFm.alert_export_playlist_process), ApplicationAlertsType.TYPE_INFO);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the progress alert is swapped for the done alert; on failure both are
            // cleared and only the error, if any, is shown.
            if (result) {
                Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_PROCESS_ALERT);
                Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_DONE_ALERT, Localization.getString(StringKeyFm.alert_export_playlist_done), ApplicationAlertsType.TYPE_INFO);
            } else {
                if (!StringUtils.isEmpty(error)) {
                    Provider.getAppWrapper().getAlerts().setError(error);
                }
                Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_PROCESS_ALERT);
                Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.EXPORT_PLAYLIST_DONE_ALERT);
            }
        }

        /**
         * An InterruptedException is swallowed here, so the method returns early and the thread's
         * interrupt flag stays cleared.
         */
        private void sleep(int msec) {
            try {
                Thread.sleep(msec);
            } catch (Exception e) {
            }
        }

        /**
         * Wraps a value in double quotes and turns any embedded double quote into a single quote,
         * so "Say "Hi"" is written as "Say 'Hi'"; value must not be null.
         */
        private Appendable appendQuotedField(Appendable buffer, String value) throws IOException {
            return buffer.append("\"").append(value.replace("\"", "'")).append("\"");
        }

        /**
         * Each replace covers every occurrence of that character; the contains check only skips
         * calls that would change nothing.
         */
        private String prepareFileName(String filename) {
            for (int i = 0; i < RESERVED_CHARS.length; ++i) {
                if (filename.contains(RESERVED_CHARS[i])) {
                    filename = filename.replace(RESERVED_CHARS[i], "_");
                }
            }
            return filename;
        }

        /**
         * Writes one line per track as "ident","name","artist" ending in CRLF. An empty list
         * returns null without creating a file, and an existing file with the same name is
         * replaced.
         */
        private File exportFile(File folder, String playlistName, List<ExportTrackInfo> list) throws IOException {
            if (list.isEmpty()) {
                return null;
            }

            File file = new File(folder, prepareFileName(playlistName) + FILE_EXTENTION);
            if (file.exists()) {
                file.delete();
            }

            sleep(100);

            FileOutputStream fileStream = new FileOutputStream(file);
            try {
                OutputStreamWriter writer = new OutputStreamWriter(fileStream, EXPORT_CODEPAGE);
                try {
                    for (int i = 0; i < list.size(); ++i) {
                        ExportTrackInfo track = list.get(i);
                        appendQuotedField(writer, track.ident).append(FIELD_SEPARATOR);
                        appendQuotedField(writer, track.name).append(FIELD_SEPARATOR);
                        appendQuotedField(writer, track.artist);
                        writer.append("\r\n");
                    }
                } finally {
                    // closing the writer also closes the underlying stream
                    writer.close();
                    // Closing the writer also closed the stream, so nulling it means the outer
                    // finally closes the stream only when the OutputStreamWriter constructor
                    // threw.
                    fileStream = null;
                }
            } finally {
                if (fileStream != null) {
                    fileStream.close();
                }
            }

            return file;
        }

    }

    /**
     * Imports one text file into the user playlist named after the file, creating that playlist
     * when no cached playlist has the name.
     */
    public static class PlaylistImporter extends AsyncRXTask<Void, Integer, Boolean> {

        private File file;

        /**
         * Localized failure text set through setError and shown by onPostExecute.
         */
        private String error = "";

        public PlaylistImporter(File file) {
            super();
            this.file = file;
        }

        public void executeThread() {
            execute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A missing or empty file fails before any playlist is looked up or created.
            if (!file.exists() || file.length() < 1) {
                return setError(Localization.getString(StringKeyFm.err_message_bad_file_import));
            }

            try {
                // Name is the part before the first dot: "Rock.Pop.txt" gives "Rock", a name
                // without a dot is used whole, and ".txt" gives an empty name.
                String playlistName = file.getName().split("\\.")[0];
                AnyPlaylist playlist = findUserPlaylist(playlistName);
                // The lookup ignores case, so "rock" matches an existing "Rock"; a match that is
                // not a user playlist stops the import.
                if (playlist != null && !playlist.getType().equals(AbstractPlaylistTypeStrEnum.USER_TYPE.getId())) {
                    return setError(Localization.getString(StringKeyFm.err_message_not_user_playlist));
                }

                // A new playlist gets a random UUID with hyphens turned into underscores and is
                // put into the runtime cache before the file is read.
                if (playlist == null) {
                    playlist = new AnyPlaylist();
                    playlist.id = UUID.randomUUID().toString().replace('-', '_');
                    playlist.type = AbstractPlaylistTypeStrEnum.USER_TYPE.getId();
                    playlist.name = playlistName;
                    RuntimeCache.getInstance().putUserPlaylist(playlist);
                }

                // Lines for which parseTrack yields null are skipped without any error.
                TrackList tracks = new TrackList();

                FileReader fileReader = null;

                try {
                    fileReader = new FileReader(file);
                    BufferedReader bufferedReader = null;
                    try {
                        bufferedReader = new BufferedReader(fileReader);
                        String line;
                        while ((line = bufferedReader.readLine()) != null) {
                            PlaylistBaseTrack track = parseTrack(line);
                            if (track != null) {
                                tracks.add(track);
                            }
                        }
                    } finally {
                        // closing the buffered reader also closes the file reader
                        FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{bufferedReader});
                        // Nulling stops the outer finally from closing the reader again; that
                        // close only acts when the BufferedReader was never created.
                        fileReader = null;
                    }
                } catch (IOException e) {
                    // Read errors are logged and reported as a bad file; any other exception falls
                    // through to the outer catch as a general import failure.
                    ExportImport.getAppLogger().logError(TAG, "", e);
                    return setError(Localization.getString(StringKeyFm.err_message_bad_file_import), ConvertUtils.getInstance().getExceptionMessage(e));
                } finally {
                    FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{fileReader});
                }

                TrackListFtPlaylistTracks trackListFtPlaylistTracks = new TrackListFtPlaylistTracks();
                trackListFtPlaylistTracks.setTrackList(tracks);

                // The parsed tracks are wrapped in a TrackListFtPlaylistTracks and set as the
                // playlist's tracks before saving.
                playlist.setTracks(trackListFtPlaylistTracks);

                // The save holds the DbApiWrite object's monitor, so it is serialized with other
                // code that synchronizes on that object.
                synchronized (getDbApiWrite()) {
                    getDbApiWrite().savePlaylistAsSafe(playlist);
                }
            } catch (Exception e) {
                return setError(Localization.getString(StringKeyFm.err_message_import_failed), ConvertUtils.getInstance().getExceptionMessage(e));
            }

            return true;
        }

        protected DbApiRead getDbApiRead() {
            return this.getDbApi().getDbApiRead();
        }

        /**
         * The database API is looked up from the provider on every call rather than kept in a
         * field.
         */
        protected DbApi getDbApi() {
            return Provider.getAppWrapper().getDbApi();
        }

        protected DbApiWrite getDbApiWrite() {
            return this.getDbApi().getDbApiWrite();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {

            // values[0] is the published percentage; the alert text stays the same for every
            // update.
            ProgressEventParam progressEventParam = new ProgressEventParam(ProgressEventType.ANY_PROGRESS_IN_PERCENTS, Localization.getString(StringKeyFm.alert_import_playlist_process),values[0], 0);
            Provider.getAppWrapper().getAlerts().setProgressAlert(ApplicationAlertsEnum.IMPORT_PLAYLIST_ALERT, ApplicationAlertsType.TYPE_INFO, progressEventParam);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.IMPORT_PLAYLIST_ALERT, Localization.getString(StringKeyFm.alert_import_playlist_process), ApplicationAlertsType.TYPE_INFO);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The progress alert is cleared on both outcomes; an error alert appears only for a
            // failure that has error text.
            Provider.getAppWrapper().getAlerts().clearAlert(ApplicationAlertsEnum.IMPORT_PLAYLIST_ALERT);
            if (!result && !StringUtils.isEmpty(error)) {
                Provider.getAppWrapper().getAlerts().setError(error);
            }
        }

        /**
         * Both overloads store the text and return false, so doInBackground can end with return
         * setError(...).
         */
        private boolean setError(String errorText) {
            error = errorText;
            return false;
        }

        private boolean setError(String errorText, String details) {
            error = errorText + "\n" + details;
            return false;
        }

        /**
         * Searches every cached playlist of any type, ignoring case, and returns the first match
         * or null; the caller checks the type.
         */
        private AnyPlaylist findUserPlaylist(String name) {
            List<AnyPlaylist> list = RuntimeCache.getInstance().getAllPlaylistsClone();
            for (AnyPlaylist item : list) {
                if (item.getName().equalsIgnoreCase(name)) {
                    return item;
                }
            }

            return null;
        }

        /**
         * Takes the first run of letters, digits, '-', '_' or '"' followed by a tab, space, comma
         * or semicolon, strips the quotes and looks that ident up in the stream cache. For
         * "abc_1","Name","Artist" it yields abc_1. A line holding only an ident with no separator
         * after it gives no match and returns null.
         */
        private PlaylistBaseTrack parseTrack(String line) {
            PlaylistBaseTrack result = null;
            Pattern p = Pattern.compile("([0-9A-Za-z\\-_\"]+)[\\t ,;]");
            Matcher m = p.matcher(line);
            if (m.find()) {
                String trackIdent = m.group(1).replace("\"", "").trim();
                result = Provider.getAppWrapper().getDbApi().getDbApiRead().getStreamCacheInfo(trackIdent);
            }
            return result;
        }

    }

    /**
     * Reached through the app wrapper; PlaylistImporter uses this one, while PlaylistExporter has
     * its own getAppLogger that calls Provider.getAppLogger().
     */
    protected static IAppLogger getAppLogger() {
        return Provider.getAppWrapper().getAppLogger();
    }

}
