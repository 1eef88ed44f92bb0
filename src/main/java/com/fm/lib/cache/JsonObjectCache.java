package com.fm.lib.cache;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.libcore4all.core.ThreadType;
import com.fm.libcore4all.utils.FilesUtilsAll;

import java.io.IOException;

public class JsonObjectCache {
    private static final String TAG = JsonObjectCache.class.getName();

    private final ObjectMapper objectMapper;

    public JsonObjectCache(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public <T> T readObject(String jsonString, Class<T> clazz) throws IOException {
        return objectMapper.readValue(jsonString, clazz);
    }

    public <T> void put(T data, String fileName) {
        try {
            // Throws when called on the visual thread; because this sits inside the try, that
            // failure is logged and rethrown wrapped like any other.
            ThreadType.checkNoVisualThread();
            PrivateSession session = Provider.getAppWrapper().getPrivateSession();
            getFilesUtilsAll().convertToJsonAndSave(
                    Config.getFileCacheFolder(),
                    fileName,
                    data,
                    Provider.getAppWrapper().getJacksonMapper(),
                    session.encKeys
            );
        } catch (Throwable e) {
            Provider.getAppLogger().logError(TAG, String.format("Failed write object to cache [%s]", fileName), e);
            throw new RuntimeException(e);
        }
    }

    public <T> T get(String fileNameWOExt, Class<T> clazz) throws RuntimeException {
        try {
            PrivateSession session = Provider.getAppWrapper().getPrivateSession();

            String jsonString = getFilesUtilsAll().getJsonObject(
                    Config.getFileCacheFolder(),
                    fileNameWOExt,
                    Provider.getAppLogger(),
                    session.encKeys
            );

            return readObject(jsonString, clazz);
        } catch (Throwable t) {
            throw new RuntimeException(t);
        }
    }

    /**
     * Protected, so a subclass can return another FilesUtilsAll than the shared instance for both
     * put and get.
     */
    protected FilesUtilsAll getFilesUtilsAll() {
        return FilesUtilsAll.getInstance();
    }

}
