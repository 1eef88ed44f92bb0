/*
 * Wraps the player's backend HTTP API. Each public call looks up its endpoint in Urls by key, runs
 * a blocking Retrofit call through the shared FmHttpService, and passes the reply to
 * checkThrowErrors, which checks the license first and the generic success fields second. The
 * init, profile and update calls save each checked answer into the JsonObjectCache and fall back
 * to that copy when the network fails; the playlist calls serve a copy younger than five minutes
 * without a request. A license failure changes the stored blocking state, and the LicenseException
 * constructor raises an alert, shows the error and posts a bus event; lifting a block restarts the
 * app. FileDownloader appends a remote file to disk in ranged segments, learning the total size
 * from a Content-Range probe.
 */
package com.fm.lib.api;

import com.fm.core.AppBlockDescr;
import com.fm.core.Audio;
import com.fm.core.BaseResponse;
import com.fm.core.BaseResponseSettings;
import com.fm.core.BuildConfigHelper;
import com.fm.core.ChangeScheduleResponse;
import com.fm.core.GetCodeByPhoneResponse;
import com.fm.core.GetKeyByCodeResponse;
import com.fm.core.GetScheduleResponse;
import com.fm.core.PublishScheduleResponse;
import com.fm.core.UpdateResponse;
import com.fm.core.UserProfile;
import com.fm.core.enums.AppCloseSource;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.core.enums.ApplicationAlertsType;
import com.fm.core.enums.BlockingType;
import com.fm.core.enums.ContentKind;
import com.fm.core.enums.ContentType;
import com.fm.core.enums.ScheduleTypeEnum;
import com.fm.core.enums.ServerCommandStatus;
import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.AdAnnounceResponse;
import com.fm.lib.api.model.AudioResponse;
import com.fm.lib.api.model.CommandResponse;
import com.fm.lib.api.model.CommandsResponse;
import com.fm.lib.api.model.FileLinkResponse;
import com.fm.lib.api.model.InitResponse;
import com.fm.lib.api.model.LicenseKeyResponse;
import com.fm.lib.api.model.PlaylistInfoResponse;
import com.fm.lib.api.model.PlaylistInfoResponseShort;
import com.fm.lib.api.model.SchedulePlaylistsResponse;
import com.fm.lib.api.model.SearchResponse;
import com.fm.lib.api.model.ServicePlaylistCountResponse;
import com.fm.lib.api.model.SettingsResponse;
import com.fm.lib.api.model.SrvPlaylistListResponse;
import com.fm.lib.api.model.UserProfileResponse;
import com.fm.lib.api.service.FmHttpService;
import com.fm.lib.api.service.FmServiceAdapterHolder;
import com.fm.lib.api.service.Urls;
import com.fm.lib.app.AppManager;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.JsonObjectCache;
import com.fm.lib.cache.PrivatePreferences;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.communication.eventbus.Event;
import com.fm.lib.config.Config;
import com.fm.lib.service.WebSocketClientProvider;
import com.fm.lib.service.tasks.MonitorStateSenderTask;
import com.fm.lib.utils.ApplicationAlerts;
import com.fm.lib.utils.NetUtils;
import com.fm.lib.utils.SystemUtils;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.core.interfaces.ThreadSleepBreaker;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.CollectionUtilsFm;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.DateFormatter;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

import io.reactivex.Observable;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

public class FmApiClient {

    /**
     * Log tag for every entry this class and its nested classes write; it is the fully qualified
     * class name.
     */
    private static final String TAG = FmApiClient.class.getName();
    //events
    public static final String EVENT_CHECK_LICENSE_KEY_ERROR = "EVENT_CHECK_LICENSE_KEY.ERROR";
    /**
     * Event payload key that carries the lowercased, trimmed errcode of the reply that raised the
     * license error; it is an empty string when the exception came from a local check.
     */
    public static final String CHECK_LICENSE_KEY_ERROR_KEY = "CHECK_LICENSE_KEY_ERROR.KEY";
    /**
     * Event payload key for the AppBlockDescr saved just before the event; it is null for
     * LicenseExceptions built with the one-argument constructor.
     */
    public static final String CHECK_LICENSE_KEY_ERROR_APP_BLOCK_DESCR = "CHECK_LICENSE_KEY_ERROR.CHECK_LICENSE_KEY_ERROR_APP_BLOCK_DESCR";
    //keys
    public static final String CHECK_LICENSE_KEY_ERROR = "CHECK_LICENSE_KEY_ERROR";
    /**
     * Path appended straight to protocol and main domain in pingBackend, so the ping does not
     * depend on Urls having been filled by init.
     */
    public static final String PING_METHOD = "/playercheck";
    /**
     * 1024 * 1024 = 1,048,576 bytes, a segment length in the same unit that downloadFileWithResume
     * takes as segmentSize.
     */
    public static final long DOWNLOAD_SEGMENT_SIZE = 1024 * 1024; //1Mb
    /**
     * 1024 * 500 = 512,000 bytes, the read buffer size in fetchFile; a single read can copy at
     * most this many bytes, so a segment can go past its limit by less than one buffer.
     */
    public static final int BUFFER_500Kb = 1024 * 500;
    /**
     * Only replies from URLs that contain one of these substrings can block or unblock the app;
     * isEnableToChangeBlockState uses a plain contains check, so any longer path holding either
     * substring also counts.
     */
    private static final List<String> RELIABLE_URLS_TO_ANALIZE_LICENSE_ERROR =
            Arrays.asList(
                    "api/yellow/player",
                    "api/orange"
            );
    /**
     * Shared cache of validated replies, keyed by relative paths such as "system/init.json" or
     * "system/server/playlist_<id>"; only checked answers are written to it.
     */
    final private JsonObjectCache responseCache;
    /**
     * These four errcode values are compared after trim and lowercase; hasLicenseError treats
     * exactly these as license failures, and only on replies whose success is not 1.
     */
    private static final String LICENSE_BAD_KEY = "bad_key";
    private static final String LICENSE_NOT_FOUND_KEY = "not_found_key";
    private static final String LICENSE_BLOCKED_KEY = "blocked_key";
    private static final String LICENSE_BUSY_KEY = "busy_key";
    /**
     * Checks a license by requesting the "update" endpoint and running only the license part of
     * the reply checks. Only LicenseException escapes; a null reply or body and any other failure
     * both count as a pass (true). The key argument is checked for emptiness only, and the request
     * carries just the current time.
     */
    private final Function<String, Boolean> checkLicenseKeyFunc = (currentKey) -> {
        boolean successCheck = false;

        //use it to avoid saving empty keys
        if (StringUtils.isEmpty(currentKey)) {
            // The LicenseException constructor raises the alert, shows the error and posts the
            // event, so an empty key is reported to the user without any request being made.
            throw new LicenseException(Localization.getString(StringKeyFm.error_key_is_empty));
        }
        String url = Urls.getInstance().getUrl("update");
        try {
            // The current time in milliseconds goes as the second argument; the reply is read
            // synchronously on the calling thread.
            Response<BaseResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().checkLicense(url, System.currentTimeMillis()).execute();
            if (response != null && response.body() != null) {
                //case when get response
                checkLicenseThrowError(response.body(), url);
            }
            // Reached also when the reply or its body is null, so a missing answer never blocks
            // the player.
            successCheck = true;
        } catch (LicenseException le) {
            // License failures are rethrown unchanged so that checkLicenseFunc and checkLicense
            // can tell them from network trouble.
            throw le;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "", e);
            // Transport, parsing and other failures are only logged and count as a valid license.
            successCheck = true;
        }
        return successCheck;
    };
    /**
     * Chooses the key source for a license check. With auto-check enabled it asks the server for
     * the key bound to the device UID and checks that one. It falls back to the stored session key
     * only when that lookup fails for a reason other than LicenseException. With auto-check off it
     * checks the stored key directly.
     */
    private final Callable<Boolean> checkLicenseFunc = () -> {
        // Stored session key, with checkEmpty supplying "" as the default; an empty result later
        // makes checkLicenseKeyFunc throw a LicenseException.
        String currentLicenseKey = StringUtils.checkEmpty(Provider.getAppWrapper().getPrivateSession().key, "");
        boolean autoCheckLicenseKey = Config.getInstance().isAutoCheckLicenseKey();
        if (autoCheckLicenseKey) {
            try {
                //if enabled request key by deviceUid instead local licenseKey
                ThreadType.checkNoVisualThread();
                // This lookup also writes the returned key into the private session before it
                // returns, so the fallback key used later may already be the server's one.
                String key = getLicenseKeyByDeviceUidFunc();
                if (StringUtils.isEmpty(key)) {
                    // A server that answers without a key counts as an unregistered device; the
                    // LicenseException thrown here is rethrown below and does not fall back to the
                    // local key.
                    throw new LicenseException(Localization.getString(StringKeyFm.error_key_not_registered));
                }
                //case when get key from server by devise_id
                return checkLicenseKeyFunc.apply(key);
            } catch (LicenseException le) {
                // License failures from the device lookup or from the key check end the check at
                // once; only other errors lead to the local-key fallback.
                throw le;
            } catch (Throwable e) {
                //case when can`t get key
                return checkLicenseKeyFunc.apply(currentLicenseKey);
            }
        } else {
            //case when get key from local storage
            return checkLicenseKeyFunc.apply(currentLicenseKey);
        }
    };

    /**
     * Public Function for use in Rx chains: fetches one track's info by id from "audio_info". It
     * returns data.item once the reply passes checkThrowErrors and throws a RuntimeException
     * otherwise.
     */
    public Function<String, Audio> loadTrackFunc = (track_id) -> {

        String url = Urls.getInstance().getUrl("audio_info");

        try {
            Response<AudioResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getTrack(url, track_id).execute();
            // Throws on a transport failure, a null body, success != 1 or a license error, so the
            // body dereference below only runs on a validated reply.
            checkThrowErrors(response, response.body(), url);

            //in all okay cases
            return response.body().data.item;

        } catch (RuntimeException rt) {
            // NetworkException and LicenseException pass through unchanged; checked exceptions
            // such as IOException are wrapped below.
            throw rt;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    };

    /**
     * Total number of attempts in downloadFile, not extra retries: 2 means one first call and one
     * repeat.
     */
    private static final int MAX_RETRIES = 2;
    /**
     * Holds the normalized errcode only while checkLicenseError builds its exception; the finally
     * block there resets it to "", so it is empty between calls.
     */
    private String licenseErrorKey = "";

    /**
     * The cache is supplied by the caller and used for every read and write of stored replies in
     * this client.
     */
    public FmApiClient(JsonObjectCache responseCache) {
        this.responseCache = responseCache;
    }

    /**
     * Plain observable from AsyncRXTask; the overload below maps its emission through a Callable.
     */
    public Observable<Object> getResponseObservable() {
        return AsyncRXTask.getObservable();
    }

    /**
     * Runs func inside map for each emission from AsyncRXTask. Any throwable, checked ones
     * included, is rethrown unwrapped, so subscribers get the original exception type, for example
     * LicenseException or NetworkException.
     */
    public <T> Observable<T> getResponseObservable(final Callable<T> func) {
        return AsyncRXTask.getObservable()
                .map(__ -> {
                    try {
                        return func.call();
                    } catch (Throwable throwable) {
                        //we are think: all error will be analized on higher level
                        throw rethrow(throwable);
                    }
                });
    }

    /**
     * rethrows any throwable without wrapping it
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // Generic erasure removes the cast at runtime, so the original throwable is thrown as-is
        // without a wrapper. The RuntimeException return type only lets callers write "throw
        // rethrow(t)"; the method never returns normally.
        throw (E) thrown;
    }

    /**
     * Loads the server init data and passes it to Urls.parseInitResponse, which fills the URL
     * table that the other calls read. Returns true when either the network reply or the cached
     * copy could be parsed, and false only when both fail.
     */
    public boolean init() {
        boolean result = false;

        String url = Urls.getInstance().getUrl("init");
        try {
            // This check sits inside the try, so its failure is caught like any other and leads to
            // the cached path below.
            ThreadType.checkNoVisualThread();

            Response<InitResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().init(url).execute();
            checkThrowErrors(response, response.body(), url);

            //save in cache after check errors
            InitResponse answer = response.body();

            //parse init response
            Urls.getInstance().parseInitResponse(response.body());

            // Saved only after checkThrowErrors and parseInitResponse succeed, so the cache holds
            // only replies that parsed.
            responseCache.put(answer, "system/init.json");

            //case when success
            result = true;
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "init() part1: \n", e);
            try {
                // Fallback: the last successfully saved init reply. Any failure here, including a
                // missing or unreadable copy, is logged and init returns false.
                InitResponse answer = responseCache.get("system/init.json", InitResponse.class);

                Urls.getInstance().parseInitResponse(answer);

                //case when load from cache success
                result = true;
            } catch (Throwable ex) {
                getAppLogger().logError(TAG, "init() part2: network not allowed and failed reading cached init.json", ex);
            }
        }
        return result;
    }

    /**
     * Loads the player profile and stores its data in RuntimeCache, where searchForTrack, the
     * playlist calls and others read the filial id. The caller name must equal
     * "initProfileWithAdditionalActions". Except for LicenseException, any failure falls back to
     * the cached profile, and a RuntimeException is thrown only when no cached copy exists.
     */
    public final void initProfile(String caller) throws RuntimeException {

        UserProfileResponse answer = null;
        String url = Urls.getInstance().getUrl("player_info");

        try {
            ThreadType.checkNoVisualThread();

            // The throw from this guard is caught by the Throwable clause below like a network
            // error, so a name mismatch also ends up on the cached-profile path.
            AnyValueCheckers.throwIfClassCallerNoEqualsToEtalon(caller, "initProfileWithAdditionalActions");

            // The second argument is always the empty string here.
            Response<UserProfileResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getProfile(url, "").execute();

            checkThrowErrors(response, response.body(), url);

            //save in cache after check errors
            answer = response.body();

            // Written only after a reply passed checkThrowErrors, so the fallback never serves a
            // rejected answer.
            responseCache.put(answer, "system/profile.json");
            //case when success
        } catch (LicenseException le) {
            // A license failure never falls back to the cached profile, so a blocked player cannot
            // keep running on old data.
            throw le;
        } catch (Throwable e) {
            //try get from cache in all cases beside LicenseException
            answer = responseCache.get("system/profile.json", UserProfileResponse.class);
            // No cached copy either: the original failure is wrapped and thrown, and RuntimeCache
            // keeps its previous profile.
            if (answer == null) {
                throw new RuntimeException(e);
            }
        }
        // Reached only with a non-null answer from the network or the cache; only its data part
        // goes into RuntimeCache.
        RuntimeCache.getInstance().putUserProfile(answer.data);
    }

    /**
     * Normalizes the key before comparing it: null becomes "", then trim and lowercase, so "
     * BLOCKED_KEY " counts as blocked and null does not.
     */
    public static boolean isBlockedKeyError(String errorKey) {
        String errCode = StringUtils.checkNull(errorKey).trim().toLowerCase();
        return errCode.equals(LICENSE_BLOCKED_KEY);
    }

    /**
     * A reply with success == 1 never has a license error, whatever its errcode holds. Otherwise
     * errcode is normalized the same way as in isBlockedKeyError and must be one of the four
     * license keys; for example success 0 with "Busy_Key" gives true.
     */
    public boolean hasLicenseError(BaseResponse body) {
        if (body.success != 1) {
            //license error
            String errCode = StringUtils.checkNull(body.errcode).trim().toLowerCase();
            return errCode.equals(LICENSE_BAD_KEY)
                    || errCode.equals(LICENSE_NOT_FOUND_KEY)
                    || errCode.equals(LICENSE_BLOCKED_KEY)
                    || errCode.equals(LICENSE_BUSY_KEY);
        }
        return false;
    }

    /**
     * Asks the "get_license_key" endpoint for the key bound to this device's UID, stores it in the
     * private session and returns it. An empty UID throws a LicenseException before any request is
     * made. Other failures are thrown as RuntimeException.
     */
    private String getLicenseKeyByDeviceUidFunc() throws Throwable {
        ThreadType.checkNoVisualThread();
        String deviceUID = SystemUtils.getDeviceUID();
        if (StringUtils.isEmpty(deviceUID)) {
            throw new LicenseException(Localization.getString(StringKeyFm.error_empty_device_uid));
        }

        String url = Urls.getInstance().getUrl("get_license_key");
        try {
            Response<LicenseKeyResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getLicenseKey(url, deviceUID).execute();
            // Uses only the generic checks, not checkErrors, so this request never changes the
            // block state or clears the license alert.
            RuntimeException t = checkBaseResponseError(response.body(), response.isSuccess(), response.message());
            if (t != null) {
                throw t;
            }
            String key = response.body().key;
            // The key is stored even when it is empty or null; checkLicenseFunc then rejects an
            // empty result.
            Provider.getAppWrapper().getPrivateSession().setLicenseKey(key);
            return key;
        } catch (RuntimeException rt) {
            throw rt;
        } catch (Throwable e) {
            // Checked failures are wrapped so that checkLicenseFunc's Throwable clause can take
            // its local-key fallback.
            throw new RuntimeException(e);
        }
    }

    /**
     * @return true is possible to work go on
     */
    public boolean checkLicense() throws Throwable {
        // This check sits outside the try, so a call from the visual thread fails with the check's
        // own error instead of returning a result.
        ThreadType.checkNoVisualThread();
        boolean validLicense = false;
        try {
            // The result is true on a pass, false only for a LicenseException, and true for any
            // other exception, so an unreachable server never stops playback.
            validLicense = checkLicenseFunc.call();
        } catch (LicenseException le) {
            validLicense = false;
        } catch (Exception e) {
            validLicense = true;
        }
        return validLicense;
    }

    /**
     * Posts EVENT_CHECK_LICENSE_KEY_ERROR on the app bus with the message, the error key and the
     * block descriptor. Every LicenseException constructor calls it, so building such an exception
     * always posts an event.
     */
    private static void publishErrorCheckLicense(String error, String errorKey, AppBlockDescr appBlockDescr) {
        Event event = new Event(EVENT_CHECK_LICENSE_KEY_ERROR);
        event.put(CHECK_LICENSE_KEY_ERROR, error);
        event.put(CHECK_LICENSE_KEY_ERROR_KEY, errorKey);
        event.put(CHECK_LICENSE_KEY_ERROR_APP_BLOCK_DESCR, appBlockDescr);
        Provider.getAppWrapper().getBus().send(event);
    }

    /**
     * Downloads the whole file into memory, making up to MAX_RETRIES attempts. It returns the body
     * bytes of the first attempt that passes checkHTTPResponseErrors. After the last failed
     * attempt it throws that attempt's error: RuntimeExceptions unchanged, others wrapped.
     */
    public byte[] downloadFile(String fileUrl, boolean skipServerCache) throws RuntimeException {
        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();

        Throwable lastError = null;
        for (int i = 0; i < MAX_RETRIES; i++) {

            // A new Call is built for every attempt because a Retrofit Call can be executed only
            // once. With skipServerCache the request also carries a parameter formatted from
            // today's date.
            Call<ResponseBody> fileCall = skipServerCache
                    ? httpService.getFileWithoutSrvCache(fileUrl, DateFormatter.formatUrlDateOnly(new Date()))
                    : httpService.getFile(fileUrl);
            try {
                Response<ResponseBody> response = fileCall.execute();
                // Maps the raw OkHttp response to an error: null response, a success that returns
                // HTML, 404 as UrlNotFoundException, and other codes as NetworkException.
                lastError = checkHTTPResponseErrors(response.raw());
                if (lastError == null) {
                    // bytes() reads the whole body into memory, so this path suits only files that
                    // fit in the heap.
                    return response.body().bytes();
                } else {
                    String message = String.format("downloadFile [%s]", fileUrl);
                    getAppLogger().logError(TAG, message, lastError);
                }
            } catch (Exception e) {
                lastError = e;
                String message = String.format("downloadFile [%s]", fileUrl);
                getAppLogger().logError(TAG, message, e);
            }
        }

        // Each failed attempt sets lastError, so this branch can only be reached when the loop
        // runs zero times.
        if (null == lastError) {
            // it's a bug to get here
            throw new RuntimeException("Developer is very naughtly ;) , not initialized variable lastError");
        }

        // Keeps specific types such as UrlNotFoundException and NetworkException visible to
        // callers.
        if (lastError instanceof RuntimeException) {
            // just rethrow RuntimeException
            throw (RuntimeException) lastError;
        } else {
            // Wrap any other exception
            throw new RuntimeException(lastError);
        }
    }

    /**
     * All logging in this class, nested classes included, goes through the logger held by
     * Provider.
     */
    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * Returns the download link for a track. KARAOKE content requests the "karaoke" version and
     * every other type sends an empty version. Any failure is thrown as a RuntimeException.
     */
    public FileLinkResponse.FileLink getFileLink(String track_id, ContentType contentType) throws RuntimeException {
        //contentType different!
        String version = contentType.equals(ContentType.KARAOKE)
                ? "karaoke"
                : "";

        String url = Urls.getInstance().getUrl("file_link_info");
        try {
            Response<FileLinkResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getFileLink(url, track_id, version).execute();
            checkThrowErrors(response, response.body(), url);

            //success
            return response.body().item;

        } catch (RuntimeException rt) {
            throw rt;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Searches tracks within the current profile's filial. KARAOKE adds the "karaoke" filter and
     * other types send an empty filter. Returns the server list, or an empty list when the reply
     * holds no list, so callers never get null.
     */
    public List<Audio> searchForTrack(ContentType contentType, String query, int limit) throws RuntimeException {

        UserProfile profile = RuntimeCache.getInstance().getProfile();

        //contentType different!
        String contentTypeFilter = contentType.equals(ContentType.KARAOKE)
                ? "karaoke"
                : "";

        String url = Urls.getInstance().getUrl("audio_search");
        try {
            // RuntimeCache must already hold a profile (see initProfile); a null profile fails
            // here and is rethrown through the RuntimeException clause.
            Response<SearchResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().searchTrack(url, profile.getFilialId(), query, contentTypeFilter, limit).execute();
            checkThrowErrors(response, response.body(), url);

            if (response.body().data.list != null) {
                //success
                return response.body().data.list;
            }
        } catch (RuntimeException rt) {
            throw rt;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // Reached only when the validated reply has a null list.
        return new ArrayList<>();
    }

    /**
     * Fetches the last schedule command for the given schedule type, sending its getName() value;
     * a validated reply is returned whole.
     */
    public CommandResponse getLastWeekScheduleCommand(ScheduleTypeEnum type) throws RuntimeException {
        String url = Urls.getInstance().getUrl("last_schedule");
        try {
            Response<CommandResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getLastScheduleCommand(url, type.getName()).execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();

        } catch (RuntimeException rt) {
            throw rt;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Asks the server to publish the schedule. Both failure branches log before throwing, so the
     * caller need not log again.
     */
    public PublishScheduleResponse publishScheduleCommand() throws RuntimeException {
        String url = Urls.getInstance().getUrl("publish_schedule");
        try {
            Response<PublishScheduleResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().publishScheduleCommand(url).execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();

        } catch (RuntimeException rt) {
            getAppLogger().logError(TAG, "publishScheduleCommand RuntimeException:", rt);
            throw rt;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "publishScheduleCommand Exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Fetches the current schedule; failures are logged and thrown like those of the other
     * schedule calls.
     */
    public GetScheduleResponse getScheduleCommand() throws RuntimeException {
        String url = Urls.getInstance().getUrl("get_schedule");

        try {
            Response<GetScheduleResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getScheduleCommand(url).execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();

        } catch (RuntimeException rt) {
            getAppLogger().logError(TAG, "getScheduleCommand RuntimeException:", rt);
            throw rt;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "getScheduleCommand Exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sends the schedule and the settings as two JSON strings, each wrapped as a
     * multipart/form-data part; the JSON is not parsed or validated here.
     */
    public ChangeScheduleResponse changeScheduleCommand(String jsonSchedule, String jsonSettings) throws RuntimeException {
        String url = Urls.getInstance().getUrl("change_schedule");

        try {
            Response<ChangeScheduleResponse> response =
                    FmServiceAdapterHolder.getInstance().getHttpService().changeScheduleCommand(url,
                            RequestBody.create(MultipartBody.FORM, jsonSchedule),
                            RequestBody.create(MultipartBody.FORM, jsonSettings)
                    ).execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();

        } catch (RuntimeException rt) {
            getAppLogger().logError(TAG, "changeScheduleCommand RuntimeException:", rt);
            throw rt;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "changeScheduleCommand Exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * The width, height and the fixed "cover" value are passed to the playlist request together;
     * the reply is returned unchanged once validated.
     */
    public SchedulePlaylistsResponse getSchedulePlaylistsCommand(int coverWidth, int coverHeight) throws RuntimeException {
        String url = Urls.getInstance().getUrl("get_schedule_playlists");

        try {
            Response<SchedulePlaylistsResponse> response =
                    FmServiceAdapterHolder.getInstance().getHttpService().getSchedulePlaylists(url, coverWidth, coverHeight, "cover").execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();

        } catch (RuntimeException rt) {
            getAppLogger().logError(TAG, "getSchedulePlaylistsCommand RuntimeException:", rt);
            throw rt;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "getSchedulePlaylistsCommand Exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Requests a login code for a phone number. The reply goes through
     * checkGetCodeByPhoneNumberException instead of checkThrowErrors, so this call never checks
     * the license or success fields and only the HTTP status decides failure.
     */
    public GetCodeByPhoneResponse getCodeByPhoneCommand(String phone) throws RuntimeException {
        String url = Urls.getInstance().getUrl("code_by_phone");

        try {
            Response<GetCodeByPhoneResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getCodeByPhone(url, phone).execute();
            // Throws GetCodeByPhoneNumberException with a user-facing text for HTTP codes outside
            // the accepted range; otherwise the body is returned as-is, and may be null.
            checkGetCodeByPhoneNumberException(response);

            //case when success
            return response.body();

        } catch (GetCodeByPhoneNumberException ex) {
            // This clause must come before the RuntimeException clause, because
            // GetCodeByPhoneNumberException is itself a RuntimeException and would otherwise be
            // logged under the generic label.
            getAppLogger().logError(TAG, "getCodeByPhoneCommand GetCodeByPhoneNumberException:", ex);
            throw ex;
        } catch (RuntimeException rt) {
            getAppLogger().logError(TAG, "getCodeByPhoneCommand RuntimeException:", rt);
            throw rt;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "getCodeByPhoneCommand Exception:", e);
            throw new RuntimeException(e);
        }
    }


    /**
     * Exchanges a code for a key. Only checkGetKeyByCodeException judges the reply, so a 2xx reply
     * is returned as-is; a GetKeyByCodeException is logged through the RuntimeException clause and
     * rethrown.
     */
    public GetKeyByCodeResponse getKeyByCodeCommand(String code) throws RuntimeException {
        String url = Urls.getInstance().getUrl("get_key_by_code");

        try {
            Response<GetKeyByCodeResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getKeyByCode(url, code).execute();
            checkGetKeyByCodeException(response);

            //case when success
            return response.body();

        } catch (RuntimeException rt) {
            getAppLogger().logError(TAG, "getKeyByCodeCommand RuntimeException:", rt);
            throw rt;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "getKeyByCodeCommand Exception:", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Получение списка настроек с сервера (null при ошибке)
     */
    public SettingsResponse getSettingsList() throws RuntimeException {

        // Stays null on any failure: every Throwable is caught and logged, so this method returns
        // null rather than throwing, despite its signature.
        SettingsResponse result = null;

        String key = "list";
        // Declared before the try so the log message can still show the key and URL when getUrl
        // itself fails, in which case url is "".
        String url = "";

        try {
            url = Urls.getInstance().getUrl(key);

            Response<SettingsResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getSettingsList(url).execute();
            checkThrowErrors(response, response.body(), url);

            //success
            result = response.body();

        } catch (Throwable ex) {
            String message = String.format("getSettingsList: url (by key = %s) = %s", key, url);
            getAppLogger().logError(TAG, message, ex);
        }
        return result;
    }

    /**
     * Requests the "clean" settings endpoint; it returns the validated base reply or throws a
     * RuntimeException.
     */
    public BaseResponse getSettingsClean() throws RuntimeException {

        String url = Urls.getInstance().getUrl("clean");
        try {
            Response<BaseResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getSettingsClean(url).execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();

        } catch (RuntimeException rt) {
            throw rt;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Получение списка анонсов на сервере
     */
    public AdAnnounceResponse getAnnounceSchedule() throws Throwable {


        // Passes the literal 9 as the second argument, where the overload below passes 1 and a
        // from value; both return the validated reply.
        String url = Urls.getInstance().getUrl("announce_schedule");
        try {
            Response<AdAnnounceResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getAnnounceSchedule(url, 9).execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();

        } catch (Throwable ex) {
            // Rethrown unchanged, checked exceptions included, which the throws Throwable clause
            // allows.
            throw ex;
        }
    }

    public AdAnnounceResponse getAnnounceSchedule(String from) throws Throwable {

        String url = Urls.getInstance().getUrl("announce_schedule");
        try {
            Response<AdAnnounceResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getAnnounceSchedule(url, 1, from).execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();

        } catch (Throwable ex) {
            throw ex;
        }
    }

    /**
     * Fetches updates since lastUpdateTime for this build's release group. A validated reply is
     * saved to "system/update.json". On any non-license failure that saved reply is returned
     * instead, and only a missing copy makes the call throw.
     */
    public UpdateResponse loadUpdate(long lastUpdateTime) throws RuntimeException {

        String url = Urls.getInstance().getUrl("update");

        UpdateResponse answer = null;
        try {
            // This check sits inside the try, so its failure is handled like a network failure and
            // can still return the cached update.
            ThreadType.checkNoVisualThread();

            Response<UpdateResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().requestUpdate(url, lastUpdateTime, BuildConfigHelper.getInstance().getReleaseGroup()).execute();
            checkThrowErrors(response, response.body(), url);

            //save in cache after check errors
            answer = response.body();

            responseCache.put(answer, "system/update.json");

            //case when success

        } catch (LicenseException le) {
            //is not possible to work with wrong license
            throw le;
        } catch (Exception e) {

            //try to read cached last answer fast update
            answer = responseCache.get("system/update.json", UpdateResponse.class);

            //throw exception only if error is really failed
            if (answer == null) {
                // Both network and cache failed, so the original error is wrapped and thrown.
                throw new RuntimeException(e);
            }
        }
        return answer;
    }

    /**
     * Returns the server playlist list, serving the cached copy while it is under five minutes
     * old. A fresh reply is stamped with the current time and cached. Cache read errors are only
     * logged; network failures are thrown.
     */
    public SrvPlaylistListResponse loadServerPlaylists() throws RuntimeException {
        try {
            //real lifetime of this cache is 5 min - during this period do not receive playlists from server
            SrvPlaylistListResponse cachedResponse = responseCache.get("system/server/playlists", SrvPlaylistListResponse.class);
            if (null != cachedResponse) {
                // Math.abs makes the age positive when the clock moved backwards. For example a
                // copy saved 200,000 ms ago is served because the limit is 1000 * 60 * 5 = 300,000
                // ms, and one saved 300,000 ms ago is fetched again.
                long delta = Math.abs(System.currentTimeMillis() - cachedResponse.saveTimeStamp);
                if (delta < (1000 * 60 * 5)) {
                    //return from cache when
                    return cachedResponse;
                }
            }
        } catch (Throwable ex) {
            // A broken cache entry does not fail the call; the code falls through to the network
            // request.
            getAppLogger().logError(TAG, "", ex);
        }

        String url = Urls.getInstance().getUrl("all_playlist");
        // Needs a profile from initProfile for the filial id; the list is requested with a limit
        // argument of 1000.
        UserProfile profile = RuntimeCache.getInstance().getProfile();

        try {
            // Checked only after the cache path, so a fresh cache hit returns on any thread.
            ThreadType.checkNoVisualThread();
            Response<SrvPlaylistListResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getAllPlaylists(url, profile.getFilialId(), 1000).execute();
            checkThrowErrors(response, response.body(), url);

            // The stamp is set before the put, so the cached copy holds the time the freshness
            // check above reads.
            response.body().saveTimeStamp = System.currentTimeMillis();

            //save in cache after check errors
            responseCache.put(response.body(), "system/server/playlists");
            //case when success
            return response.body();
        } catch (RuntimeException rt) {
            throw rt;
        } catch (Exception e) {
            throw new RuntimeException("Error network request [loadServerPlaylists]", e);
        }
    }

    /**
     * Same list request as above with cover size arguments and the "service_playlist_list"
     * endpoint. It has no cache, so every call hits the network, and both failure branches log
     * before throwing.
     */
    public SrvPlaylistListResponse loadServerPlaylistsWithCovers(int coverWidth, int coverHeight) throws RuntimeException {

        String url = Urls.getInstance().getUrl("service_playlist_list");
        UserProfile profile = RuntimeCache.getInstance().getProfile();

        try {
            ThreadType.checkNoVisualThread();

            Response<SrvPlaylistListResponse> response =
                    FmServiceAdapterHolder.getInstance().getHttpService().getAllPlaylists(
                            url,
                            profile.getFilialId(),
                            1000,
                            coverWidth,
                            coverHeight,
                            "cover").execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();
        } catch (RuntimeException rt) {
            getAppLogger().logError(TAG, "loadServerPlaylistsWithCovers", rt);
            throw rt;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "loadServerPlaylistsWithCovers", e);
            throw new RuntimeException("Error network request [loadServerPlaylistsWithCovers]", e);
        }
    }

    /**
     * Returns the service playlist count from a fresh, validated request, never from the cache.
     */
    public ServicePlaylistCountResponse getServicePlaylistCount() throws RuntimeException {
        String url = Urls.getInstance().getUrl("service_playlist_count");
        try {
            ThreadType.checkNoVisualThread();
            Response<ServicePlaylistCountResponse> response = FmServiceAdapterHolder.getInstance().getHttpService().getServicePlaylistCount(url).execute();
            checkThrowErrors(response, response.body(), url);

            //case when success
            return response.body();
        } catch (RuntimeException rt) {
            getAppLogger().logError(TAG, "getServicePlaylistCount", rt);
            throw rt;
        } catch (Exception e) {
            getAppLogger().logError(TAG, "getServicePlaylistCount", e);
            throw new RuntimeException("Error network request [getServicePlaylistCount]", e);
        }
    }

    /**
     * Returns one playlist's details, cached per playlist id for five minutes in the same way as
     * loadServerPlaylists. It asks for "list_content_meta" so that track metadata is included.
     * Every problem in the cache step is ignored and leads to a network request.
     */
    public PlaylistInfoResponse loadServerPlaylistInfo(String playlistId) throws RuntimeException {

        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();
        try {
            ThreadType.checkNoVisualThread();
            //if cache is not empty than return it
            PlaylistInfoResponse cachedResponse = responseCache.get(String.format("system/server/playlist_%s", playlistId), PlaylistInfoResponse.class);
            // A cached copy is served when its age is under 300,000 ms, for example one saved
            // 120,000 ms ago.
            if (cachedResponse != null) {
                long delta = Math.abs(System.currentTimeMillis() - cachedResponse.saveTimeStamp);
                if (delta < (1000 * 60 * 5)) {
                    //return from cache when
                    return cachedResponse;
                }
            }
        } catch (Exception ex) {
            //ignore
        }
        try {
            String fullRequestedUrl = Urls.getInstance().getUrl("playlist_info");

            //list_content_meta - mark that need provide meta data for tracks (mp3 announce)
            Response<PlaylistInfoResponse> response = httpService.getPlaylistInfo(fullRequestedUrl, playlistId, "list_content_meta").execute();
            checkThrowErrors(response, response.body(), fullRequestedUrl);

            // Stamped before it is cached so the next call can measure its age.
            response.body().saveTimeStamp = System.currentTimeMillis();
            //save in cache after check errors
            responseCache.put(response.body(), String.format("system/server/playlist_%s", playlistId));

            //case when success
            return response.body();
        } catch (RuntimeException rt) {
            throw rt;
        } catch (Exception e) {
            throw new RuntimeException("Error network request [loadServerPlaylist]", e);
        }
    }

    /**
     * Short form of the playlist request with the "cover" value and no cache; it uses the same
     * "playlist_info" endpoint as loadServerPlaylistInfo.
     */
    public PlaylistInfoResponseShort loadServerPlaylistInfoShort(String playlistId) throws RuntimeException {
        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();
        try {
            String fullRequestedUrl = Urls.getInstance().getUrl("playlist_info");
            Response<PlaylistInfoResponseShort> response = httpService.getPlaylistInfoShort(fullRequestedUrl, playlistId, "cover").execute();
            checkThrowErrors(response, response.body(), fullRequestedUrl);

            //case when success
            return response.body();
        } catch (RuntimeException rt) {
            throw rt;
        } catch (Exception e) {
            throw new RuntimeException("Error network request [loadServerPlaylist]", e);
        }
    }

    /**
     * Uploads a log file as text/plain together with the filial id and the content kind name. A
     * missing profile throws before the request; reply failures are thrown by checkThrowErrors.
     */
    public void sendLogFile(ContentKind contentKind, File file) throws IOException {
        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();
        // Per the OkHttp API this body reads the file when the request is written, not here, so
        // the file must still exist when execute() runs.
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), file);
        UserProfile profile = RuntimeCache.getInstance().getProfile();
        if (profile == null) {
            throw new RuntimeException("profile is null");
        }
        String fullRequestedUrl = Urls.getInstance().getUrl("log");

        Response<BaseResponse> response = httpService.sendLogFile(fullRequestedUrl, requestBody, profile.getFilialId(), contentKind.getName()).execute();
        checkThrowErrors(response, response.body(), fullRequestedUrl);

        //case when success
    }

    /**
     * Same upload without the profile or filial id; it can therefore run before initProfile has
     * filled RuntimeCache.
     */
    public void sendLogFileAsJson(ContentKind contentKind, File file) throws IOException {
        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();
        RequestBody requestBody = RequestBody.create(MediaType.parse("text/plain"), file);
        String fullRequestedUrl = Urls.getInstance().getUrl("log");
        Response<BaseResponse> response = httpService.sendLogFileAsJson(fullRequestedUrl, requestBody, contentKind.getName()).execute();
        checkThrowErrors(response, response.body(), fullRequestedUrl);
    }

    /**
     * Тестовая функция запроса информации о том что сервер ответил
     */
    public boolean pingBackend() {

        // Reports only whether the main domain answers with a 2xx status; the body is ignored and
        // any exception gives false.
        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();
        try {
            // The URL is built from Config instead of Urls, so the ping works before init has
            // loaded the URL table; the timestamp argument makes each request distinct.
            Response<ResponseBody> response = httpService.pingRemoteFmServer(
                    Config.getInstance().getProtocol() + "://" + Config.getInstance().getMainDomain() + PING_METHOD,
                    System.currentTimeMillis()).execute();
            return response.isSuccess();
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Throws the LicenseException found for this reply, if any; used where only the license part
     * of the checks should run.
     */
    private void checkLicenseThrowError(BaseResponse body, String fullRequestedUrl) {
        LicenseException e = checkLicenseError(body, fullRequestedUrl);
        if (e != null) {
            throw e;
        }
    }

    /**
     * Returns a LicenseException, or null when there is none, and may change the app's block state
     * as a side effect. Only non-null replies from reliable URLs are judged. A license errcode
     * blocks the app using the blocking type from the reply settings. Any other reply from a
     * reliable URL clears the license alert and unblocks, restarting the app if it was blocked
     * before.
     */
    private LicenseException checkLicenseError(BaseResponse body, String fullRequestedUrl) {
        LicenseException result = null;
        if (body != null) {
            boolean enableToChangeBlockState = isEnableToChangeBlockState(fullRequestedUrl);
            if (enableToChangeBlockState) {
                PrivatePreferences privatePreferences = Provider.getAppWrapper().getPrivatePreferences();
                //case when found wrong license error
                if (hasLicenseError(body)) {
                    try {
                        // Normalized the same way as in hasLicenseError and handed to the
                        // exception so event listeners get the server's key.
                        licenseErrorKey = StringUtils.checkNull(body.errcode).trim().toLowerCase();
                        //do it only when it is allowed

                        BaseResponseSettings baseResponseSettings = body.settings;
                        BlockingType blockingType = defineBlockingTypeBySettings(baseResponseSettings);
                        // The blocking state is saved before the exception is built, because
                        // building it posts the event that listeners react to.
                        AppBlockDescr appBlockDescr = new AppBlockDescr(true, blockingType);
                        //update blocking state
                        //before eventing it
                        privatePreferences.updateBlockingStateAsSafe(appBlockDescr);

                        //throw Exception in two step
                        result = new LicenseException(body.errmess, licenseErrorKey, appBlockDescr);
                    } finally {
                        //reset license error key for avoid bad actions
                        licenseErrorKey = "";
                    }
                } else {
                    //else - clean license alert message
                    ApplicationAlerts alerts = Provider.getAppWrapper().getAlerts();
                    // Reached for any reliable reply that is not a license error, including a
                    // reply with success != 1 and some other errcode; those replies also unblock
                    // the app.
                    if (alerts.exists(ApplicationAlertsEnum.LICENSE_ALERT)) {
                        alerts.clearAlert(ApplicationAlertsEnum.LICENSE_ALERT);
                    }
                    // The previous state is read before it is overwritten so the restart decision
                    // below can see whether the app was blocked.
                    AppBlockDescr appBlockDescrOld = privatePreferences.getAppBlockDescr();

                    //unblock
                    AppBlockDescr appBlockDescr = new AppBlockDescr(false, BlockingType.SOFT);
                    //before eventing it
                    privatePreferences.updateBlockingStateAsSafe(appBlockDescr);

                    // Only a change from blocked to unblocked restarts the app, with delay
                    // argument 500, so that the interface is rebuilt without the block screen;
                    // replies that change nothing do not restart it.
                    if (appBlockDescrOld.isBlocked()) {
                        //restart for build interface from zero
                        getAppLogger().logError(TAG, "", new Exception("appBlockDescrOld.isBlocked"));
                        AppManager.getInstance().restartApp(AppCloseSource.fmApiClient_checkLicenseError_isBlocked, 500);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Turns a non-null reply whose HTTP code is below 200 or above 300 into a
     * GetCodeByPhoneNumberException with localized text. Codes 404, 409, 422, 424 and 429 get
     * specific messages and the rest get a generic one. A null reply passes silently.
     */
    private void checkGetCodeByPhoneNumberException(Response<GetCodeByPhoneResponse> response) {
        if (response != null && (response.raw().code() < 200 || response.raw().code() > 300)) {
            int code = response.raw().code();
            String errorText = Localization.getString(StringKeyFm.error_get_code);
            if (code == 404) {
                // Wrong phone number
                String phones = BuildConfigHelper.getInstance().getSupportPhone().split(", ")[0];
                phones = phones.trim();
                if (!phones.isEmpty()) {
                    phones = ": " + phones;
                }
                errorText = Localization.getString(StringKeyFm.error_wrong_phone_number) + phones;
            } else if (code == 409) {
                //Specified point does not exist
                errorText = Localization.getString(StringKeyFm.error_key_not_found);
            } else if (code == 422) {
                // not valid phone number
                errorText = Localization.getString(StringKeyFm.error_phone_number_not_valid);
            } else if (code == 424) {
                // Point not found
                String phones = BuildConfigHelper.getInstance().getSupportPhone().split(", ")[0];
                phones = phones.trim();
                if (!phones.isEmpty()) {
                    phones = ": " + phones;
                }
                errorText = Localization.getString(StringKeyFm.error_point_not_found) + phones;
            } else if (code == 429) {
                // request limit
                errorText = Localization.getString(StringKeyFm.error_request_limit);
                // A numeric Retry-After value is appended to the message; for example "30" adds
                // the try-again text, then 30, then the seconds word, while a missing or
                // non-numeric header leaves the base text.
                String retryAfterHeader = response.headers().get("Retry-After");
                if (isNumeric(retryAfterHeader)) {
                    errorText += " " + Localization.getString(StringKeyFm.try_again_after) + " " + retryAfterHeader + " " + Localization.getString(StringKeyFm.seconds);
                }
            }
            getAppLogger().logError(TAG, "checkGetCodeByPhoneNumberException, code = " + code + ", message: " + response.raw().message(), null);
            // super() leaves getMessage() null; callers must read getErrorText() and getCode() for
            // the user text and the status.
            throw new GetCodeByPhoneNumberException(response.raw().code(), errorText);
        }
    }

    /**
     * Same status-range check as the phone variant. Here 404, 422 and 429 get specific texts and
     * every other failing code gets the generic authorization error.
     */
    private void checkGetKeyByCodeException(Response<GetKeyByCodeResponse> response) {
        if (response != null && (response.raw().code() < 200 || response.raw().code() > 300)) {
            int code = response.raw().code();
            String errorText = Localization.getString(StringKeyFm.error_authorization);
            if (code == 404) {
                // Wrong Pincode
                errorText = Localization.getString(StringKeyFm.error_wrong_pin_code);
            } else if (code == 422) {
                // not valid pin code
                errorText = Localization.getString(StringKeyFm.error_not_valid_pin_code);
            } else if (code == 429) {
                // request limit
                errorText = Localization.getString(StringKeyFm.error_request_limit);
                String retryAfterHeader = response.headers().get("Retry-After");
                if (isNumeric(retryAfterHeader)) {
                    errorText += " " + Localization.getString(StringKeyFm.try_again_after) + " " + retryAfterHeader + " " + Localization.getString(StringKeyFm.seconds);
                }
            }
            getAppLogger().logError(TAG, "checkGetKeyByCodeException, code = " + code + ", message: " + response.raw().message(), null);
            throw new GetKeyByCodeException(response.raw().code(), errorText);
        }
    }

    /**
     * Accepts anything Double.parseDouble accepts, so "1.5", "1e3" and "NaN" count as numeric,
     * while null and "" do not.
     */
    private boolean isNumeric(String strNum) {
        if (strNum == null) {
            return false;
        }
        try {
            Double.parseDouble(strNum);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * True when the URL is non-empty and contains one of RELIABLE_URLS_TO_ANALIZE_LICENSE_ERROR;
     * the first match ends the loop. It is protected so that subclasses can widen or narrow which
     * replies may change the block state.
     */
    protected boolean isEnableToChangeBlockState(String fullRequestedUrl) {
        boolean enableToSetOffBlockState = false;
        //detect when need use source - only for certain source of response
        if (!CollectionUtilsFm.isEmpty(RELIABLE_URLS_TO_ANALIZE_LICENSE_ERROR)
                && !StringUtils.isEmpty(fullRequestedUrl)) {

            for (String reliableUrl : RELIABLE_URLS_TO_ANALIZE_LICENSE_ERROR) {
                if (fullRequestedUrl.contains(reliableUrl)) {
                    enableToSetOffBlockState = true;
                    break;
                }
            }
        }
        return enableToSetOffBlockState;
    }

    /**
     * Maps the blocking_type name from the reply settings to a BlockingType. Null settings and a
     * name that createByName rejects with null both give SOFT, so the result is never null.
     */
    protected BlockingType defineBlockingTypeBySettings(BaseResponseSettings baseResponseSettings) {
        BlockingType blockingType = null;
        if (baseResponseSettings != null) {
            blockingType = BlockingType.createByName(baseResponseSettings.blocking_type);
        }
        if (blockingType == null) {
            blockingType = BlockingType.SOFT;
        }
        return blockingType;
    }


    /**
     * @param body
     * @param isSuccess        - response.isSuccess()
     * @param responseMessage  - response.message()
     * @return - null when success (error not found), otherwise the error
     */
    private RuntimeException checkBaseResponseError(BaseResponse body, boolean isSuccess, String responseMessage) {
        // Checks run in a fixed order: the transport status first, then a null body, then the
        // server's success flag. For example an HTTP 500 with message "Internal Server Error"
        // gives "network response error [Internal Server Error]" without looking at the body.
        if (!isSuccess) {
            //Network network
            if (!StringUtils.isEmpty(responseMessage)) {
                return new NetworkException("network response error [" + responseMessage + "]");
            } else {
                return new NetworkException("network response error [isSuccess = false]");
            }
        }
        if (body == null) {
            //Network network
            return new NetworkException("network response body error [body is null]");
        }
        if (body.success != 1) {
            //Server network
            if (!StringUtils.isEmpty(body.errmess)) {
                return new NetworkException("network response error [" + body.errmess + "]");
            } else {
                return new NetworkException("network response error [body.success != 1]");
            }
        }

        //Success
        return null;
    }

    /**
     * Throws the first error found by checkErrors. The raw Response type is used so that replies
     * of every model type can share this check.
     */
    private void checkThrowErrors(Response response, BaseResponse body, String fullRequestedUrl) {
        RuntimeException t = checkErrors(body, response.isSuccess(), response.message(), fullRequestedUrl);
        if (t != null) {
            responseLog(response);
            throw t;
        }

    }

    private void responseLog(Response response) {
        if (response.raw() != null &&
                response.raw().request() != null &&
                response.raw().request().url() != null) {

            StringBuilder sb = new StringBuilder("response (info)");
            sb.append("\n")
                    .append("response url: ")
                    .append(response.raw().request().url())
                    .append("\n")
                    .append("response code: ")
                    .append(response.code())
                    .append("\n")
                    .append("response message: ")
                    .append(response.message());
        }
    }

    /**
     * The license check runs first, so a reply with a license errcode yields a LicenseException
     * instead of a generic NetworkException. It also runs on successful replies, which is where
     * the unblock in checkLicenseError happens.
     */
    private RuntimeException checkErrors(BaseResponse body, boolean isSuccess, String responseMessage, String fullRequestedUrl) {

        //we are think: all error will be analized on higher level
        RuntimeException t = null;
        //when error is null - check another type
        if (t == null) {
            t = checkLicenseError(body, fullRequestedUrl);
        }

        if (t == null) {
            t = checkBaseResponseError(body, isSuccess, responseMessage);
        }
        return t;
    }

    /**
     * Compares the type and subtype separately and ignores case, so "TEXT/HTML; charset=utf-8"
     * counts as HTML; such a body on a file URL means an error page instead of the file.
     */
    private static boolean checkResponseIsHTML(@NonNull ResponseBody body) {
        //test type of result - check maybe it is HTML response
        return body.contentType().type().equalsIgnoreCase("text")
                &&
                body.contentType().subtype().equalsIgnoreCase("html");
    }

    /**
     * Maps an OkHttp response to an error, or to null for a 2xx non-HTML reply. A null response
     * and a 2xx HTML body give NetworkException, 404 gives UrlNotFoundException with the request
     * URL, and any other code gives NetworkException.
     */
    private static RuntimeException checkHTTPResponseErrors(okhttp3.Response response) {
        RuntimeException error = null;
        if (response == null) {
            error = new NetworkException("Network error: response is null");
        } else /*success*/ if (response.isSuccessful()) {
            if (checkResponseIsHTML(response.body())) {
                error = new NetworkException("Network error: get HTML instead of file");
            } //else -> no error
        } else /*network codes*/ if (response.code() == 404) {
            error = new UrlNotFoundException("Url " + response.request().url().toString() + " - " + response.message());
        } else {
            //other error code
            error = new NetworkException("Network error: " + response.message());
        }
        return error;
    }

    /**
     * Building a LicenseException has side effects: it sets the license alert, shows the error on
     * the main view, logs it and posts the bus event. Code should therefore construct one only
     * when the error is to be reported, never to probe.
     */
    public static class LicenseException extends RuntimeException {
        /**
         * Resolved lazily on first use and then reused, so later locale changes do not affect the
         * prefix.
         */
        private static String defaultLicenseError = null;

        /**
         * Prefixes the localized check-key error: a message "Key blocked" becomes the prefix, a
         * colon and "Key blocked", while an empty or null message yields the prefix alone.
         */
        private static String formatMessage(String message) {
            if (defaultLicenseError == null) {
                defaultLicenseError = Localization.getString(StringKeyFm.check_key_error);
            }
            if (!StringUtils.isEmpty(message)) {
                return defaultLicenseError + ": " + message;
            }
            return defaultLicenseError;
        }

        /**
         * Used for local failures; the event then carries an empty error key and a null block
         * descriptor.
         */
        public LicenseException(String message) {
            this(message, "", null);
        }

        public LicenseException(String message, String errorKey, AppBlockDescr appBlockDescr) {
            //support exception message
            super(formatMessage(message));

            // getMessage() already holds the formatted text, so the alert, the view and the event
            // all show the same string.
            Provider.getAppWrapper().getAlerts().setAlert(ApplicationAlertsEnum.LICENSE_ALERT, getMessage(), ApplicationAlertsType.TYPE_ERROR);

            //displaying it
            Provider.getAppWrapper().getMainPresenter().getMainView().showLicenseKeyError(getMessage());

            getAppLogger().logError(TAG, CHECK_LICENSE_KEY_ERROR, this);
            publishErrorCheckLicense(getMessage(), errorKey, appBlockDescr);
        }
    }

    /**
     * Thrown for transport failures, null bodies, success != 1 replies and bad HTTP statuses.
     */
    public static class NetworkException extends RuntimeException {
        public NetworkException(String message) {
            super(message);
        }
    }

    public static class FileWriteException extends RuntimeException {
        public FileWriteException(String message) {
            super(message);
        }

        public FileWriteException(Throwable exception) {
            super(exception);
        }
    }

    /**
     * Thrown by checkHTTPResponseErrors for HTTP 404 so callers can tell a missing file from other
     * network errors.
     */
    public static class UrlNotFoundException extends RuntimeException {
        public UrlNotFoundException(String message) {
            super(message);
        }

        public UrlNotFoundException(Throwable exception) {
            super(exception);
        }
    }

    /**
     * Only the (code, errorText) constructor sets these fields; the other two leave code at 0 and
     * errorText null.
     */
    public static class GetCodeByPhoneNumberException extends RuntimeException {
        int code;
        String errorText;

        public GetCodeByPhoneNumberException(String message) {
            super(message);
        }

        public GetCodeByPhoneNumberException(int code, String errorText) {
            super();
            this.code = code;
            this.errorText = errorText;
        }

        public GetCodeByPhoneNumberException(Throwable exception) {
            super(exception);
        }

        public int getCode() {
            return code;
        }

        public String getErrorText() {
            return errorText;
        }
    }

    /**
     * Same field rules as GetCodeByPhoneNumberException: code and errorText are set only by the
     * two-argument constructor.
     */
    public static class GetKeyByCodeException extends RuntimeException {
        int code;
        String errorText;

        public GetKeyByCodeException(String message) {
            super(message);
        }

        public GetKeyByCodeException(int code, String errorText) {
            super();
            this.code = code;
            this.errorText = errorText;
        }

        public GetKeyByCodeException(Throwable exception) {
            super(exception);
        }

        public int getCode() {
            return code;
        }

        public String getErrorText() {
            return errorText;
        }
    }

    /**
     * Downloads one URL into one target file across calls, appending each range to whatever is
     * already on disk. The total size is learned from a Content-Range probe and kept in
     * rangeParser, so getSourceSize is 0 until a download call has parsed it. The target file must
     * hold only bytes from this same source.
     */
    public static class FileDownloader {

        /**
         * Total attempts per downloadFileWithResume call, counting the probe and the ranged
         * request together.
         */
        private static final int RETRIES = 2;

        private FmHttpService httpService;
        private ContentRangeParser rangeParser;
        private File targetFile;
        private String fileUrl;

        public FileDownloader(String fileUrl, File targetFile) {
            httpService = FmServiceAdapterHolder.getInstance().getHttpService();
            rangeParser = new ContentRangeParser();
            this.fileUrl = fileUrl;
            this.targetFile = targetFile;
        }

        /**
         * A missing or empty file gives 0, which is also the start offset of the first range
         * request.
         */
        private long getTargetFileSize() {
            if (targetFile.exists() && targetFile.length() > 0) {
                return targetFile.length();
            }

            return 0;
        }

        /**
         * Total size from the last parsed Content-Range; 0 before the first successful probe or
         * when the header did not match the pattern.
         */
        public long getSourceSize() {
            return rangeParser.getTotalBytes();
        }

        public long getDownloadedSize() {
            return getTargetFileSize();
        }

        /**
         * Downloads the next segment, or the rest of the file when segmentSize <= 0. It returns 0
         * when the file on disk equals the total size, otherwise the new length on disk, so
         * callers keep calling until they get 0. After RETRIES failed attempts it throws the last
         * error.
         */
        public long downloadFileWithResume(final ThreadSleepBreaker threadSleepBreaker, final long segmentSize) throws Throwable {

            Throwable lastError = null;

            for (int i = 0; i < RETRIES; i++) {
                //check
                long targetFileSize = getTargetFileSize();

                try {
                    // The probe runs on every attempt so the total is fresh; a probe failure is
                    // recorded and the next attempt starts.
                    rangeParser.parseContentRange(getContentRange(fileUrl));
                } catch (Exception e) {
                    lastError = e;
                    continue;
                }

                //is success already
                if (targetFileSize != 0 && targetFileSize == rangeParser.getTotalBytes()) {
                    // An already complete file returns 0 without fetching anything; an empty file
                    // never counts as complete, even for a zero-length source.
                    return 0;
                }

                //targetFileSize==0 case when segmentSize==0
                String strBytesToDownload = segmentSize > 0 &&
                        (rangeParser.getTotalBytes() - targetFileSize) > segmentSize
                        ? String.format("%d", targetFileSize + segmentSize)
                        : "";

                // Example with total 2,474,112, 1,000,000 bytes on disk and segment 1,048,576: the
                // remaining 1,474,112 exceeds the segment, so the header is
                // "bytes=1000000-2048576". With segmentSize 0, or when the rest fits in one
                // segment, it is the open-ended "bytes=1000000-".
                Call<ResponseBody> fileCall = httpService.getFileWithResume(fileUrl,
                        String.format("bytes=%d-%s", targetFileSize, strBytesToDownload));

                //need 200 partial code result
                Response<ResponseBody> response = null;
                try {
                    response = fileCall.execute();

                    //test response for correctness
                    if (response != null && response.isSuccess() && !checkResponseIsHTML(response.body())) {
                        // Bytes are appended only to a 2xx reply that is not HTML; fetchFile
                        // reports failures as its return value instead of throwing.
                        lastError = fetchFile(response, segmentSize, threadSleepBreaker);
                    } else {
                        // A failed or HTML reply is mapped to a typed error and the loop tries
                        // again.
                        lastError = checkHTTPResponseErrors(response.raw());
                    }

                    if (lastError == null) {
                        // The file is read again after the write, so the result shows what is
                        // actually on disk: 0 when the file equals the parsed total, otherwise its
                        // current length.
                        return getTargetFileSize() == rangeParser.getTotalBytes()
                                ? 0
                                : getTargetFileSize();
                    }

                } catch (IOException e) {
                    // Only IOException from execute() is turned into NetworkException here; other
                    // throwables leave the method directly.
                    String errAsText = getConvertUtils().convertThrowableToString(e);
                    lastError = new NetworkException("Network error: " + errAsText);
                } finally {
                    //close halfsuccessful connection
                    if (response != null) {
                        // The body is closed on every path so the connection is released even
                        // after a partial read.
                        getFilesUtilsAll().safeCloseCloseable(new Closeable[]{response.body()});
                    }
                }
            }
            //try it throw
            if (lastError == null) {
                // Every failed attempt sets lastError, so this branch can only be reached when the
                // loop runs zero times.
                throw new RuntimeException("downloadFileWithResume - variable lastError has not been initialized.");
            }
            // The last attempt's error is thrown as-is, checked or not.
            throw lastError;
        }

        /**
         * Copies the response body onto the end of the target file. It stops at the stream's end
         * or once at least segmentSize bytes were written; because reads come in buffers of up to
         * 512,000 bytes, a segment can end slightly past its limit. Failures come back as a
         * NetworkException return value and both streams are always closed.
         */
        private Throwable fetchFile(Response<ResponseBody> response, long segmentSize, final ThreadSleepBreaker threadSleepBreaker) throws Throwable {
            Throwable error = null;

            final int bufferLen = BUFFER_500Kb;

            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                inputStream = response.body().byteStream();
                // Append mode makes the fetched range continue the partial file; this relies on
                // the server starting at the requested offset.
                outputStream = new FileOutputStream(targetFile, true);
                byte[] buffer = new byte[bufferLen];
                int bytesRead = 0;
                int read;

                while (segmentSize <= 0 || bytesRead < segmentSize) {
                    // Checked before every read, so a stop request takes effect within one buffer
                    // of data.
                    threadSleepBreaker.throwHandledStopThreadExceptionIfNecessary();
                    read = inputStream.read(buffer);
                    if (read == -1) {
                        //on success
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                    // Flushed after every chunk so that getTargetFileSize reflects progress if the
                    // transfer is cut off.
                    outputStream.flush();
                    bytesRead += read;
                }

            } catch (Exception e) {
                String errAsText = getConvertUtils().convertThrowableToString(e);
                // The error is returned, not thrown, so downloadFileWithResume can try again with
                // the bytes already written.
                error = new NetworkException("Network error while fetching data: " + errAsText);
            } finally {
                getFilesUtilsAll().safeCloseCloseable(new Closeable[]{inputStream, outputStream});
            }

            return error;
        }

        //make protected visible in base class for support testing
        protected ConvertUtils getConvertUtils() {
            return ConvertUtils.getInstance();
        }

        /**
         * Requests bytes 0-256 only to read the Content-Range response header; the body is closed
         * at once and never read. It returns the header value, which can be null if the server
         * omits it, and throws a typed error for a failed, HTML or unusable reply.
         */
        private String getContentRange(String fileUrl) {
            Call<ResponseBody> fileCall = httpService.getFileWithResume(fileUrl, "bytes=0-256");

            //need 200 partial code result
            Response<ResponseBody> response = null;
            RuntimeException error = null;
            try {
                response = fileCall.execute();
            } catch (Exception e) {
                error = new NetworkException("Network error: " + e.getMessage());
            } finally {
                //close halfsuccessful connection
                if (response != null) {
                    getFilesUtilsAll().safeCloseCloseable(new Closeable[]{response.body()});
                }
            }

            if (error == null) {
                try {

                    //test response for correctness
                    if (response != null && response.isSuccess() && !checkResponseIsHTML(response.body())) {
                        //no errors
                        return response.headers().get("Content-Range");
                    } else {
                        // A failed reply maps to a network or not-found error; a 2xx HTML reply
                        // maps to the HTML NetworkException.
                        error = checkHTTPResponseErrors(response.raw());
                    }
                } catch (Exception e) {
                    error = new RuntimeException(String.format("getContentRange [%s]", fileUrl), e);
                }
            }

            //clear part
            if (error != null) {
                throw error;
            }
            return null;
        }

        //    e.g: Content-Range: bytes 0-4/2474112
        private class ContentRangeParser {

            /**
             * Three digit groups give the start, end and total; for "bytes 0-256/5000" the values
             * are 0, 256 and 5000.
             */
            private static final String CONTENT_RANGE_PATTERN = "bytes ([0-9]*)-([0-9]*)/([0-9]*)";
            private long mStartingByte = 0;
            private long mEndingByte = 0;
            private long mTotalBytes = 0;

            public ContentRangeParser() {

            }

            public long getStartingByte() {
                return mStartingByte;
            }

            public long getEndingByte() {
                return mEndingByte;
            }

            public long getTotalBytes() {
                return mTotalBytes;
            }

            public void parseContentRange(String contentRange) {
                if (null == contentRange) {
                    throw new IllegalArgumentException("parseContentRange - contentRange == null");
                }
                // Reset first so that a header that does not match leaves all three at 0 instead
                // of keeping the values from the last parse.
                mStartingByte = 0;
                mEndingByte = 0;
                mTotalBytes = 0;

                Matcher matcher = Pattern.compile(CONTENT_RANGE_PATTERN).matcher(contentRange);

                if (matcher.find()) {
                    mStartingByte = Long.parseLong(matcher.group(1));
                    mEndingByte = Long.parseLong(matcher.group(2));
                    mTotalBytes = Long.parseLong(matcher.group(3));
                }
            }
        }
    }

    /**
     * Uploads an optional zip with a message, request type, contacts and parameters. A null
     * zipFile sends a null file part. A missing profile throws InvalidParameterException before
     * any request is made.
     */
    public void sendDebugLogFile(File zipFile, String message, int requestType, String[] contacts, String[] params) throws RuntimeException, IOException {

        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();

        RequestBody requestFile = null;
        if (zipFile != null) {
            requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), zipFile);
        }

        UserProfile profile = RuntimeCache.getInstance().getProfile();
        if (profile == null) {
            throw new InvalidParameterException("profile is null");
        }
        String fullRequestedUrl = Urls.getInstance().getUrl("debug_log");

        Response<BaseResponse> response = httpService
                .sendSysLogFile(fullRequestedUrl, requestFile, profile.getFilialId(), message, requestType, contacts, params).execute();
        checkThrowErrors(response, response.body(), fullRequestedUrl);

        //case when success
    }

    /**
     * Reports the player, track, cache, disk and audio state to "monitor", with the local IP and
     * configured port joined as "ip:port". A missing profile sends filial id 0 instead of failing,
     * but currentTrack and currentBackTrack are dereferenced and must be non-null.
     */
    public void sendMonitorInfo(MonitorStateSenderTask.MonitorInfo info) throws NetworkException, IOException {

        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();
        String ipAddress = String.format("%s:%s", NetUtils.getIPAddress(), Config.getInstance().getPort());
        UserProfile profile = RuntimeCache.getInstance().getProfile();
        String fullRequestedUrl = Urls.getInstance().getUrl("monitor");
        Response<BaseResponse> response = httpService.sendMonitoring(
                fullRequestedUrl,
                System.currentTimeMillis(),
                ipAddress,
                info.playerState,
                info.playerStateCode,
                info.playerErrStatus,
                info.playerErrMessage,
                info.errorTime,
                info.lastAnnounceUpdateTime,
                info.currentTrack.track_id,
                info.currentTrack.track_name,
                info.currentTrack.artist,
                info.currentTrack.playlist_id,
                info.currentTrack.playlist_name,
                info.currentTrack.positionSec,
                info.currentTrack.track_source,
                info.currentTrackType,
                info.currentBackTrack.track_id,
                info.currentBackTrack.track_name,
                info.currentBackTrack.artist,
                info.currentBackTrack.playlist_id,
                info.currentBackTrack.playlist_name,
                info.currentBackTrack.positionSec,
                info.currentBackTrack.track_source,
                info.playerBackState,
                info.cacheState,
                info.cacheErrType,
                info.cacheErrMessage,
                info.allocatedSize,
                info.availableSize,
                info.freeSize,
                info.usedSize,
                info.diskFreeSize,
                info.totalTrackSize,
                info.cachedTrackSize,
                info.upTimeString,
                info.upTimeMsec,
                info.realTimeZone,
                info.realTimeZoneOffSet,
                info.osInfo,
                profile != null ? profile.getFilialId() : 0,
                info.supportAudioDeviceInfo,
                info.audioJackStatus,
                info.audioDeviceVolume,
                info.audioDeviceMute,
                info.audioDeviceOtherInfo,
                info.canAudioOrder,
                info.auxilaryDebugInfo,
                info.contentQualityDescr

        ).execute();
        checkThrowErrors(response, response.body(), fullRequestedUrl);

        //case when success
    }

    /**
     * Reads the command queue for the current filial; a profile must be loaded first, and failures
     * are thrown by checkThrowErrors.
     */
    public CommandsResponse readCommands() throws NetworkException, IOException {
        UserProfile profile = RuntimeCache.getInstance().getProfile();
        if (profile == null) {
            throw new InvalidParameterException("profile is null");
        }
        FmHttpService httpService = FmServiceAdapterHolder.getInstance().getHttpService();

        String fullRequestedUrl = Urls.getInstance().getUrl("action_queue");
        Response<CommandsResponse> response = httpService.getCommands(fullRequestedUrl, profile.getFilialId()).execute();
        checkThrowErrors(response, response.body(), fullRequestedUrl);

        //in all another cases
        return response.body();
    }

    /**
     * Reports a command's status, first through the WebSocket queue and then, if that is absent or
     * unsuccessful, through the synchronous HTTP endpoint. It returns true on success and rethrows
     * any failure after logging. It must run off the visual thread because both paths block.
     */
    public boolean sendCommandStatusAtBackThread(long commandId,
                                                 ServerCommandStatus serverCommandStatus,
                                                 String jsonData,
                                                 String info) throws Throwable {
        boolean success = false;
        try {

            //checking that thread free
            ThreadType.checkNoVisualThread();

            WebSocketClientProvider webSocketClientProvider = Provider.getAppWrapper().getWebSocketClientProvider();
            if (webSocketClientProvider != null) {
                // Only the command id, the status and info go over the WebSocket; jsonData is used
                // only by the HTTP fallback.
                success = webSocketClientProvider.putMessageToQueueAndWaiting(commandId, serverCommandStatus, info);
            }

            // Also reached when no WebSocket provider exists, so the HTTP path covers players
            // without a socket connection.
            if (!success) {
                //do it synchronously!
                success = sendCommandStatusUsingOldApi(commandId, serverCommandStatus, jsonData, info);
            }
            return success;
        } catch (Throwable e) {
            // The log entry carries only this fixed text; the original throwable is rethrown to
            // the caller instead.
            String message = String.format("failed command send status: ");
            getAppLogger().logError(TAG, message, null);
            throw e;
        }
    }

    /**
     * Sends the status to "action_status" with the filial id and the status id. A null jsonData is
     * sent as "". It returns true or throws, so a false result never comes from this method.
     */
    protected boolean sendCommandStatusUsingOldApi(long commandId, ServerCommandStatus serverCommandStatus, String jsonData, String info) throws Throwable {
        UserProfile profile = RuntimeCache.getInstance().getProfile();

        String url = Urls.getInstance().getUrl("action_status");

        jsonData = ConvertUtils.getInstance().convertNullToEmptyString(jsonData);
        String jsonDataCleared = jsonData;

        Response<BaseResponse> response = FmServiceAdapterHolder.getInstance()
                .getHttpService()
                .sendCommand(
                        url,
                        commandId,
                        profile.getFilialId(),
                        serverCommandStatus.getId(),
                        jsonDataCleared,
                        info
                ).execute();
        //if not error - success
        checkThrowErrors(response, response.body(), url);
        // Reached only when checkThrowErrors found no error.
        return true;
    }

    //make protected visible in base class for support testing
    protected static FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }
}
