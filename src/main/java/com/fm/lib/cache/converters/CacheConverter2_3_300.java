/*
 * Renames each track folder in the audio cache, and the files inside it whose names start with the
 * folder name, from the old ident to the one TrackUtils.normalizeTrackIdent returns. It then marks
 * the session as converted and saves it.
 */
package com.fm.lib.cache.converters;

import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.Session;
import com.fm.lib.config.Config;
import com.fm.utils.CacheUtils;
import com.fm.utils.TrackUtils;

import java.io.File;

public class CacheConverter2_3_300 extends CacheConverter {
    private static final String TAG = "CacheConverter2_3_300";

    @Override
    protected void doExecute() {
        publishProgress(Localization.getString(StringKeyFm.convertOldAudioCache), 0);

        File audioFolder = CacheUtils.getInstance().getCacheAudioFolder(Config.getFileCacheFolder());
        if (audioFolder.exists()) {
            File[] folders = audioFolder.listFiles();

            for (int i = 0; i < folders.length; i++) {
                File trackFolder = folders[i];
                // Folders whose name already contains "-0000-0000" are left as they are; plain
                // files are skipped too.
                if (trackFolder.isDirectory() && !trackFolder.getName().contains("-0000-0000")) {
                    String oldIdent = trackFolder.getName();
                    String newIdent = TrackUtils.normalizeTrackIdent(oldIdent);

                    File[] files = trackFolder.listFiles();
                    for (File f : files) {
                        if (f.getName().startsWith(oldIdent)) {
                            renameFile(f, oldIdent, newIdent);
                        }
                    }

                    // The folder is renamed last, after its files, so the file paths listed above
                    // stay valid while they are renamed.
                    renameFile(trackFolder, oldIdent, newIdent);
                }
                publishProgress(getProcessName(), (i+1)*100/folders.length);
            }
        }

        Session session = Session.getInstance();
        // Only the flag is set under the session's lock; saving happens outside it.
        synchronized (session) {
            session.convertedV1_5 = true;
        }
        session.saveSessionToPreferences();
    }

    private void renameFile(File file, String oldTrackIdent, String newTrackIdent) {
        String newFileName = getNormalizedFilename(file, oldTrackIdent, newTrackIdent);
        file.renameTo(new File(file.getParentFile(), newFileName));
    }
    private String getNormalizedFilename(File file, String oldTrackIdent, String newTrackIdent) {
        // Replaces every occurrence of the old ident in the name, e.g. "old.000.m3u8" becomes
        // "new.000.m3u8".
        return file.getName().replace(oldTrackIdent, newTrackIdent);
    }
}
