package com.fm.lib.core;

import com.fm.core.PlaylistBaseTrack;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.TrackLoadedStateEnum;
import com.fm.jdbc.DbApiRead;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.ObjectUtils;

import java.io.File;
import java.util.List;

/**
 * Builds a text report over every track in the database, whether cached or not, and writes it to
 * tracks_info.txt.
 */
public class TracksOverViewCollector {

    private static final String TAG = TracksOverViewCollector.class.getName();


    private static final String TRACKS_INFO_FILE_SHORT = "tracks_info.txt";

    private static final long KB_BYTES = 1024;
    private static final long MEGA_BYTES = 1024 * 1024;

    /**
     * Must not run on the visual thread. The file goes inside targetPathForCollectedLogs.
     */
    public void doCollectTracksInfo(IAppLogger appLogger, String targetPathForCollectedLogs
        , DbApiRead dbApiRead) throws Throwable {
        ThreadType.checkNoVisualThread();
        List<PlaylistBaseTrack> allTracks = dbApiRead.getAllTracks(TrackLoadedStateEnum.ALL);
        StringBuilder sbResult = makeAllTracksInfo(allTracks);

        //save into one file:
        String fileName = new File(targetPathForCollectedLogs, TRACKS_INFO_FILE_SHORT).getAbsolutePath();
        getFilesUtilsAll().writeTxtFile(fileName, sbResult, false);
    }

    protected StringBuilder makeAllTracksInfo(List<PlaylistBaseTrack> allTracks) throws Throwable {
        ThreadType.checkNoVisualThread();
        StringBuilder sbResult = null;
        // A null list counts as empty, giving zero totals and no per-track lines.
        allTracks = getConvertUtils().convertNullToEmptyCollection(allTracks);
        String NEW_STR = "\n";
        /**
         * Total tracks count (cached and not):
         * Total tracks size (must be - cached and not):
         *
         * Total cached tracks count:
         * Total cached tracks size:
         *
         * Total tracks count, when qualities (must be and actual) is same:
         * Total tracks count, when qualities (must be and actual) is not same:
         */
        int tracksCount = allTracks.size();
        int tracksCachedCount = 0;
        long tracksSizeMustBeInBytes = 0;
        long tracksSizeCachedInBytes = 0;
        int qualitiesIsSameCount = 0;
        int qualitiesIsNotSameCount = 0;
        StringBuilder sbTracksDescr = new StringBuilder();
        int index = -1;
        for (PlaylistBaseTrack track : allTracks) {
            index++;
            // Puts a blank-line break before indexes 0, 5, 10 and so on, so the track lines appear
            // in groups of five.
            if ((index % 5) == 0 ) {
                sbTracksDescr.append("\n\n");
            }

            //1 - add all track size (and track count) - must be:
            long tracksSizeMustBe = track.getDataSizeMustBe();
            tracksSizeMustBeInBytes += tracksSizeMustBe;

            //2 - add cached tracks size (and track count) - actual:
            if (track.loaded) {
                tracksCachedCount ++;
                long trackSizeRealInBytes = track.getDataSizeReal();
                tracksSizeCachedInBytes += trackSizeRealInBytes;
            }

            //3 - count same and different qualities:
            if (ObjectUtils.nullSafeEquals(track.trackQualityDescrMustBe, track.trackQualityDescrReal)) {
                qualitiesIsSameCount ++;
            } else {
                qualitiesIsNotSameCount ++;
            }

            //4 - info about track:
            StringBuilder oneTrackInfo = getShortInfoAboutTrack(index, track);

            sbTracksDescr.append(NEW_STR);
            sbTracksDescr.append(oneTrackInfo);
        }//for...

        /**
         Total tracks count (cached and not)
         Total tracks size (must be - cached and not)

         Total cached tracks count
         Total cached tracks size

         Total tracks count, when qualities (must be and actual) is same
         Total tracks count, when qualities (must be and actual) is not same
         =======================================
         */

        StringBuilder sbOverview = new StringBuilder();
        sbOverview.append("OVERVIEW:");
        //1
        sbOverview.append(NEW_STR + "Total tracks count (cached and not): " + tracksCount);
        sbOverview.append(NEW_STR + "Total tracks size (must be - cached and not): "
                + getTrackSize(tracksSizeMustBeInBytes));
        sbOverview.append(NEW_STR);

        //2
        sbOverview.append(NEW_STR + "Total cached tracks count: " + tracksCachedCount);
        sbOverview.append(NEW_STR + "Total cached tracks size: "
                + getTrackSize(tracksSizeCachedInBytes));
        sbOverview.append(NEW_STR);

        //3
        sbOverview.append(NEW_STR + "Total tracks count, when qualities (must be and actual) is same: "
                + qualitiesIsSameCount);
        sbOverview.append(NEW_STR + "Total tracks count, when qualities (must be and actual) is not same: "
                + qualitiesIsNotSameCount);
        //LAST:
        sbOverview.append(NEW_STR + "=======================================");
        //finally:
        sbResult = new StringBuilder();
        sbResult.append(sbOverview);
        sbResult.append(sbTracksDescr);//add track info
        return sbResult;
    }

    protected StringBuilder getShortInfoAboutTrack(int index, PlaylistBaseTrack track) {
        /**
         * Track index: N
         * TrackId: ...
         * Artist: ...
         * Name: ...
         * Duration: 345 sec
         * cached: false (or true)
         * video file: false (or true)
         * Size (must be): for example "34 Kb"
         * Size (actual on the disk): for example "238 Kb"
         * Quality (must be): high //or null value
         * Quality (actual on the disk): medium //or null value
         * Qualities is same (must be and actual): false (or true)
         */
        StringBuilder sb = new StringBuilder();
        // A null track gives an empty builder.
        if (track != null ) {
            String NEW_STR = "\n";
            sb.append(NEW_STR + "Track index: " + index);

            sb.append(NEW_STR + "TrackId: " + track.getTrackIdent());

            sb.append(NEW_STR + "Artist: " + track.artist);
            sb.append(NEW_STR + "Name: " + track.name);

            sb.append(NEW_STR + String.format("Duration: %s sec", track.durationSeconds));

            sb.append(NEW_STR + "cached: " + track.loaded);
            sb.append(NEW_STR + "video file: " + track.getContentType().isVideo());

            //size (must be):
            long mustBeSizeInBytes = track.getDataSizeMustBe();
            String mustBeTrackSizeAsStr = getTrackSize(mustBeSizeInBytes);
            sb.append(NEW_STR + "Size (must be): " + mustBeTrackSizeAsStr);

            //size (actual on the disk):
            long realSizeInBytes = track.getDataSizeReal();
            String realTrackSizeAsStr = getTrackSize(realSizeInBytes);
            sb.append(NEW_STR + "Size (actual on the disk): " + realTrackSizeAsStr);

            //Quality (must be and actual)
            // (must be): high //or null values
            ContentQualityEnum contentQualityEnumMustBe = track.trackQualityDescrMustBe.contentQualityEnum;
            sb.append(NEW_STR + String.format("Quality (must be): %s", contentQualityEnumMustBe));

            // (actual on the disk): medium //or null value
            ContentQualityEnum contentQualityEnumActual = track.trackQualityDescrReal.contentQualityEnum;
            sb.append(NEW_STR + String.format("Quality (actual on the disk): %s", contentQualityEnumActual));

            //Qualities is same (must be and actual):
            boolean qualitiesIsSame = false;
            if (ObjectUtils.nullSafeEquals(contentQualityEnumMustBe, contentQualityEnumActual)) {
                qualitiesIsSame = true;
            }
            sb.append(NEW_STR + String.format("Qualities is same (must be and actual): %s"
                    , qualitiesIsSame));
        }
        return sb;
    }


    /**
     * Uses 1024-based units and truncates toward zero: 1,536 gives "1 Kb", 1,048,575 gives "1,023
     * Kb" and 5,242,880 gives "5 Mb". Negative sizes fall into the Bytes branch. %,d groups digits
     * with the default locale's separator.
     */
    protected String getTrackSize(long sizeInBytes) {
        String result = "";
        //0 - less than kilobytes:
        if (sizeInBytes < KB_BYTES) {
            result = String.format("%,d Bytes", sizeInBytes);
        }
        //1 - kilobytes:
        if ((sizeInBytes >= KB_BYTES)
                && (sizeInBytes < MEGA_BYTES)) {

            long sizeInKb = (long) (sizeInBytes / Double.valueOf(KB_BYTES));
            result = String.format("%,d Kb", sizeInKb);
        }
        //2 - megabytes:
        if (sizeInBytes >= MEGA_BYTES) {
            long sizeInMb = (long) (sizeInBytes / Double.valueOf(MEGA_BYTES));
            result = String.format("%,d Mb", sizeInMb);
        }
        return result;
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }

    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }
}
