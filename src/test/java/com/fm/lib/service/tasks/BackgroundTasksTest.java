package com.fm.lib.service.tasks;

import com.fm.core.AnyPlaylist;
import com.fm.core.AudioOrder;
import com.fm.core.ConfigSetting;
import com.fm.core.ExportTrackInfo;
import com.fm.core.ServerCommand;
import com.fm.core.UpdateAppFileInfo;
import com.fm.core.UpdateResponse;
import com.fm.core.VisualUpdaterEvent;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.AudioOrderCommandStateEnum;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.core.enums.StringKeyFm;
import com.fm.core.enums.VisualUpdaterEventType;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.InitResponse;
import com.fm.lib.api.model.Session;
import com.fm.lib.api.service.Urls;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.AppWrapper;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.command_executors.AudioOrderCommandExecutor;
import com.fm.lib.config.Config;
import com.fm.lib.core.ExportImport;
import com.fm.lib.service.CheckNetworkService;
import com.fm.lib.service.VisualUpdaterProvider;
import com.fm.lib.updater.AppUpdateProvider;
import com.fm.lib.updater.SkinUpdater;
import com.fm.lib.updater.WwwSSUpdater;
import com.fm.lib.utils.ApplicationAlertsMonitor;

import com.fm.lib.web_server.FmWebServer;
import com.fm.libcore4all.core.RunnableAsSafe;
import com.fm.testsupport.LoadedApp;
import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The remaining background tasks on the running program (LoadedApp: loaded behind the licence check,
 * user tasks started), each on its main rule and its error path.
 */
public class BackgroundTasksTest {

    private static LoadedApp app;
    private static AppWrapper w;

    @BeforeClass
    public static void load() throws Throwable {
        app = LoadedApp.get();
        app.loadBehindLicenceCheck();
        w = app.appWrapper;
    }

    // ---------------------------------------------------------------- network

    @Test
    public void checkNetworkServiceFollowsTheBackend() throws Throwable {
        String domain = Config.getInstance().params.mainDomain;
        try {
            Config.getInstance().params.mainDomain = "localhost:1"; // nothing answers the ping
            waitUntil("offline", 30_000, () -> {
                CheckNetworkService.getInstance().addEventToWork(); // its next check, early
                return !AppManager.getInstance().isOnline();
            });
        } finally {
            Config.getInstance().params.mainDomain = domain;
        }
        waitUntil("online again", 30_000, () -> {
            CheckNetworkService.getInstance().addEventToWork();
            return AppManager.getInstance().isOnline();
        });
    }

    @Test
    public void alertsMonitorRaisesTheOnlyUrgentAlertOutsideNetworkHoursAndClearsItAfter() throws Throwable {
        try {
            allowNetworkNow(false);
            waitUntil("network alert", 30_000, () -> {
                updateAlertsNow();
                return w.getAlerts().exists(ApplicationAlertsEnum.NETWORK_ALERT)
                        && Localization.getString(StringKeyFm.alert_network_not_available)
                        .equals(w.getAlerts().getAlert(ApplicationAlertsEnum.NETWORK_ALERT).text);
            });
        } finally {
            allowNetworkNow(true);
        }
        // the monitor rebuilds at most every 30 s: a call within that time changes nothing
        ApplicationAlertsMonitor.updateSystemAlerts();
        assertTrue(w.getAlerts().exists(ApplicationAlertsEnum.NETWORK_ALERT));
        waitUntil("network alert cleared", 30_000, () -> {
            updateAlertsNow();
            return !w.getAlerts().exists(ApplicationAlertsEnum.NETWORK_ALERT);
        });
    }

    // ---------------------------------------------------------------- audio orders

    @Test
    public void audioOrderIsFilledAndReportedOnlyInAllowedNetworkHours() throws Throwable {
        try {
            allowNetworkNow(false);
            AudioOrderCommandExecutor.processAudioOrderCommands(Collections.singletonList(orderCommand(7101, "1202")));
            waitUntil("order stored", 10_000, () -> order(7101) != null);
            AudioOrderTrackIdFillerTask.getInstance().processNextEventWithNullCheck(null); // a pass of the filler, here
            assertNull(order(7101).getTrackIdent());
            assertEquals(AudioOrderCommandStateEnum.IN_WORK, order(7101).getCommandState());
        } finally {
            allowNetworkNow(true);
        }
        waitUntil("track found", 30_000, () -> {
            AudioOrderTrackIdFillerTask.getInstance().addEventToWork();
            return "1202".equals(order(7101).getTrackIdent());
        });
        assertNotNull(w.getDbApi().getDbApiRead().getTrackByIdent("1202"));
        // reported (over the WebSocket, or on action_status) and so moved on from IN_WORK (the player may take it further)
        waitUntil("state reported", 45_000, () -> {
            AudioOrderStateSenderTask.getInstance().addEventToWork();
            return (standInLog("action_status").contains("\"id\":\"7101\"") || standInLog("ws-received").contains("\"id\":7101"))
                    && order(7101).getCommandState() != AudioOrderCommandStateEnum.IN_WORK;
        });
    }

    @Test
    public void orderOfAnUnknownTrackEndsNotDoneAndIsReportedFailed() throws Throwable {
        AudioOrderCommandExecutor.processAudioOrderCommands(Collections.singletonList(orderCommand(7201, "7777")));
        AudioOrderTrackIdFillerTask.getInstance().addEventToWork(); // its next pass, early
        waitUntil("not done", 40_000, () -> order(7201).getCommandState() == AudioOrderCommandStateEnum.NOT_DONE
                || order(7201).getCommandState() == AudioOrderCommandStateEnum.NOT_DONE_DELIVERED);
        assertNull(order(7201).getTrackIdent());
        assertFalse(order(7201).getFailedDescrAsNotNullStr().isEmpty());
        waitUntil("failure reported", 30_000, () -> {
            AudioOrderStateSenderTask.getInstance().addEventToWork();
            return order(7201).getCommandState() == AudioOrderCommandStateEnum.NOT_DONE_DELIVERED;
        });
    }

    @Test
    public void garbageTaskDropsExpiredOrdersAndFailsOutdatedOnes() throws Throwable {
        long now = System.currentTimeMillis();
        insertOrder(7301, AudioOrderCommandStateEnum.DONE_DELIVERED,
                now - (Config.getInstance().getUnusedOrderTrackLifeTimeInSeconds() + 3600) * 1000L);
        insertOrder(7302, AudioOrderCommandStateEnum.DONE_DELIVERED, now);
        insertOrder(7303, AudioOrderCommandStateEnum.IN_WORK_DELIVERED,
                now - (Config.getInstance().getOutdateTimeForTrackInSeconds() + 600) * 1000L);
        waitUntil("expired order dropped", 30_000, () -> {
            AudioOrderGarbageTask.getInstance().addEventToWork(); // its next pass, early
            return order(7301) == null;
        });
        assertNotNull(order(7302));
        waitUntil("outdated order failed", 30_000, () -> order(7303).getCommandState().getServerCommandStatus() == ServerCommandStatus.STATUS_FAILED);
        assertFalse(order(7303).getFailedDescrAsNotNullStr().isEmpty());
    }

    // ---------------------------------------------------------------- restart

    @Test
    public void autoRestartRestartsTheAppOnlyInTheConfiguredHour() throws Throwable {
        String type = Config.getInstance().params.auto_restart_type;
        String time = Config.getInstance().params.auto_restart_time;
        try {
            Config.getInstance().params.auto_restart_type = "restart";
            Config.getInstance().params.auto_restart_time = hourFromNow(1) + ":30";
            assertFalse(new AutoRestartTask().doInBackground());
            Config.getInstance().params.auto_restart_time = "half past four";
            assertFalse(new AutoRestartTask().doInBackground());
        } finally {
            Config.getInstance().params.auto_restart_type = type;
            Config.getInstance().params.auto_restart_time = time;
        }
        // in the configured hour a program started before that hour restarts (exits with 2 for its host), one
        // started in it does not: in a JVM of its own
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process child = new ProcessBuilder(java, "-cp", classPath, BackgroundTasksTest.class.getName(), "restart")
                .directory(new File("").getAbsoluteFile()).redirectErrorStream(true).start();
        String output = readAll(child.getInputStream());
        assertEquals(output, 2, child.waitFor());
        assertTrue(output, output.contains("started in the hour: false"));
        assertTrue(output, output.contains("restart requested by autoRestartTask_restart"));
    }

    /** The child JVM of the restart test. */
    public static void main(String[] args) throws Throwable {
        LoadedApp.get();
        Config.getInstance().params.auto_restart_type = "restart";
        java.lang.reflect.Field startedAt = AutoRestartTask.class.getDeclaredField("startedAt");
        startedAt.setAccessible(true);
        Config.getInstance().params.auto_restart_time = new SimpleDateFormat("HH").format(new Date(startedAt.getLong(null))) + ":00";
        System.out.println("started in the hour: " + new AutoRestartTask().doInBackground());
        startedAt.setLong(null, System.currentTimeMillis() - 3_600_000L);
        Config.getInstance().params.auto_restart_time = hourFromNow(0) + ":00";
        System.out.println("doInBackground: " + new AutoRestartTask().doInBackground());
        Thread.sleep(30_000);
        System.exit(0);
    }

    // ---------------------------------------------------------------- logs

    @Test
    public void logsAreZippedAndUploadedAndAFailedCrashUploadIsRetried() throws Throwable {
        final List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
        final boolean[] fail = {false};
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            bodies.add(new String(readBytes(exchange.getRequestBody()), StandardCharsets.ISO_8859_1));
            byte[] reply = "{\"success\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(fail[0] ? 500 : 200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        receiver.start();
        try {
            // the backend's init reply, with the log upload address on this receiver
            InitResponse init = w.getJacksonMapper().readValue(
                    new URL("http://localhost:" + app.backendPort + "/interface/yellow/player/init"), InitResponse.class);
            init.data.orange.filial.put("syslog_put", "http://127.0.0.1:" + receiver.getAddress().getPort() + "/syslog");
            Urls.getInstance().parseInitResponse(init);

            // a support request on the local web API: logs, database and config zipped and sent
            HttpURLConnection request = (HttpURLConnection) new URL(app.webUrl("/api/send_support_request")).openConnection();
            request.setRequestMethod("POST");
            request.setDoOutput(true);
            request.setRequestProperty("Content-Type", "application/json");
            request.getOutputStream().write("{\"data\":{\"request_text\":\"please call back\"}}".getBytes(StandardCharsets.UTF_8));
            assertEquals(200, request.getResponseCode());
            String sent = waitForBody(bodies, "\"please call back\"", 90_000);
            List<String> entries = zipEntries(sent);
            assertTrue(entries.toString(), entries.contains("localCopy.db") && entries.contains("externalConfig.json"));
            assertEquals(0, new File(app.appFolder, "").list((dir, name) -> name.startsWith("tmpDebug_")).length);

            // a crash report whose upload fails stays due and is sent on the next pass
            fail[0] = true;
            bodies.clear();
            w.getAlerts().clearAlert(ApplicationAlertsEnum.ERROR_LOG_SENDING_ALERT);
            Session.getInstance().setCrashLogSendAttemptAndSave(true);
            waitForBody(bodies, "Player was restarted with crash error", 60_000); // the task's next pass, woken early
            waitUntil("sending alert", 10_000, () -> w.getAlerts().exists(ApplicationAlertsEnum.ERROR_LOG_SENDING_ALERT));
            assertTrue(Session.getInstance().crashLogSendAttempt > 0);
            fail[0] = false;
            waitUntil("crash report sent", 60_000, () -> {
                LogsSenderTask.getInstance().wakeUpSwingWorkerMonitor();
                return Session.getInstance().crashLogSendAttempt == 0;
            });
        } finally {
            receiver.stop(0);
            w.getApiClient().init();
        }
    }

    // ---------------------------------------------------------------- profile, view work

    @Test
    public void profileIsFetchedAgainOnlyOncePerHour() throws Throwable {
        File cachedProfile = new File(Config.getFileCacheFolder(), "system/profile.json");
        UpdateProfileAndResourcesTask task = new UpdateProfileAndResourcesTask() {
            @Override
            public com.fm.libcore4all.core.interfaces.IAppLogger getAppLogger() {
                return w.getAppLogger();
            }
        };
        assertTrue(cachedProfile.delete());
        task.updateProfileIfNeedAsSafe();
        assertTrue(cachedProfile.isFile());
        assertEquals(42, RuntimeCache.getInstance().getProfile().getFilialId());
        assertTrue(cachedProfile.delete());
        task.updateProfileIfNeedAsSafe(); // within the hour: not fetched
        assertFalse(cachedProfile.isFile());
        w.initProfileWithAdditionalActions();
    }

    @Test
    public void visualUpdaterRunsTheLatestEventOfEachKindOnItsThread() throws Throwable {
        final List<String> ran = Collections.synchronizedList(new ArrayList<String>());
        final long[] thread = {0};
        final CountDownLatch busy = new CountDownLatch(1);
        VisualUpdaterProvider provider = w.getVisualUpdaterProvider();
        // while a failing update holds the worker, two updates of one kind queue up: only the latest runs
        provider.addEvent(new VisualUpdaterEvent(VisualUpdaterEventType.mainViewPresenter_finishLoadingRunnable,
                new RunnableAsSafe(w.getAppLogger(), () -> {
                    busy.await(10, TimeUnit.SECONDS);
                    throw new IllegalStateException("a failing view update");
                })));
        Thread.sleep(500);
        provider.addEvent(new VisualUpdaterEvent(VisualUpdaterEventType.mainViewPresenter_initRunnable,
                new RunnableAsSafe(w.getAppLogger(), () -> ran.add("first"))));
        provider.addEvent(new VisualUpdaterEvent(VisualUpdaterEventType.mainViewPresenter_initRunnable,
                new RunnableAsSafe(w.getAppLogger(), () -> {
                    thread[0] = Thread.currentThread().getId();
                    ran.add("latest");
                })));
        busy.countDown();
        waitUntil("view work ran", 10_000, () -> !ran.isEmpty());
        Thread.sleep(500);
        assertEquals(Collections.singletonList("latest"), ran);
        assertEquals(provider.getThreadId(), thread[0]);
    }

    // ---------------------------------------------------------------- export / import

    @Test
    public void exportIsReadBackByImportIntoAUserPlaylist() throws Throwable {
        File zip = ExportImport.getExportFile();
        zip.delete();
        new ExportImport.PlaylistExporter().executeThread();
        waitUntil("export done", 30_000, () -> w.getAlerts().exists(ApplicationAlertsEnum.EXPORT_PLAYLIST_DONE_ALERT) && zip.isFile());
        File folder = Files.createTempDirectory("export").toFile();
        List<String> names = unzip(zip, folder);
        assertTrue(names.toString(), names.contains("Morning Acoustic.txt"));

        File toImport = new File(folder, "Imported Mix.txt");
        Files.copy(new File(folder, "Morning Acoustic.txt").toPath(), toImport.toPath());
        new ExportImport.PlaylistImporter(toImport).executeThread();
        waitUntil("imported", 30_000, () -> playlist("Imported Mix") != null
                && !w.getAlerts().exists(ApplicationAlertsEnum.IMPORT_PLAYLIST_ALERT));
        List<String> imported = idents(playlist("Imported Mix"));
        assertEquals(idents(playlist("Morning Acoustic")), imported);
        assertEquals(3, imported.size());

        // a file named after a playlist of the schedule is refused: only user playlists take imports
        new ExportImport.PlaylistImporter(new File(folder, "Morning Acoustic.txt")).executeThread();
        waitUntil("import refused", 30_000, () -> !w.getAlerts().exists(ApplicationAlertsEnum.IMPORT_PLAYLIST_ALERT)
                && w.getAlerts().exists(ApplicationAlertsEnum.ERROR_ALERT) && w.getAlerts().getAlert(ApplicationAlertsEnum.ERROR_ALERT).text
                .startsWith(Localization.getString(StringKeyFm.err_message_not_user_playlist)));
        assertEquals(imported, idents(playlist("Morning Acoustic")));
    }

    // ---------------------------------------------------------------- app update, skin, web root

    @Test
    public void appUpdateDownloadsTheNewVersionFileAndDropsABrokenOne() throws Throwable {
        File source = new File("stubs/data/files/covers/11.png");
        UpdateResponse.AppVersionObject versions = new UpdateResponse.AppVersionObject();
        UpdateResponse.VersionObject version = new UpdateResponse.VersionObject();
        version.ident = "desktop";
        version.displayVersion = "9.0.0.900";
        version.url = "http://localhost:" + app.backendPort + "/files/covers/11.png";
        version.md5 = "0123456789abcdef0123456789abcdef";
        versions.versions.add(version);
        AppManager.getInstance().setOnline(true);

        AppUpdateProvider.getInstance().handleStepsToUpdate(versions, null, CheckUpdateTask.getInstance().createThreadSleepBreaker());
        assertFalse(RuntimeCache.getInstance().getConfigSetting().getUpdateAppFileInfo().isUpdateAppFileDownloaded());
        String[] left = Config.getUpdateAppFolder().list();
        assertTrue(left == null || left.length == 0);

        version.md5 = md5(source);
        AppUpdateProvider.getInstance().handleStepsToUpdate(versions, null, CheckUpdateTask.getInstance().createThreadSleepBreaker());
        ConfigSetting settings = RuntimeCache.getInstance().getConfigSetting();
        assertTrue(ConfigSetting.isNewAppVersionAvailableToInstall(w.getAppLogger(), settings));
        assertArrayEquals(Files.readAllBytes(source.toPath()),
                Files.readAllBytes(new File(settings.getUpdateAppFileInfo().getUpdateAppFileLocalFull()).toPath()));
        waitUntil("update alert", 30_000, () -> {
            CheckNetworkService.getInstance().addEventToWork();
            return w.getAlerts().exists(ApplicationAlertsEnum.UPDATE_VERSION_ALERT);
        });

        RuntimeCache.getInstance().updateParameterInConfigSettingsAsSafeWrapper("UpdateAppFileInfo", UpdateAppFileInfo.createDefault(), false);
        w.getAlerts().clearAlert(ApplicationAlertsEnum.UPDATE_VERSION_ALERT);
    }

    @Test
    public void newerSkinAndWebRootAreUnpackedAndTheWebServerRestarted() throws Throwable {
        // the bundled web root was unpacked at start and is served
        HttpURLConnection page = (HttpURLConnection) new URL(app.webUrl("/")).openConnection();
        assertEquals(200, page.getResponseCode());
        assertEquals(new String(Files.readAllBytes(new File(Config.getWebServerRoot(), "index.html").toPath()),
                StandardCharsets.UTF_8), readAll(page.getInputStream()));

        File tempSkin = new File(Config.getTempFolder(), "skin");
        tempSkin.mkdirs();
        writeZip(new File(tempSkin, "skin.zip"), "ver.json", "{\"version\":\"7.1.0\"}", "main.css", "body{}");
        Files.write(new File(tempSkin, "ver.json").toPath(), "{\"version\":\"7.1.0\"}".getBytes(StandardCharsets.UTF_8));
        assertTrue(new SkinUpdater().checkAndUpdateAsSafe());
        assertTrue(new File(Config.getSkinFolder(), "main.css").isFile());
        assertFalse(new SkinUpdater().checkAndUpdateAsSafe()); // same version again: nothing to do

        writeZip(new File(Config.getSkinFolder(), "wwwroot.zip"), "www.ver", "7.0.0", "index.html", "<p>skin</p>");
        Files.write(new File(Config.getSkinFolder(), "www.ver").toPath(), "7.0.0".getBytes(StandardCharsets.UTF_8));
        java.lang.reflect.Field instance = FmWebServer.class.getDeclaredField("instance");
        instance.setAccessible(true);
        Object serverBefore = instance.get(null);
        new WwwSSUpdater().checkAndUpdateAsSafe(false);
        assertEquals("<p>skin</p>", readAll(new URL(app.webUrl("/")).openStream()));
        assertNotSame(serverBefore, instance.get(null));
        assertTrue(FmWebServer.started());
    }

    // ---------------------------------------------------------------- helpers

    private static void allowNetworkNow(boolean allowed) {
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Set<Integer> hours = new HashSet<>();
        for (int i = 0; i < 24; i++) {
            if (allowed || i != hour) {
                hours.add(i);
            }
        }
        Config.getInstance().setNetworkAllowedHours(hours);
        assertEquals(allowed, Config.getInstance().checkNetworkAllowedTime(System.currentTimeMillis()));
    }

    /** A rebuild of the system alerts now, as once the monitor's 30 s since its last rebuild are over. */
    private static void updateAlertsNow() throws Exception {
        java.lang.reflect.Field last = ApplicationAlertsMonitor.class.getDeclaredField("lastUpdateTime");
        last.setAccessible(true);
        last.setLong(null, 0L);
        ApplicationAlertsMonitor.updateSystemAlerts();
    }

    private static String hourFromNow(int hours) {
        return new SimpleDateFormat("HH").format(new Date(System.currentTimeMillis() + hours * 3_600_000L));
    }

    private static ServerCommand orderCommand(long id, String audioId) {
        ServerCommand command = new ServerCommand();
        command.id = id;
        command.action = "audio_order";
        command.status = ServerCommandStatus.STATUS_NEW.getId();
        command.values.put("audio_id", audioId);
        command.values.put("is_vip", 0);
        return command;
    }

    private static void insertOrder(long serverId, AudioOrderCommandStateEnum state, long createdMs) throws Throwable {
        AudioOrder order = new AudioOrder(serverId, "1103", state, false);
        order.setTrackIdent("1103");
        order.setLocalDateTimeMs(createdMs);
        w.getDbApi().getDbApiWrite().audioOrderInsert(w.getAppLogger(), w.getJacksonMapper(), order);
    }

    private static AudioOrder order(long serverId) {
        return w.getDbApi().getDbApiRead().getAudioOrderByServerId(w.getAppLogger(), w.getJacksonMapper(), serverId);
    }

    private static String standInLog(String name) throws Exception {
        File log = new File(new File(app.appFolder, "standin-out"), name + ".log");
        return log.isFile() ? new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static AnyPlaylist playlist(String name) {
        for (AnyPlaylist playlist : RuntimeCache.getInstance().getAllPlaylistsClone()) {
            if (name.equals(playlist.getName())) {
                return playlist;
            }
        }
        return null;
    }

    private static List<String> idents(AnyPlaylist playlist) {
        List<String> result = new ArrayList<>();
        for (ExportTrackInfo track : w.getDbApi().getDbApiRead().exportPlaylistTracks(playlist.getId())) {
            result.add(track.ident);
        }
        return result;
    }

    /** Waits for an upload holding the text, waking the log sender now and then (its pass is 11 min apart). */
    private static String waitForBody(List<String> bodies, String text, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            LogsSenderTask.getInstance().wakeUpSwingWorkerMonitor();
            synchronized (bodies) {
                for (String body : bodies) {
                    if (body.contains(text)) {
                        return body;
                    }
                }
            }
            Thread.sleep(1000);
        }
        throw new AssertionError("no upload with " + text + " within " + timeoutMs + " ms");
    }

    private static List<String> zipEntries(String multipartBody) throws Exception {
        byte[] bytes = multipartBody.getBytes(StandardCharsets.ISO_8859_1);
        int start = multipartBody.indexOf("PK\u0003\u0004");
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes, start, bytes.length - start))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                names.add(new File(entry.getName()).getName());
            }
        }
        return names;
    }

    private static List<String> unzip(File zip, File folder) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String name = new File(entry.getName()).getName();
                names.add(name);
                Files.copy(in, new File(folder, name).toPath());
            }
        }
        return names;
    }

    private static void writeZip(File zip, String... namesAndTexts) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
    }

    private static String md5(File file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath()))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] readBytes(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        return new String(readBytes(in), StandardCharsets.UTF_8);
    }

    private static void waitUntil(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            if (Boolean.TRUE.equals(condition.call())) {
                return;
            }
            Thread.sleep(200);
        }
        throw new AssertionError("no " + what + " within " + timeoutMs + " ms");
    }
}
