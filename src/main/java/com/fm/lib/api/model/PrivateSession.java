/*
 * Keeps the license key, device id, PIN hash and encryption key pair in a JSON file encrypted by
 * the platform crypto manager, and mirrors some of these values into the public controller
 * preferences. createInstance reads the file in up to three attempts 150 ms apart. It converts the
 * format with separate key and IV arrays into the current one, rewrites the file, and falls back
 * to a fresh instance when nothing is read. A missing key pair is then taken from the private
 * fields held in Session or newly generated. Every change goes through write, which rebuilds the
 * file and then updates the public preferences.
 */
package com.fm.lib.api.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.cache.start.CacheManager;
import com.fm.core.ControllerPreferences;
import com.fm.core.enums.ClearCacheEventInitiator;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.PrivatePreferences;
import com.fm.lib.config.Config;
import com.fm.lib.core.PrivateSessionFtUpdFlag;
import com.fm.lib.utils.SystemUtils;
import com.fm.libcore4all.core.EncryptionKeyFtParam;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.EncryptUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.libcore4all.utils.ThreadUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

public class PrivateSession {

    private static final String TAG = PrivateSession.class.getSimpleName();
    /**
     * Its MD5 is used whenever no PIN hash is set, both in the constructor and in write.
     */
    private static final String DEFAULT_PIN = "0000";
    private static final String FILE_NAME = "private_settings.secure";

    public String key;
    public String deviceId;
    public String md5Pin;
    /**
     * Current key and IV pair; null until it is read from the file, copied from Session or
     * generated.
     */
    public EncryptionKeyFtParam encKeys = null;


    /**
     * The constructor still reads the device id and hashes the default PIN before key and deviceId
     * are overwritten; encKeys stays null and nothing is written.
     */
    public static PrivateSession getInstanceStubForTests(){
        PrivateSession privateSession = new PrivateSession();
        privateSession.key = "key5555";
        privateSession.deviceId = "deviceId6666";
        return privateSession;
    }

    /**
     * Starts with an empty key, the current device id and the hash of the default PIN; reached
     * from createInstance, readInstanceAsSafe and the test stub.
     */
    private PrivateSession() {
        key = "";
        deviceId = SystemUtils.getDeviceID();
        md5Pin = StringUtils.md5(DEFAULT_PIN);
    }

    /**
     * Ends the retry loop once a session was read, or on the third attempt whatever was read:
     * counts 1 and 2 without a session give false, and count 3 gives true.
     */
    private static boolean isNeedToExit(PrivateSessionFtUpdFlag privateSessionFtUpdFlag, int tryingCount) {
        boolean exit = false;
        if (privateSessionFtUpdFlag != null && privateSessionFtUpdFlag.getPrivateSession() != null) {
            exit = true;
        }
        if (tryingCount >= 3) {
            exit = true;
        }
        return exit;
    }

    /**
     * Throws only when initializing a missing key pair fails; read errors are absorbed and lead to
     * a new default instance.
     */
    public static PrivateSession createInstance() throws Throwable {
        PrivateSessionFtUpdFlag privateSessionFtUpdFlag = new PrivateSessionFtUpdFlag();
        boolean fileExists = getStorageFile().exists();
        PrivateSession instance;
        if (fileExists) {
            boolean exit = false;
            int tryingCount = 0;
            // Each attempt sleeps 150 ms before reading, so a file that stays unreadable costs
            // about 450 ms over three attempts before falling back.
            while (!exit) {
                tryingCount++;
                ThreadUtils.getInstance().safeSleep(150);
                privateSessionFtUpdFlag = PrivateSession.readInstanceAsSafe();
                exit = isNeedToExit(privateSessionFtUpdFlag, tryingCount);
            }
        }
        // When the file is absent, the flag created above holds no session, so a new instance is
        // made; its encKeys is null, so initEncryptionKey below writes the file.
        instance = privateSessionFtUpdFlag.getPrivateSession();
        if (instance == null) {
            instance = new PrivateSession();
        } else {
            // Rewrites only after a conversion from the separate-array format, so the file is
            // stored in the current layout.
            if (privateSessionFtUpdFlag.isNeedToReSave()) {
                instance.write();
            }
        }
        boolean encryptionKeyExists = instance.encryptionKeyExists();
        if (!encryptionKeyExists) {
            instance.initEncryptionKey();
        }
        return instance;
    }

    protected static IAppLogger getAppLogger() {
        return Provider.getAppLogger();
    }

    /**
     * The path is rebuilt on every call from the application folder of the platform's file
     * storage.
     */
    public static File getStorageFile() {
        File appFolder = Provider.getPlatformWrapper().getFileStorage().getApplicationFolder();
        return new File(appFolder, FILE_NAME);
    }

    /**
     * Refreshes deviceId and replaces an empty PIN hash with the default before serializing the
     * whole object with Jackson, encrypting it and replacing the file. Failures are logged and
     * rethrown. The public preferences are updated only after the file was written without error.
     */
    public synchronized void write() throws Throwable {
        FileOutputStream fs = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            deviceId = SystemUtils.getDeviceID();
            if (StringUtils.isEmpty(md5Pin)){
                md5Pin = StringUtils.md5(DEFAULT_PIN);
            }
            String jsonString = Provider.getAppWrapper().getJacksonMapper().writeValueAsString(this);
            String cryptedData = Provider.getPlatformWrapper().getCryptoManager().encrypt(jsonString);
            File configFile = getStorageFile();
            if (configFile.exists()) {
                configFile.delete();
            }
            fs = new FileOutputStream(configFile);
            outputStreamWriter = new OutputStreamWriter(fs);
            outputStreamWriter.write(cryptedData);
            outputStreamWriter.flush();
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "write() failed", ex);
            throw ex;
        } finally {
            // Both streams are closed whether writing succeeded or not.
            FilesUtilsAll.getInstance().safeCloseCloseable(new Closeable[]{outputStreamWriter, fs});
        }
        // The preferences are read first, so keys already stored there survive when the four
        // values below are set and the whole set is written back.
        ControllerPreferences publicPrefs = ControllerPreferences.getInstance();
        publicPrefs.read(getAppLogger(),  Provider.getPlatformWrapper().getFileStorage());
        publicPrefs.setValue("license_key", key);
        publicPrefs.setValue("main_domain", Config.getInstance().getMainDomain());
        publicPrefs.setValue("protocol", Config.getInstance().getProtocol());
        publicPrefs.setValue("device_id", deviceId);
        publicPrefs.write(getAppLogger(), Provider.getPlatformWrapper().getFileStorage());
    }

    /**
     * Never throws: an empty file or any read, decrypt or parse failure leaves the flag without a
     * session, which the retry loop counts as a failed attempt.
     */
    private static PrivateSessionFtUpdFlag readInstanceAsSafe() {
        PrivateSessionFtUpdFlag result = new PrivateSessionFtUpdFlag();
        result.setNeedToReSave(false);
        try {
            String cryptedData = FilesUtilsAll.getInstance().getFileAsString(getAppLogger(), getStorageFile());
            if (!StringUtils.isEmpty(cryptedData)) {
                String jsonObject = Provider.getPlatformWrapper().getCryptoManager().decrypt(cryptedData);
                PrivatePreferences.prepareUid(jsonObject);
                PrivateSession privateSession = null;
                try {
                    // The separate-array format is tried first and accepted only when both
                    // encryptionKey and encryptionIv are present; a parse error there is printed
                    // and the current format is parsed below.
                    PrivateSessionOld1 privateSessionOld1 = getJacksonMapper().readValue(jsonObject, PrivateSessionOld1.class);
                    if (privateSessionOld1 != null && privateSessionOld1.encryptionIv != null && privateSessionOld1.encryptionKey != null) {
                        privateSession = new PrivateSession();
                        privateSession.key = privateSessionOld1.key;
                        privateSession.deviceId = privateSessionOld1.deviceId;
                        privateSession.md5Pin = privateSessionOld1.md5Pin;
                        privateSession.encKeys = new EncryptionKeyFtParam(privateSessionOld1.encryptionKey, privateSessionOld1.encryptionIv);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                if (privateSession == null) {
                    // A parse error here escapes to the outer catch, so the result carries no
                    // session.
                    privateSession = getJacksonMapper().readValue(jsonObject, PrivateSession.class);
                } else {
                    // был старый формат - нужен пересейв
                    result.setNeedToReSave(true);
                }
                result.setPrivateSession(privateSession);
            }
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "read() failed", e);
        }
        return result;
    }

    protected static ObjectMapper getJacksonMapper() {
        return Provider.getAppWrapper().getJacksonMapper();
    }

    /**
     * Stores the given hash unchanged and persists it; an empty value is replaced by the default
     * PIN hash inside write.
     */
    public synchronized void changePin(String newMd5Pin) throws Throwable {
        md5Pin = newMd5Pin;
        write();
    }

    /**
     * Returns early for an empty key or the key already held. Otherwise it stores the key, starts
     * an asynchronous cleanup of user data when the config allows it, writes the file, and resets
     * and saves the Session update info. If write throws, the new key stays in memory and the
     * Session is not reset.
     */
    public synchronized void setLicenseKey(String newKey) throws Throwable {
        if (StringUtils.isEmpty(newKey)) {
            return;
        }
        if (newKey.equals(key)) {
            return;
        }
        key = newKey;
        if (Config.getInstance().canCleanCacheOnNewKey()) {
            CacheManager.getInstance().cleanUserDataAsync(ClearCacheEventInitiator.PrivateSession_setLicenseKey);
        }
        write();
        Session.getInstance().clearCheckUpdateInfo().saveSessionToPreferences();
    }

    /**
     * Unlike setLicenseKey, a write failure is caught and reported as false; the Session update
     * info is reset and saved in either case.
     */
    public synchronized boolean clearLicenseKey() {
        boolean success = false;
        key = "";
        try {
            write();
            success = true;
        } catch (Throwable ex) {
            getAppLogger().logError(TAG, "failed write() when changing key", ex);
        } finally {
            Session.getInstance().clearCheckUpdateInfo().saveSessionToPreferences();
        }
        return success;
    }

    public synchronized boolean licenseKeyIsEmpty() {
        return StringUtils.isEmpty(key);
    }

    /**
     * True only when the pair object and both its IV and key are non-null.
     */
    public boolean encryptionKeyExists() {
        boolean exists = false;
        if (this.encKeys != null &&
                this.encKeys.getEncIv() != null &&
                this.encKeys.getEncKey() != null) {
            exists = true;
        }
        return exists;
    }

    /**
     * Prefers the key data in Session's private fields. If it is present, it is copied in and
     * written, then those fields are cleared and saved so they are not applied again. Otherwise a
     * new pair is generated and written. Failures are logged and rethrown, which makes
     * createInstance throw.
     */
    private synchronized void initEncryptionKey() throws Throwable {
        try {
            Session session = Session.getInstance();
            boolean reallyUpdated = session.updatePrivateSession(this);
            if (reallyUpdated) {
                write();
                session.clearPrivateSessionFields().saveSessionToPreferences();
            } else {
                createNewKey();
                write();
            }
        } catch (Throwable e) {
            getAppLogger().logError(TAG, "initEncryptionData failed", e);
            throw e;
        }
    }

    private synchronized void createNewKey() throws Throwable {
        this.encKeys = EncryptUtils.getInstance().generateNewEncryptionKeyFtParam();
    }

}
