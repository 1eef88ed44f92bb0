/*
 * Unit tests for the core model classes, grouped by area: schedule blocks and their time rules,
 * tracks and playlists, conversion of backend objects, chunked downloads, version comparison,
 * quality options, silent-update periods and update-check events. Small static builders (block,
 * day, week, track, playlist, category, options, at) put together just enough of each model for
 * one assertion. Each test builds its own data, so the tests share no state. Most assertions use
 * small traced numbers, such as second-of-day ranges and 100-second tracks, to show how a result
 * is derived.
 */
package com.fm.core;

import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.PlayerTrackSource;
import com.fm.core.enums.PlaylistTypeEnum;
import com.fm.core.enums.QualityContentType;
import com.fm.core.enums.ScheduledAdPlayType;

import org.joda.time.DateTime;
import static org.junit.Assert.assertNotEquals;
import com.fm.core.enums.PrivacyQueueEnum;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.fm.testsupport.TestModels.qualityDescr;
import static com.fm.testsupport.TestModels.tsFile;

public class ModelTest {

    // ------------------------------------------------------------------ helpers

    private static ScheduleBlock block(String id, String range) {
        // Range strings are "start;end" in seconds of the day. A null range is used for default
        // blocks.
        return new ScheduleBlock(id, "playlist", range, 0);
    }

    /**
     * The main list is copied into a fresh ArrayList, so it stays mutable even though
     * Arrays.asList is fixed-size.
     */
    private static Schedule day(ScheduleBlock def, ScheduleBlock... mains) {
        Schedule s = new Schedule();
        s.scheduleBlocks = new ScheduleBlocks();
        s.scheduleBlocks.defaultScheduleBlock = def;
        s.scheduleBlocks.main = new ArrayList<>(Arrays.asList(mains));
        return s;
    }

    /**
     * Always returns seven days. A day that is missing or null gets a default-only day whose block
     * id is "def" plus its index. In the on-air test, index 0 holds Monday and index 6 holds
     * Sunday.
     */
    private static List<Schedule> week(Schedule... days) {
        List<Schedule> w = new ArrayList<>();
        for (int i = 0; i < 7; i++) {
            w.add(i < days.length && days[i] != null ? days[i] : day(block("def" + i, null)));
        }
        return w;
    }

    /**
     * Every track lasts 100 seconds, so playlist durations in later tests are 100 times the track
     * count.
     */
    private static PlaylistBaseTrack track(String ident) {
        PlaylistBaseTrack t = new PlaylistBaseTrack();
        t.ident = ident;
        t.name = "name " + ident;
        t.durationSeconds = 100;
        return t;
    }

    private static AnyPlaylist playlist(String id, String... trackIdents) {
        AnyPlaylist p = new AnyPlaylist(id, "pl" + id, AbstractPlaylistTypeStrEnum.MAIN_SCHEDULE.getId());
        TrackList list = new TrackList();
        for (String ident : trackIdents) {
            list.add(track(ident));
        }
        p.setTracks(new TrackListFtPlaylistTracks(list));
        return p;
    }

    // ------------------------------------------------------------------ schedule time rules

    @Test
    public void flatViewCoversDayLaterStartWinsAndCutsAtMidnight() {
        // Trace: def 0-3600, A 3600-7200, B 7200-10800 (inside A the block that starts later
        // wins), A again 10800-36000, def 36000-72000. N's range 72000;7200 runs past midnight, so
        // it is cut to 72000-86400. The loop checks that each block starts where the previous one
        // ended and that the last one ends at 86400.
        Schedule d = day(block("def", null), block("A", "3600;36000"), block("B", "7200;10800"), block("N", "72000;7200"));
        List<ScheduleBlock> flat = d.getFlatView();
        int expectedStart = 0;
        StringBuilder ids = new StringBuilder();
        for (ScheduleBlock b : flat) {
            assertEquals(expectedStart, b.getRange().start);
            expectedStart = b.getRange().end;
            ids.append(b.id).append(' ');
        }
        assertEquals(86400, expectedStart);
        assertEquals("def A B A def N ", ids.toString());
        // The flat view carries its own cut range string, while the block in the main list still
        // holds the original range.
        assertEquals("72000;86400", flat.get(flat.size() - 1).range);
        // the source blocks keep their ranges
        assertEquals("3600;36000", d.scheduleBlocks.main.get(0).range);
    }

    @Test
    public void flatViewOfDayWithoutBlocksIsOneSilenceBlock() {
        // A Schedule with no blocks at all still yields a full-day view: a single silence block
        // from 0 to 86400.
        Schedule d = new Schedule();
        List<ScheduleBlock> flat = d.getFlatView();
        assertEquals(1, flat.size());
        assertTrue(flat.get(0).isSilence());
        assertEquals("0;86400", flat.get(0).range);
    }

    @Test
    public void blockOnAirUsesMainThenPreviousNightThenDefault() {
        // Monday 2024-01-01; Sunday carries a block 22:00-02:00
        Schedule monday = day(block("mDef", null), block("morning", "28800;43200"));
        // The night block starts at 79200 (22:00) and ends at 7200 (02:00), so it spills into the
        // next day. For Monday, the previous day is Sunday at index 6, so the week is treated as
        // circular.
        Schedule sunday = day(block("sDef", null), block("night", "79200;7200"));
        List<Schedule> w = week(monday, null, null, null, null, null, sunday);
        // Monday 01:00 falls in Sunday's spill-over. At 02:00 (7200) the range end is exclusive,
        // so Monday's default applies. 08:00 (28800) is inside "morning". 12:00 (43200) is the end
        // of "morning", so the default applies again.
        assertEquals("night", ScheduleBlock.getScheduleBlockOnAir(w, new DateTime(2024, 1, 1, 1, 0)).id);
        assertEquals("mDef", ScheduleBlock.getScheduleBlockOnAir(w, new DateTime(2024, 1, 1, 2, 0)).id);
        assertEquals("morning", ScheduleBlock.getScheduleBlockOnAir(w, new DateTime(2024, 1, 1, 8, 0)).id);
        assertEquals("mDef", ScheduleBlock.getScheduleBlockOnAir(w, new DateTime(2024, 1, 1, 12, 0)).id);
        assertEquals("night", ScheduleBlock.getScheduleBlockOnAir(w, new DateTime(2024, 1, 7, 23, 0)).id);
    }

    @Test
    public void blockForPlaylistFallsBackToAnyBlockOfTheDay() {
        ScheduleBlock morning = block("7", "28800;43200");
        morning.shuffle = 1;
        List<Schedule> w = week(day(block("def", null), morning));
        AnyPlaylist p7 = playlist("7");
        // The block id matches the playlist id "7". At 09:00 the block is on air. At 20:00 it is
        // not, yet the same block is still returned as a block of that day.
        assertSame(morning, ScheduleBlock.getScheduleBlockForTargetTimeByPlaylist(w, p7, new DateTime(2024, 1, 1, 9, 0)));
        assertSame(morning, ScheduleBlock.getScheduleBlockForTargetTimeByPlaylist(w, p7, new DateTime(2024, 1, 1, 20, 0)));
        assertNull(ScheduleBlock.getScheduleBlockForTargetTimeByPlaylist(w, playlist("8"), new DateTime(2024, 1, 1, 9, 0)));
        ScheduleBlock silence = new ScheduleBlock("7", ScheduleBlock.TYPE_SILENCE, null, 0);
        // A silence block with the matching id does not count, so the lookup gives null.
        assertNull(ScheduleBlock.getScheduleBlockForTargetTimeByPlaylist(week(day(silence)), p7, new DateTime(2024, 1, 1, 9, 0)));
    }

    @Test
    public void uniquePlaylistIdentsSkipSilenceAndIncludeComplexMembers() {
        // The complex block lists member playlists 5 and 3, and they appear right after its own id
        // in the given order, not sorted.
        ScheduleBlock complex = block("c1", "0;3600");
        complex.playlistIds = Arrays.asList(5, 3);
        Schedule d1 = day(block("1", null), complex, block("2", "3600;7200"));
        Schedule d2 = day(new ScheduleBlock("", ScheduleBlock.TYPE_SILENCE, null, 0), block("2", "0;10"));
        // On the second day the silence default is skipped and "2" is not repeated, so every id
        // appears once in first-seen order.
        assertEquals(Arrays.asList("1", "c1", "5", "3", "2"), Schedule.getUniquePlaylistIdentsFromScheduleList(Arrays.asList(d1, d2)));
    }

    @Test
    public void totalMainQTrackCloneIsIndependentAndEqual() {
        TotalMainQTrack src = new TotalMainQTrack();
        src.setQueueId(PrivacyQueueEnum.SCHEDULED_QUEUE);
        src.setPlayerTrack(new PlayerTrack(track("t1"), playlist("1"), PlayerTrackSource.USER, 0, 0, 0, null, null, null, false));
        src.setIndex(3);
        // The clone equals the source and has the same hash code. Its player track is deep enough
        // that renaming the copy's track leaves the source's name unchanged. The index takes part
        // in equality, so changing it breaks equality.
        TotalMainQTrack copy = TotalMainQTrack.clone(src);
        assertEquals(src, copy);
        assertEquals(src.hashCode(), copy.hashCode());
        String name = src.getPlayerTrack().track.name;
        copy.getPlayerTrack().track.name = "changed";
        assertEquals(name, src.getPlayerTrack().track.name);
        copy.setIndex(4);
        assertNotEquals(src, copy);
    }

    @Test
    public void reDownloadNeededWhenNotCachedOrOtherVariant() {
        // The two quality descriptions differ only in their third argument (u1 against u2).
        PlaylistBaseTrack t = track("x");
        t.trackQualityDescrMustBe = qualityDescr(ContentQualityEnum.NORM_HIGH, "320", "u1", 500);
        t.trackQualityDescrReal = qualityDescr(ContentQualityEnum.NORM_HIGH, "320", "u2", 500);
        // An uncached track always needs downloading. A cached one does not need it just because
        // the third argument differs.
        assertTrue(PlaylistBaseTrack.isNeedToReDownload(t, false));
        assertFalse(PlaylistBaseTrack.isNeedToReDownload(t, true));
        // A size difference (501 against 500) or a different quality enum does force a re-download
        // of a cached track.
        t.trackQualityDescrReal.fileSize = 501;
        assertTrue(PlaylistBaseTrack.isNeedToReDownload(t, true));
        t.trackQualityDescrReal = qualityDescr(ContentQualityEnum.NORM_LOW, "128", "u1", 500);
        assertTrue(PlaylistBaseTrack.isNeedToReDownload(t, true));
    }

    @Test
    public void trackListCompareAndMergeByIdent() {
        // Lists compare by track ident regardless of order, and null equals an empty list. Same
        // size is not enough: "1","1" differs from "1","2".
        TrackList a = new TrackList(Arrays.asList(track("1"), track("2")));
        TrackList b = new TrackList(Arrays.asList(track("2"), track("1")));
        assertTrue(TrackList.isTrackListEquals(a, b));
        assertTrue(TrackList.isTrackListEquals(null, new TrackList()));
        assertFalse(TrackList.isTrackListEquals(a, new TrackList(Arrays.asList(track("1"), track("1")))));
        TrackList target = new TrackList(Arrays.asList(track("1")));
        // Only "3" is new to the target, and its second copy is dropped too, so the target becomes
        // ["1","3"] and "3" is found at index 1.
        TrackList.addTracksWODoubles(new TrackList(Arrays.asList(track("1"), track("3"), track("3"))), target);
        assertEquals(2, target.size());
        assertEquals(1, target.findTrack("3"));
    }

    // ------------------------------------------------------------------ playlists

    @Test
    public void complexPlaylistJoinsMembersWithoutDoubleTracks() {
        AnyPlaylist p10 = playlist("10", "a", "b");
        AnyPlaylist p9 = playlist("9", "b", "c");
        AnyPlaylist pX = playlist("x", "d");
        List<AnyPlaylist> sorted = new ArrayList<>(Arrays.asList(p10, pX, p9));
        // Numeric ids sort by value, so 9 comes before 10 (a string sort would put "10" first),
        // and the non-numeric "x" goes last.
        sorted.sort(AnyPlaylist.COMPLEX_PLAYLIST_COMPARATOR_BY_ID_ASC);
        assertEquals(Arrays.asList(p9, p10, pX), sorted);

        ScheduleBlock b = block("", "0;100");
        b.shuffle = 1;
        // The complex id joins the member ids with "_" in the sorted order, and shuffle=1 on the
        // block makes it shuffled. The tracks a,b,c,d give a count of 4: the shared "b" is kept
        // once. The duration is 4 × 100 = 400 seconds.
        AnyPlaylist complex = AnyPlaylist.createComplexPlaylist(sorted, b);
        assertEquals(PlaylistTypeEnum.COMPLEX, complex.getPlaylistType());
        assertEquals("9_10_x", complex.getId());
        assertTrue(complex.shuffled);
        assertEquals(4, complex.getTotalCount());
        assertEquals(400, complex.getTotalDuration());
        assertEquals(Arrays.asList("9", "10", "x"), AnyPlaylist.getOrdinaryPlaylistIdsByComplexPlaylist(complex));
        // The member ids are read back from a complex playlist only; for an ordinary playlist the
        // list is empty.
        assertTrue(AnyPlaylist.getOrdinaryPlaylistIdsByComplexPlaylist(p9).isEmpty());

        // Two playlists with the same id "9" collapse to one, even though their tracks differ.
        List<AnyPlaylist> merged = AnyPlaylist.addPlaylistsWODoubles(Arrays.asList(p9, playlist("9")), new ArrayList<AnyPlaylist>());
        assertEquals(1, merged.size());
    }

    @Test
    public void silencePlaylistTrackIsSilence() {
        // The silence playlist carries one track whose duration is the requested 1800 seconds. The
        // player track made from it counts as silence and has fades disabled.
        AnyPlaylist silence = AnyPlaylist.createSilencePlaylist(null, 1800);
        PlaylistBaseTrack t = silence.getTracks().getTrackList().get(0);
        assertEquals(1800, t.durationSeconds);
        PlayerTrack pt = new PlayerTrack(t, silence, PlayerTrackSource.USER, 0, 0, 0, null, null, null, false);
        assertTrue(pt.isSilence());
        assertTrue(pt.getFadeDisabled());
        assertTrue(AbstractPlaylistTypeStrEnum.isSilencePlayList(silence));
        assertTrue(AbstractPlaylistTypeStrEnum.isSilenceTrack(t.getTrackIdent()));
        PlaylistBaseTrack music = track("12345");
        music.contentType = ContentType.MUSIC.getId();
        assertFalse(AbstractPlaylistTypeStrEnum.isSilenceTrack(music));
        // A music track and the bare numeric ident "12345" are not taken for silence.
        assertFalse(AbstractPlaylistTypeStrEnum.isSilenceTrack("12345"));
    }

    // ------------------------------------------------------------------ backend conversion

    @Test
    public void audioAsStreamPicksFileOfWantedQuality() {
        Audio audio = new Audio();
        audio.id = "55";
        audio.contentType = Audio.CONTENT_TYPE_VIDEO;
        audio.files.add(audioFile(ContentQualityEnum.NORM_LOW.getId(), "128", "low", 10));
        audio.files.add(audioFile(ContentQualityEnum.NORM_HIGH.getId(), "320", "high", 20));
        // The file whose quality matches the wanted NORM_HIGH is picked. The video content type
        // also makes the track an mp4 track.
        PlaylistBaseTrack t = audio.asStream(null, new QualityFtMappedVal(ContentQualityEnum.NORM_HIGH, "320"));
        assertEquals("high", t.trackQualityDescrMustBe.url);
        assertEquals(ContentQualityEnum.NORM_HIGH, t.trackQualityDescrMustBe.contentQualityEnum);
        assertEquals(ContentType.VIDEO, t.getContentType());
        assertTrue(PlaylistBaseTrack.isMp4Track(t));
        // No file has ORIG_HIGH, so the "low" file (also the first one added) is used. With no
        // files at all, asStream returns null.
        assertEquals("low", audio.asStream(null, new QualityFtMappedVal(ContentQualityEnum.ORIG_HIGH, "999")).trackQualityDescrMustBe.url);
        audio.files.clear();
        assertNull(audio.asStream(null, null));
    }

    @Test
    public void scheduledAdFromServer() {
        ScheduledAdByServer s = new ScheduledAdByServer();
        s.audioId = "42";
        s.time = 1000;
        s.playType = "BREAK";
        ScheduledAd ad = new ScheduledAd(s, null);
        assertEquals("42", ad.getContentIdOrAudionId());
        // The server time 1000 becomes 1000000 in the timestamp, scaled by 1000.
        assertEquals(1000000L, ad.getTimestamp());
        assertEquals(ScheduledAdPlayType.PLAY_TYPE_BREAK, ad.getPlayType());
        s.playType = "strange";
        // A play type that is not recognised falls back to PLAY_TYPE_END_TRACK.
        assertEquals(ScheduledAdPlayType.PLAY_TYPE_END_TRACK, new ScheduledAd(s, null).getPlayType());
    }

    // ------------------------------------------------------------------ downloads

    @Test
    public void trackInfoChunksAndProgress() {
        TrackInfo info = new TrackInfo(track("1"));
        OneTsFile c1 = tsFile("u/1.ts", "1.ts", null);
        OneTsFile c2 = tsFile("u/2.ts", "2.ts", null);
        info.assignChunks(Arrays.asList(c1, c2));
        // After two chunks are assigned, the first unloaded chunk is c1. Loading it makes progress
        // 50, since one of two chunks is done.
        assertSame(c1, info.getUnloadedChunk());
        info.putChunk(c1, true);
        assertEquals(50, info.getDownloadingProgress());
        // A new OneTsFile object with the same values as c2 marks c2 loaded, so chunks are matched
        // by value, not identity. After that nothing is left unloaded.
        info.putChunk(tsFile("u/2.ts", "2.ts", null), true);
        assertNull(info.getUnloadedChunk());
        // An empty holder is invalid; one with ts files set is valid.
        assertFalse(M3u8Holder.isValid(new M3u8Holder()));
        M3u8Holder holder = new M3u8Holder();
        holder.setTsFiles(Arrays.asList(c1, c2));
        assertTrue(M3u8Holder.isValid(holder));
    }

    @Test
    public void idealQueueKeepsOnlyTracksToDownload() {
        PlaylistBaseTrack cached = track("c");
        PlaylistBaseTrack notCached = track("n");
        // The cached track (last argument true) and the null entry are dropped, leaving only the
        // uncached one. A null input list still gives a non-null result.
        List<IdealQueueTrack> in = Arrays.asList(new IdealQueueTrack(cached, null, 0, true),
                new IdealQueueTrack(notCached, null, 0, false), null);
        List<IdealQueueTrack> out = IdealQueueTrack.getNoCachedOrChangedQualityTracksByList(in);
        assertEquals(1, out.size());
        assertSame(notCached, out.get(0).getPlaylistBaseTrack());
        assertNotNull(IdealQueueTrack.getNoCachedOrChangedQualityTracksByList(null));
    }

    private static Audio.AudioFile audioFile(int quality, String mappedValue, String url, long size) {
        Audio.AudioFile file = new Audio.AudioFile();
        file.quality = quality;
        file.mappedValue = mappedValue;
        file.url = url;
        file.size = size;
        return file;
    }

    // ------------------------------------------------------------------ versions

    @Test
    public void versionsCompareNumericallyPartByPart() {
        // Parts compare as numbers: 622 > 203, and 10 > 9 even though "10" < "9" as text. Missing
        // trailing parts count as zero, so 3.0 equals 3.0.0.0. The "-beta" suffix does not stop
        // 700 from beating 622.
        assertTrue(new Version("3.0.1.622").compareTo(new Version("3.0.1.203")) > 0);
        assertTrue(new Version("3.0.10").compareTo(new Version("3.0.9")) > 0);
        assertTrue(new Version("2.9.99").compareTo(new Version("3.0")) < 0);
        assertEquals(0, new Version("3.0").compareTo(new Version("3.0.0.0")));
        assertEquals(new Version("3.0"), new Version("3.0.0"));
        assertTrue(new Version("3.0.1.700-beta").compareTo(new Version("3.0.1.622")) > 0);
        // A null version and an empty one compare equal, and any real version is greater than
        // null.
        assertEquals(0, new Version(null).compareTo(new Version("")));
        assertTrue(new Version("0.0.1").compareTo(new Version(null)) > 0);
    }

    @Test
    public void versionChangedOnlyWhenStrictlyNewer() {
        Version installed = new Version("3.0.1.622");
        assertTrue(Version.versionChangedByBothVersions(null, new Version("3.0.1.623"), installed));
        assertFalse(Version.versionChangedByBothVersions(null, new Version("3.0.1.622"), installed));
        assertFalse(Version.versionChangedByBothVersions(null, new Version("3.0.1.7"), installed));
        assertFalse(Version.versionChangedByBothVersions(null, null, installed));

        UpdateResponse.VersionObject fromServer = new UpdateResponse.VersionObject();
        fromServer.displayVersion = "3.1";
        // The server object is read through its display version "3.1", which is newer than the
        // installed one; a null server object gives false.
        assertTrue(Version.versionChanged(null, fromServer, installed));
        assertFalse(Version.versionChanged(null, null, installed));
    }

    // ------------------------------------------------------------------ quality

    private static QualityOptionsForOneCategory category(ContentQualityEnum def, ContentQualityEnum... mapped) {
        QualityOptionsForOneCategory c = new QualityOptionsForOneCategory();
        HashMap<ContentQualityEnum, String> mapper = new HashMap<>();
        for (ContentQualityEnum q : mapped) {
            mapper.put(q, "v_" + q.name());
        }
        c.setQualitiesMapper(mapper);
        c.setDefaultValue(def);
        return c;
    }

    /**
     * All four categories get the same allowed list as their mapping and the same default.
     */
    private static QualityOptions options(List<ContentQualityEnum> allowed, ContentQualityEnum def) {
        QualityOptions o = new QualityOptions();
        o.setAllowedQualities(allowed);
        ContentQualityEnum[] all = allowed.toArray(new ContentQualityEnum[0]);
        o.setAudio(category(def, all));
        o.setVideo(category(def, all));
        o.setAudioAnnounces(category(def, all));
        o.setVideoAnnounces(category(def, all));
        return o;
    }

    @Test
    public void mergeAfterInitTakesServerDataAndKeepsChosenValuesStillAllowed() {
        QualityOptions prev = options(Arrays.asList(ContentQualityEnum.ORIG_LOW, ContentQualityEnum.ORIG_HIGH,
                ContentQualityEnum.NORM_HIGH), ContentQualityEnum.ORIG_LOW);
        prev.getAudio().setCurrValueBySS(ContentQualityEnum.ORIG_HIGH);
        prev.getAudio().setCurrValueByServ(ContentQualityEnum.NORM_HIGH);
        prev.getVideo().setCurrValueBySS(ContentQualityEnum.NORM_HIGH);

        QualityOptions fromInit = options(Arrays.asList(ContentQualityEnum.ORIG_LOW, ContentQualityEnum.ORIG_HIGH),
                ContentQualityEnum.ORIG_HIGH);

        // The merge takes the allowed list and defaults from the new init reply and keeps a
        // previous choice only if it is still allowed. Audio's second-screen ORIG_HIGH survives,
        // while audio's server NORM_HIGH and video's second-screen NORM_HIGH drop to UNDEFINED.
        QualityOptions merged = QualityOptions.prepareQualityOptionsWhenSaveAfterInit(fromInit, prev);

        // server data comes from the new init reply
        assertEquals(Arrays.asList(ContentQualityEnum.ORIG_LOW, ContentQualityEnum.ORIG_HIGH), merged.getAllowedQualities());
        assertEquals(ContentQualityEnum.ORIG_HIGH, merged.getAudio().getDefaultValue());
        // still allowed: kept; no longer allowed: reset
        assertEquals(ContentQualityEnum.ORIG_HIGH, merged.getAudio().getCurrValueBySS());
        assertEquals(ContentQualityEnum.UNDEFINED, merged.getAudio().getCurrValueByServ());
        assertEquals(ContentQualityEnum.UNDEFINED, merged.getVideo().getCurrValueBySS());
        // inputs untouched
        assertEquals(ContentQualityEnum.UNDEFINED, fromInit.getAudio().getCurrValueBySS());
        assertEquals(ContentQualityEnum.NORM_HIGH, prev.getAudio().getCurrValueByServ());

        // With no previous options, nothing has been chosen, so the actual quality is the new
        // default ORIG_HIGH.
        QualityOptions firstInit = QualityOptions.prepareQualityOptionsWhenSaveAfterInit(fromInit, null);
        assertEquals(ContentQualityEnum.ORIG_HIGH, firstInit.getAudio().getActualQuality());
    }

    @Test
    public void actualQualityPrefersSecondScreenThenServerThenDefaultAndNeedsAMapping() {
        // Order of preference: second-screen value, then server value, then default, each used
        // only if the mapper has it. The default is ORIG_LOW, the mapped server NORM_LOW overrides
        // it, and a mapped second-screen ORIG_LOW overrides both.
        QualityOptionsForOneCategory c = category(ContentQualityEnum.ORIG_LOW, ContentQualityEnum.ORIG_LOW,
                ContentQualityEnum.NORM_LOW);
        assertEquals(ContentQualityEnum.ORIG_LOW, c.getActualQuality());
        c.setCurrValueByServ(ContentQualityEnum.NORM_LOW);
        assertEquals(ContentQualityEnum.NORM_LOW, c.getActualQuality());
        c.setCurrValueBySS(ContentQualityEnum.NORM_HIGH); // not mapped by the server: skipped
        assertEquals(ContentQualityEnum.NORM_LOW, c.getActualQuality());
        c.setCurrValueBySS(ContentQualityEnum.ORIG_LOW);
        assertEquals(ContentQualityEnum.ORIG_LOW, c.getActualQuality());

        QualityOptions o = new QualityOptions();
        o.setVideoAnnounces(c);
        QualityFtMappedVal mapped = o.getMappedActualQualityValueByContent(QualityContentType.VIDEO_ANNOUNCES);
        assertEquals(ContentQualityEnum.ORIG_LOW, mapped.getContentQualityEnum());
        // The mapped value comes from the category's mapper, "v_" plus the enum name. A category
        // that was never set reports UNDEFINED.
        assertEquals("v_ORIG_LOW", mapped.getMappedValue());
        assertEquals(ContentQualityEnum.UNDEFINED, o.getActualQualityValueByContent(QualityContentType.AUDIO_NOT_ANNOUNCES));
    }

    @Test
    public void lastQualityRequestPerTypeIsTheNewest() {
        // The fourth constructor value is 2000 for "older" and 1000 for "newer", yet "newer" is
        // the one picked for its type. It has the larger id, 7 against 5, and it also comes first
        // in the list.
        RequestsToChangeContentQuality older = new RequestsToChangeContentQuality(QualityContentType.AUDIO_ANNOUNCES,
                ContentQualityEnum.ORIG_LOW, ContentQualityEnum.ORIG_HIGH, 2000);
        older.setId(5L);
        RequestsToChangeContentQuality newer = new RequestsToChangeContentQuality(QualityContentType.AUDIO_ANNOUNCES,
                ContentQualityEnum.ORIG_HIGH, ContentQualityEnum.NORM_LOW, 1000);
        newer.setId(7L);
        RequestsToChangeContentQuality video = new RequestsToChangeContentQuality(QualityContentType.VIDEO_ANNOUNCES,
                ContentQualityEnum.ORIG_LOW, ContentQualityEnum.NORM_HIGH, 3000);
        video.setId(6L);
        List<RequestsToChangeContentQuality> all = Arrays.asList(newer, video, older);

        assertEquals(newer, RequestsToChangeContentQuality.getRequestToChangeContentQualityByType(QualityContentType.AUDIO_ANNOUNCES, all));
        // One request is returned per content type, and the ids for one type come in list order:
        // 7, then 5.
        assertEquals(Arrays.asList(newer, video), RequestsToChangeContentQuality.getLastRequestsForAllQualities(all));
        assertEquals(Arrays.asList(7L, 5L), RequestsToChangeContentQuality.getIdsByQualityContentType(all, QualityContentType.AUDIO_ANNOUNCES));

        // Results start as false and are set true only for the listed VIDEO_ANNOUNCES type; the
        // audio request stays false.
        List<RequestTCQftResult> results = RequestTCQftResult.setRequestResultForRequestByContentType(
                RequestTCQftResult.createByRequestsToChangeQuality(Arrays.asList(newer, video)),
                Arrays.asList(QualityContentType.VIDEO_ANNOUNCES), true);
        assertFalse(results.get(0).isRequestResult());
        assertTrue(results.get(1).isRequestResult());
    }

    // ------------------------------------------------------------------ silent update settings

    private static java.util.Date at(int hour, int minute) {
        // Only the hour and minute matter to the period checks; the date is fixed and the seconds
        // are zero.
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JANUARY, 10, hour, minute, 0);
        return c.getTime();
    }

    @Test
    public void autoUpdatePeriodsFromServerValueAndTimeChecks() {
        // Periods are separated by ";" or ",", and the unparsable "bad" is dropped. A blank value
        // disables auto update.
        AutoUpdateInfoByServOrSS info = AutoUpdateInfoByServOrSS.createByValueOnly("22:00-03:00; 13:00-14:00, bad");
        assertTrue(info.enableAutoUpdate);
        assertEquals(Arrays.asList(new OneAutoUpdPeriod("22:00", "03:00"), new OneAutoUpdPeriod("13:00", "14:00")), info.periods);
        assertFalse(AutoUpdateInfoByServOrSS.createByValueOnly(" ").enableAutoUpdate);

        List<OneAutoUpdPeriod> periods = info.periods;
        // 22:00-03:00 wraps past midnight, so 23:30 and 02:59 fall inside. Starts are inclusive
        // (13:00) and ends exclusive (14:00, 03:00). An empty list never matches.
        assertTrue(OneAutoUpdPeriod.hasPeriodTargetTime(periods, at(23, 30)));
        assertTrue(OneAutoUpdPeriod.hasPeriodTargetTime(periods, at(2, 59)));
        assertTrue(OneAutoUpdPeriod.hasPeriodTargetTime(periods, at(13, 0)));
        assertFalse(OneAutoUpdPeriod.hasPeriodTargetTime(periods, at(14, 0)));
        assertFalse(OneAutoUpdPeriod.hasPeriodTargetTime(periods, at(3, 0)));
        assertFalse(OneAutoUpdPeriod.hasPeriodTargetTime(new ArrayList<OneAutoUpdPeriod>(), at(3, 0)));
    }

    @Test
    public void secondScreenAutoUpdateGroupWinsOverServerOne() {
        AutoUpdateGroup byServ = new AutoUpdateGroup(false, null);
        AutoUpdateGroup bySS = new AutoUpdateGroup(true, null);
        // The second-screen group, when present, decides over the server group. The server's false
        // applies only when there is no second-screen group, and with neither group auto update is
        // enabled.
        assertTrue(new AutoUpdateSettings(byServ, bySS).getAutoUpdateGroupResult().isEnableAutoUpdate());
        assertFalse(new AutoUpdateSettings(byServ, null).getAutoUpdateGroupResult().isEnableAutoUpdate());
        assertTrue(new AutoUpdateSettings(null, null).getAutoUpdateGroupResult().isEnableAutoUpdate());
    }

    // ------------------------------------------------------------------ update-check events

    @Test
    public void updateEventsAreUniqueByKindAndCommandId() {
        ServerCommand cmd1 = new ServerCommand();
        cmd1.id = 1;
        ServerCommand cmd1Again = new ServerCommand();
        cmd1Again.id = 1;
        ServerCommand cmd2 = new ServerCommand();
        cmd2.id = 2;
        CheckUpdateTaskEventEnumWithCommand plain = new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.CHECK_UPDATE, null);
        List<CheckUpdateTaskEventEnumWithCommand> events = new ArrayList<>(Arrays.asList(
                plain,
                new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.CHECK_UPDATE, null),
                new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.PLAYER_UPDATE, cmd1),
                new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.PLAYER_UPDATE, cmd1Again),
                new CheckUpdateTaskEventEnumWithCommand(CheckUpdateTaskEventEnum.PLAYER_UPDATE, cmd2)));

        // Events count as duplicates when both the kind and the command id match. The two plain
        // CHECK_UPDATE events merge, and cmd1 and cmd1Again (both id 1) merge, which leaves 3.
        List<CheckUpdateTaskEventEnumWithCommand> unique = CheckUpdateTaskEventEnumWithCommand.getUniqueList(events);
        assertEquals(3, unique.size());
        // Removing the plain event leaves two. The one at index 1 carries cmd2, so the list keeps
        // its first-seen order.
        CheckUpdateTaskEventEnumWithCommand.removeEnumFromList(unique, Arrays.asList(plain));
        assertEquals(2, unique.size());
        assertEquals(2L, unique.get(1).getCommand().id);
    }
}
