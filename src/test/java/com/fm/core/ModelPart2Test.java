package com.fm.core;

import com.fm.core.enums.CheckUpdateTaskEventEnum;
import com.fm.core.enums.ContentQualityEnum;
import com.fm.core.enums.QualityContentType;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ModelPart2Test {

    // ------------------------------------------------------------------ versions

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(new Version("3.0.1.622").compareTo(new Version("3.0.1.203")) > 0);
        assertTrue(new Version("3.0.10").compareTo(new Version("3.0.9")) > 0);
        assertTrue(new Version("2.9.99").compareTo(new Version("3.0")) < 0);
        assertEquals(0, new Version("3.0").compareTo(new Version("3.0.0.0")));
        assertEquals(new Version("3.0"), new Version("3.0.0"));
        assertTrue(new Version("3.0.1.700-beta").compareTo(new Version("3.0.1.622")) > 0);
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

        QualityOptions firstInit = QualityOptions.prepareQualityOptionsWhenSaveAfterInit(fromInit, null);
        assertEquals(ContentQualityEnum.ORIG_HIGH, firstInit.getAudio().getActualQuality());
    }

    @Test
    public void actualQualityPrefersSecondScreenThenServerThenDefaultAndNeedsAMapping() {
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
        assertEquals("v_ORIG_LOW", mapped.getMappedValue());
        assertEquals(ContentQualityEnum.UNDEFINED, o.getActualQualityValueByContent(QualityContentType.AUDIO_NOT_ANNOUNCES));
    }

    @Test
    public void lastQualityRequestPerTypeIsTheNewest() {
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
        assertEquals(Arrays.asList(newer, video), RequestsToChangeContentQuality.getLastRequestsForAllQualities(all));
        assertEquals(Arrays.asList(7L, 5L), RequestsToChangeContentQuality.getIdsByQualityContentType(all, QualityContentType.AUDIO_ANNOUNCES));

        List<RequestTCQftResult> results = RequestTCQftResult.setRequestResultForRequestByContentType(
                RequestTCQftResult.createByRequestsToChangeQuality(Arrays.asList(newer, video)),
                Arrays.asList(QualityContentType.VIDEO_ANNOUNCES), true);
        assertFalse(results.get(0).isRequestResult());
        assertTrue(results.get(1).isRequestResult());
    }

    // ------------------------------------------------------------------ silent update settings

    private static java.util.Date at(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(2026, Calendar.JANUARY, 10, hour, minute, 0);
        return c.getTime();
    }

    @Test
    public void autoUpdatePeriodsFromServerValueAndTimeChecks() {
        AutoUpdateInfoByServOrSS info = AutoUpdateInfoByServOrSS.createByValueOnly("22:00-03:00; 13:00-14:00, bad");
        assertTrue(info.enableAutoUpdate);
        assertEquals(Arrays.asList(new OneAutoUpdPeriod("22:00", "03:00"), new OneAutoUpdPeriod("13:00", "14:00")), info.periods);
        assertFalse(AutoUpdateInfoByServOrSS.createByValueOnly(" ").enableAutoUpdate);

        List<OneAutoUpdPeriod> periods = info.periods;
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

        List<CheckUpdateTaskEventEnumWithCommand> unique = CheckUpdateTaskEventEnumWithCommand.getUniqueList(events);
        assertEquals(3, unique.size());
        CheckUpdateTaskEventEnumWithCommand.removeEnumFromList(unique, Arrays.asList(plain));
        assertEquals(2, unique.size());
        assertEquals(2L, unique.get(1).getCommand().id);
    }
}
