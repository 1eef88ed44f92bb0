/*
 * Drives server commands end to end against the loaded application and the local backend on
 * app.backendPort. Commands are posted to the backend's command queue or its WebSocket push
 * endpoint. The test then polls the log files the backend writes under standin-out until the
 * expected status line for the command id appears. The static app and out fields are set once in
 * load and shared by every test, and the name ordering makes the tests run a to e and then z on
 * the same database and cache. awaitStatus ties both sides together: it reads both logs through
 * statuses, wakes CommandReceiverTask between reads and fails after 90 seconds.
 */
package com.fm.lib.command_executors;

import com.fm.core.AudioOrder;
import com.fm.core.StatSenderResult;
import com.fm.lib.core.UpdScheduleCmdData;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.ScheduleTypeEnum;
import com.fm.core.enums.ServerCmdActionEnum;
import com.fm.lib.api.model.InitResponse;
import com.fm.lib.api.service.Urls;
import com.fm.lib.app.Provider;
import com.fm.lib.communication.json.FxJsonObject;
import com.fm.lib.service.WebSocketClientProvider;
import com.fm.lib.service.tasks.CheckUpdateTask;
import com.fm.lib.service.tasks.CommandReceiverTask;
import com.fm.testsupport.LoadedApp;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Server commands on the loaded program (behind the licence check, LoadedApp) against the backend
 * stand-in, with the WebSocket on: each command's statuses arrive at the stand-in (over the WebSocket
 * when it confirms them, else on action_status). Release key runs last (it clears the cache).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CommandsTest {

    /**
     * Set once in load, after the licence check has passed; every test and helper reaches the app,
     * its port and its folders through it.
     */
    private static LoadedApp app;
    /**
     * Folder in the app folder where the backend writes action_status.log and ws-received.log;
     * statuses reads only these two files.
     */
    private static File out;

    @BeforeClass
    public static void load() throws Throwable {
        // Loads the app and passes the licence check once for the class. The assertion makes every
        // later test start with a WebSocket client present, which b_ and e_ rely on.
        app = LoadedApp.get();
        app.loadBehindLicenceCheck();
        out = new File(app.appFolder, "standin-out");
        assertNotNull(app.appWrapper.getWebSocketClientProvider());
    }

    /** The executors that the tests below do not run are still reached by their action names. */
    @Test
    public void a_factoryMapsEachActionToItsExecutor() {
        // Pairs of action name and expected executor class. The factory is called with id 1 and
        // null params and nothing is executed, so only the name-to-class mapping is checked.
        Object[][] map = {{"stop", PlayerCommandExecutor.PauseExecutor.class}, {"next", PlayerCommandExecutor.NextExecutor.class},
                {"restart", RestartCommandExecutor.class}, {"cleanup", CleanCacheCommandExecutor.class},
                {"get_stat_log", PlaybackStatisticsCommandExecutor.class}, {"audio_order_answer", AudioOrderAnswerCommandExecutor.class}};
        for (Object[] m : map) {
            // The action name is the assertion message, so a failing pair names itself.
            assertEquals(m[0].toString(), m[1], CommandExecutorFactory.create((String) m[0], 1, null).getClass());
        }
    }

    /** Through the action queue and CommandReceiverTask, one at a time (it runs one per pass; the stand-in serves each until its status comes back). */
    @Test
    public void b_actionQueueCommandsRunAndReportBack() throws Throwable {
        // Each row holds the id, the action, the values JSON, the expected final status and a text
        // that errmess must contain. An empty text matches any errmess, because every string
        // contains the empty string.
        String[][] commands = {
                {"501", "play", "{}", "2", ""},
                {"506", "no_such_action", "{}", "3", "unsupported server command [no_such_action]"},
                // stored, reported started, then refused: this desktop has no rights to install
                {"507", "update_version", "{}", "3", "root access"},
        };
        // Each command is queued and then awaited before the next one is queued, so only one is
        // ever in flight.
        for (String[] c : commands) {
            // end_time_epoch is in seconds: currentTimeMillis divided by 1000, plus 3600, puts it
            // one hour ahead.
            queue(new JSONObject().put("id", Long.parseLong(c[0])).put("action", c[1]).put("status", 0)
                    .put("values", new JSONObject(c[2])).put("end_time_epoch", System.currentTimeMillis() / 1000 + 3600));
            // Returns the errmess of the first matching status line, so the contains check below
            // runs against that text.
            String error = awaitStatus(Long.parseLong(c[0]), c[3]);
            assertTrue(c[1] + ": " + error, error.contains(c[4]));
        }
        // Besides its final refusal, 507 must also have a status 1 line, which shows it was
        // started before it was refused.
        assertTrue(statuses(507).toString(), statuses(507).stream().anyMatch(s -> s.startsWith("1 ")));

        // of two schedule commands, the older is reported done at once; the newest goes to the update check
        queue(new JSONObject().put("id", 508).put("action", "update_audio_schedule").put("status", 0).put("start_time_epoch", 100));
        queue(new JSONObject().put("id", 509).put("action", "update_service_schedule").put("status", 0).put("start_time_epoch", 200));
        awaitStatus(508, "2");
        // Checked right after 508's status turns up, so this proves that 509 was not reported
        // together with the older command.
        assertTrue(statuses(509).isEmpty());

        // audio orders of the action queue run here only while there is no WebSocket client
        WebSocketClientProvider ws = app.appWrapper.getWebSocketClientProvider();
        // Clearing the provider is what lets the audio_order below run from the action queue. The
        // finally puts it back so that e_ still has its WebSocket.
        app.appWrapper.setWebSocketClientProvider(null);
        try {
            queue(new JSONObject().put("id", 510).put("action", "audio_order").put("status", 0)
                    .put("values", new JSONObject().put("audio_id", "1101").put("is_vip", 0)));
            awaitStatus(510, "1"); // its IN_WORK state, from the state sender
            // The order must be stored under its server id, which audioOrder looks up in the
            // database.
            assertNotNull(audioOrder(510));
        } finally {
            app.appWrapper.setWebSocketClientProvider(ws);
        }
    }

    @Test
    public void c_scheduleCommandDownloadsAppliesAndReportsDone() throws Throwable {
        // Built directly rather than queued, so the test runs both phases itself: prepare reads
        // the schedule file at the uri, and apply saves it using a sleep breaker from
        // CheckUpdateTask.
        UpdateScheduleCommandExecutor executor = new UpdateScheduleCommandExecutor(UpdateScheduleCommandExecutor.ACTION, 601,
                params("{\"uri\":\"/files/schedule/week.zip\"}"));
        UpdScheduleCmdData data = executor.applyPreparedDataAsSafe(executor.prepareNewPlaylistsFtScheduleAsSafe(new ArrayList<>(),
                ScheduleTypeEnum.MAIN_SCHEDULE), ScheduleTypeEnum.MAIN_SCHEDULE, CheckUpdateTask.getInstance().createThreadSleepBreaker());
        assertTrue(data.isSuccessSavedIntoDb());
        // Status 2 for 601 must reach the backend once the prepared data has been saved.
        awaitStatus(601, "2");
    }

    @Test
    public void d_executorsReportTheirErrors() throws Throwable {
        // schedule command without its uri: nothing read, so nothing applied and no DONE after the error
        UpdateScheduleCommandExecutor schedule = new UpdateScheduleCommandExecutor(UpdateScheduleCommandExecutor.ACTION, 701, params("{}"));
        // With empty params there is no uri, so reading fails. The next assertion shows this is
        // reported as status 3 with the missing-uri message.
        UpdScheduleCmdData unread = schedule.prepareNewPlaylistsFtScheduleAsSafe(new ArrayList<>(), ScheduleTypeEnum.MAIN_SCHEDULE);
        assertFalse(unread.isSuccessReading());
        assertTrue(awaitStatus(701, "3").contains("fileUri is empty"));
        // Handing the unread data on to apply must save nothing.
        assertFalse(schedule.applyPreparedDataAsSafe(unread, ScheduleTypeEnum.MAIN_SCHEDULE,
                CheckUpdateTask.getInstance().createThreadSleepBreaker()).isSuccessSavedIntoDb());

        // audio order without its audio_id: not stored, NOT_DONE with a reason
        AudioOrderCommandExecutor order = (AudioOrderCommandExecutor) CommandExecutorFactory.create("audio_order", 702, params("{\"is_vip\":1}"));
        order.execute();
        // Compared with whatever server status NOT_DONE maps to, so the test does not depend on
        // its numeric value.
        assertEquals(AudioOrderCommandStateEnum.NOT_DONE.getServerCommandStatus(), order.serverCommandStatus);
        assertFalse(order.getLastError().isEmpty());
        assertNull(audioOrder(702));

        // statistics that could not be sent
        PlaybackStatisticsCommandExecutor stat = new PlaybackStatisticsCommandExecutor("get_stat_log", 703, null);
        // An empty StatSenderResult is passed as the outcome of sending, and the executor reports
        // it as a failure with status 3.
        stat.sendResultAfterSendingExecute(new StatSenderResult());
        assertTrue(awaitStatus(703, "3").startsWith("send player statistic failed"));

        // logs whose upload fails (the upload URL answers "not found")
        String base = "http://localhost:" + app.backendPort;
        // Reads the init response straight from the backend, then points syslog_put at a path the
        // backend does not serve.
        InitResponse init = app.appWrapper.getJacksonMapper().readValue(new URL(base + "/interface/yellow/player/init"), InitResponse.class);
        init.data.orange.filial.put("syslog_put", base + "/stand/no_such_upload");
        // parseInitResponse makes the altered upload URL the one the app uses. The finally re-runs
        // the API client's init so later tests get the backend's real URLs back.
        Urls.getInstance().parseInitResponse(init);
        try {
            CommandExecutorFactory.create("getlog", 704, null).execute();
            // The failed upload must show up as a NetworkException in the status text.
            assertTrue(awaitStatus(704, "3").contains("NetworkException"));
        } finally {
            app.appWrapper.getApiClient().init();
        }
    }

    @Test
    public void e_webSocketAudioOrdersAreConfirmedRunAndReported_otherActionsDropped() throws Throwable {
        // A single push carrying three JSON-RPC command messages: two audio orders with a play
        // command between them.
        wsPush("[" + wsCommand(801, "audio_order", "{\"audio_id\":\"1102\",\"is_vip\":0}") + ","
                + wsCommand(803, "play", "{}") + ","
                + wsCommand(802, "audio_order", "{\"audio_id\":\"1103\",\"is_vip\":1}") + "]");
        // For each order: wait for status 1, then poll the database every 500 ms for up to 60
        // seconds until the order exists and has left IN_WORK.
        for (long id : new long[]{801, 802}) {
            awaitStatus(id, "1");
            long end = System.currentTimeMillis() + 60_000;
            AudioOrder order = audioOrder(id);
            while ((order == null || order.getCommandState() == AudioOrderCommandStateEnum.IN_WORK) && System.currentTimeMillis() < end) {
                Thread.sleep(500);
                order = audioOrder(id);
            }
            assertNotNull("the pushed order is stored", order);
            assertTrue("its state was reported and confirmed: " + order.getCommandState(), order.getCommandState() != AudioOrderCommandStateEnum.IN_WORK);
            // At least two statuses: the status 1 confirmation and a later one for its final
            // state.
            assertTrue(statuses(id).size() >= 2);
        }

        // the play command between them was confirmed (status 1) and dropped, not run
        awaitStatus(803, "1");
        // A second status line for 803 would mean the play command had been executed.
        assertEquals(statuses(803).toString(), 1, statuses(803).size());
    }

    @Test
    public void z_releaseKeyReportsDoneBeforeReleasing() throws Throwable {
        // Run through the factory rather than the queue; being last, it cannot disturb tests that
        // need the cache.
        CommandExecutorFactory.create("release_key", 901, null).execute();
        awaitStatus(901, "2");
    }

    // ------------------------------------------------------------------------------------------

    private static FxJsonObject params(String json) {
        // Turns JSON text into the map an FxJsonObject is built from, the form in which the
        // executors receive their values.
        return new FxJsonObject(new JSONObject(json).toMap());
    }

    /**
     * Reads the order by server id from the app database; the tests treat null as not stored.
     */
    private static AudioOrder audioOrder(long serverId) {
        return Provider.getAppWrapper().getDbApi().getDbApiRead()
                .getAudioOrderByServerId(Provider.getAppLogger(), Provider.getAppWrapper().getJacksonMapper(), serverId);
    }

    private static void queue(JSONObject command) throws Exception {
        // The command goes to the backend's command endpoint, where the app's receiving task
        // fetches it.
        post("/standin/command", command.toString());
    }

    private static String wsCommand(long id, String action, String values) {
        // Builds a JSON-RPC 2.0 message with method command and status 0. values is spliced in as
        // raw text, so it must be a valid JSON object.
        return "{\"jsonrpc\":\"2.0\",\"method\":\"command\",\"params\":{\"id\":" + id + ",\"action\":\"" + action
                + "\",\"status\":0,\"values\":" + values + "}}";
    }

    private static void wsPush(String message) throws Exception {
        // The backend sends this text to the app over its WebSocket.
        post("/standin/ws_push", message);
    }

    /**
     * POSTs a UTF-8 JSON body to the local backend; any response other than 200 fails the test.
     */
    private static void post(String path, String body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + app.backendPort + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        // The body is written and closed first, and reading the response code completes the
        // request.
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    /** Waits (waking the receiving task) until the stand-in has this status for the command; returns its errmess. */
    private static String awaitStatus(long id, String status) throws Exception {
        // The 90-second deadline starts at the call. Lines are matched on the status followed by a
        // space, so "1" does not match a line starting "10".
        long end = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < end) {
            for (String s : statuses(id)) {
                if (s.startsWith(status + " ")) {
                    // Drops the one-character status and its space: "3 x" gives "x". This relies
                    // on single-digit statuses.
                    return s.substring(2);
                }
            }
            // Wakes the receiving task so it polls now rather than on its next timed pass, keeping
            // each wait short.
            CommandReceiverTask.getInstance().wakeUpSwingWorkerMonitor();
            Thread.sleep(300);
        }
        // fail always throws, so the null return is never reached.
        fail("command " + id + ": no status " + status + ", got " + statuses(id));
        return null;
    }

    /** "status errmess" of every status the stand-in got for the command, on action_status and the WebSocket. */
    private static List<String> statuses(long id) throws Exception {
        // Collects the lines of both logs in file order, action_status.log first.
        List<String> result = new ArrayList<>();
        for (String name : new String[]{"action_status.log", "ws-received.log"}) {
            File file = new File(out, name);
            // A log the backend has not written yet counts as empty.
            for (String line : file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
                JSONObject o = new JSONObject(line);
                // Lines with params carry the id inside params. Other lines carry the payload
                // under result and the id at top level, as in a JSON-RPC response.
                JSONObject p = o.has("params") ? o.getJSONObject("params") : o.getJSONObject("result");
                // Ids are compared as strings, so a number and its text form match alike.
                if (String.valueOf(o.has("params") ? p.opt("id") : o.opt("id")).equals(String.valueOf(id))) {
                    // Status 3 with errmess "x" gives "3 x"; a missing errmess leaves an empty
                    // string after the space.
                    result.add(p.opt("status") + " " + p.optString("errmess"));
                }
            }
        }
        return result;
    }
}
