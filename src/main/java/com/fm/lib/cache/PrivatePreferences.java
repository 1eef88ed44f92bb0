package com.fm.lib.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.AppBlockDescr;
import com.fm.core.enums.BlockingType;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.model.UidModel;
import com.fm.lib.app.Provider;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.AnyValueCheckers;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.asynctask.AsyncRXTask;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PrivatePreferences {
    private static final String TAG = PrivatePreferences.class.getSimpleName();
    private static final String FILE_NAME = "private_preferences.secure";
    public static final String UID_KEY = "uid_key";
    private static final String BLOCKED_KEY_NAME = "blocked_key_name";
    private static final String BLOCKING_TYPE_NAME = "blocking_type_name";

    /**
     * Replaced wholesale by load with the map read from the file, so keys put before a successful
     * load are lost.
     */
    private Map<String, String> preferences = new HashMap<>();
    private ObjectMapper mapper;

    private static PrivatePreferences INSTANCE = null;

    /**
     * Lazy singleton without synchronization; the mapper only matters on the first call and is
     * ignored afterwards.
     */
    public static PrivatePreferences getInstance(ObjectMapper mapper) {
        if (INSTANCE == null) {
            INSTANCE = new PrivatePreferences(mapper);
        }

        return INSTANCE;
    }

    private PrivatePreferences(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

    public void load(IAppLogger appLogger) {
        if (getStorageFile().exists()) {
            try {
                PrivateSession session = Provider.getAppWrapper().getPrivateSession();
                String jsonObject = getFilesUtilsAll().readFileCipher(getStorageFile(), session.encKeys, appLogger);
                preferences = mapper.readValue(jsonObject, Map.class);
            } catch (Throwable e) {
                // Any read or parse failure is only logged, and the map keeps its earlier
                // contents.
                getAppLogger().logError(TAG, "load(): ", e);
            }
        }

        // A UID staged by prepareUid overrides any stored one and is written synchronously right
        // after loading.
        if (UID_VALUE != null) {
            put(UID_KEY, UID_VALUE);
            commit();
        }
    }

    @Deprecated
    private static String UID_VALUE = null;
    @Deprecated
    public static void prepareUid(String jsonObject) {
        try {
            // Parses the UidModel JSON with the app's mapper; an empty UID, or a parse error (only
            // logged), leaves the staged value unchanged.
            UidModel model = Provider.getAppWrapper().getJacksonMapper().readValue(jsonObject, UidModel.class);
            if (!StringUtils.isEmpty(model.UID)) {
                UID_VALUE = model.UID;
            }
        } catch (Exception e) {
            getAppLogger().logError(TAG, "prepareUid(): ", e);
        }
    }

    public void put(String key, String value) {
        preferences.put(key, value);
    }

    public void putAndSaveMachineKey(String machineKeyNew) throws Throwable {
        AnyValueCheckers.throwIfTrue(StringUtils.isEmpty(machineKeyNew));

        put(UID_KEY, machineKeyNew);
        apply();
    }

    public String get(String key) {
        return preferences.get(key);
    }

    public String remove(String key){
        return preferences.remove(key);
    }

    public boolean contains(String key){
        return preferences.containsKey(key);
    }

    public void clear(){
        preferences.clear();
    }

    public void commit() {
        try {
            // The whole map is serialized and the file rewritten on every commit; failures are
            // logged, not thrown, so callers cannot tell whether the write happened.
            String jsonObject = mapper.writeValueAsString(preferences);
            PrivateSession session = Provider.getAppWrapper().getPrivateSession();
            getFilesUtilsAll().writerFileCipher(getStorageFile(), jsonObject, session.encKeys);
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "commit(): ", e);
        }
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    public void apply() {
        // Returns at once: a get right after sees the new value in memory, but the file may not be
        // updated yet.
        AsyncRXTask.doInBackgroundAsSafe(() -> commit());
    }

    public static File getStorageFile() {
        File appFolder = Provider.getPlatformWrapper().getFileStorage().getApplicationFolder();
        return new File(appFolder, FILE_NAME);
    }

    public void updateBlockingStateAsSafe(AppBlockDescr appBlockDescr) {
        try {
            // Defaults used when no descriptor or no blocking type is given: not blocked, soft
            // blocking.
            boolean blocked = false;
            String blockingTypeName = BlockingType.SOFT.getName();

            if (appBlockDescr != null) {
                blocked = appBlockDescr.isBlocked();
                BlockingType blockingType = appBlockDescr.getBlockingType();
                if (blockingType != null) {
                    blockingTypeName = blockingType.getName();
                }
            }

            put(BLOCKED_KEY_NAME, String.valueOf(blocked));
            put(BLOCKING_TYPE_NAME, blockingTypeName);
        } catch (Throwable ex) {
            Provider.getAppLogger().logError(TAG, "", ex);
        } finally {
            // Runs in finally, so the map is saved even if building the values threw.
            commit();
        }
    }

    public AppBlockDescr getAppBlockDescr() {
        AppBlockDescr appBlockDescr = new AppBlockDescr();

        String blockedAsStr = get(BLOCKED_KEY_NAME);
        // The stored text comes from String.valueOf, e.g. "true" or "false"; when the key was
        // never saved, null is passed to the converter.
        boolean blocked = getConvertUtils().convertStrToBoolean(blockedAsStr);
        appBlockDescr.setBlocked(blocked);

        String blockingTypeName = get(BLOCKING_TYPE_NAME);
        BlockingType blockingType = BlockingType.createByName(blockingTypeName);
        appBlockDescr.setBlockingType(blockingType);

        return appBlockDescr;
    }

    protected ConvertUtils getConvertUtils() {
        return ConvertUtils.getInstance();
    }
}
