package com.fm.core.enums;

import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class CoreEnumsTest {

    @Test
    public void serverActionNamesAreDistinctSoEachActionReachesItsExecutor() {
        Set<String> names = new HashSet<>();
        for (ServerCmdActionEnum action : ServerCmdActionEnum.values()) {
            assertTrue("duplicate action " + action.getName(), names.add(action.getName()));
        }
        // the controller's own commands (CommandReceiverTask) must not be taken for player commands
        assertTrue(!names.contains("reboot_system") && !names.contains("opentunnel") && !names.contains("run_vnc"));
    }

    @Test
    public void contentQualityIsFoundByItsIdAndAnUnknownIdIsRefused() {
        for (ContentQualityEnum quality : ContentQualityEnum.values()) {
            assertSame(quality, ContentQualityEnum.createById(quality.getId()));
        }
        try {
            ContentQualityEnum.createById(99);
            throw new AssertionError("unknown id accepted");
        } catch (IllegalArgumentException expected) {
            // SetQualityHandler logs it and changes nothing
        }
    }

    @Test
    public void blockingTypeIsFoundByTheBackendsNameAndUnknownGivesNull() {
        assertSame(BlockingType.HARD, BlockingType.createByName("HARD"));
        assertSame(BlockingType.SOFT, BlockingType.createByName(BlockingType.SOFT.getName()));
        assertNull(BlockingType.createByName("other"));
        assertNull(BlockingType.createByName(null));
    }

    @Test
    public void contentTypeIdsAreDistinctAndKeepTheAdIdFree() {
        Set<Integer> ids = new HashSet<>();
        for (ContentType type : ContentType.values()) {
            assertTrue("duplicate id " + type.getId(), ids.add(type.getId()));
        }
        assertTrue("1 is the ads' track_type in the local API", !ids.contains(1));
        assertEquals(2, ContentType.SILENCE.getId());
        assertEquals(3, ContentType.KARAOKE.getId());
        assertTrue(ContentType.VIDEO_BACKGROUND.isVideo() && !ContentType.VIDEO_BACKGROUND.isMainContent());
    }

    @Test
    public void playbackLimitSourcesRankFromSecondScreenToDefault() {
        assertTrue(PlaybackLimitSource.SECOND_SCREEN.getId() < PlaybackLimitSource.CONFIG_LOCAL.getId());
        assertTrue(PlaybackLimitSource.CONFIG_LOCAL.getId() < PlaybackLimitSource.PARAMETER_FROM_BACKEND.getId());
        // a limit from the config file or the backend may replace the default one
        assertTrue(PlaybackLimitSource.DEFAULT.getId() >= PlaybackLimitSource.PARAMETER_FROM_BACKEND.getId());
    }

    @Test
    public void audioOrderStatesAdvanceToDeliveredAndFinishedOnesAreListed() {
        assertSame(AudioOrderCommandStateEnum.IN_WORK_DELIVERED,
                AudioOrderCommandStateEnum.defineNextState(AudioOrderCommandStateEnum.IN_WORK));
        assertSame(AudioOrderCommandStateEnum.NOT_DONE_DELIVERED,
                AudioOrderCommandStateEnum.defineNextState(AudioOrderCommandStateEnum.NOT_DONE));
        assertSame(AudioOrderCommandStateEnum.DONE_DELIVERED,
                AudioOrderCommandStateEnum.defineNextState(AudioOrderCommandStateEnum.DONE));
        assertSame(AudioOrderCommandStateEnum.DONE_DELIVERED,
                AudioOrderCommandStateEnum.defineNextState(AudioOrderCommandStateEnum.DONE_DELIVERED));
        assertEquals(new HashSet<>(Arrays.asList(AudioOrderCommandStateEnum.NOT_DONE,
                        AudioOrderCommandStateEnum.NOT_DONE_DELIVERED, AudioOrderCommandStateEnum.DONE,
                        AudioOrderCommandStateEnum.DONE_DELIVERED)),
                new HashSet<>(AudioOrderCommandStateEnum.getAllFinishedStatuses()));
        assertSame(ServerCommandStatus.STATUS_FAILED, AudioOrderCommandStateEnum.NOT_DONE.getServerCommandStatus());
    }

    @Test
    public void schedulesDirectorQueueKeepsEachJobOnce() {
        List<SchedulesDirectorTaskEnum> queue = new ArrayList<>(Arrays.asList(
                SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK, SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN,
                SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK));
        List<SchedulesDirectorTaskEnum> unique = SchedulesDirectorTaskEnum.getUniqueList(queue);
        assertEquals(Arrays.asList(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK,
                SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN), unique);
        SchedulesDirectorTaskEnum.removeEnumFromList(unique, Arrays.asList(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK));
        assertEquals(Arrays.asList(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN), unique);
        assertTrue(SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_MAIN.getGravityOrder()
                < SchedulesDirectorTaskEnum.UPDATE_PLAYER_QUEUE_BACK.getGravityOrder());
        SchedulesDirectorTaskEnum.throwIfNotEnableAtNewQueues(null);
    }

    @Test
    public void silenceIsRecognisedByPlaylistTrackOrIdent() {
        AnyPlaylist silence = AnyPlaylist.createSilencePlaylist(null, 60);
        PlaylistBaseTrack silenceTrack = silence.getTracks().getTrackList().get(0);
        assertTrue(AbstractPlaylistTypeStrEnum.isSilencePlayList(silence));
        assertTrue(AbstractPlaylistTypeStrEnum.isSilenceTrack(silenceTrack));
        assertTrue(AbstractPlaylistTypeStrEnum.isSilenceTrack(silenceTrack.getTrackIdent()));

        PlaylistBaseTrack music = new PlaylistBaseTrack();
        music.ident = "12345";
        music.contentType = ContentType.MUSIC.getId();
        assertFalse(AbstractPlaylistTypeStrEnum.isSilenceTrack(music));
        assertFalse(AbstractPlaylistTypeStrEnum.isSilenceTrack("12345"));
        assertFalse(AbstractPlaylistTypeStrEnum.isSilenceTrack((String) null));
    }
}
