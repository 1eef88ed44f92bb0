package com.fm.libcore4all;

import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.core.EncryptionKeyFtParam;
import com.fm.libcore4all.utils.CrashInfo;
import com.fm.libcore4all.utils.EncryptUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/**
 * Rules of the utilities that the player's data rests on: the licence key's form check, the
 * encrypted cache files, and the crash-restart limit.
 */
public class UtilsRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void licenseKeyFormCheckAcceptsOnlyTheForm() {
        assertTrue(StringUtils.checkLicenseKeyString("AB12-cd34_ef56"));
        assertFalse(StringUtils.checkLicenseKeyString(null));
        assertFalse(StringUtils.checkLicenseKeyString(""));
        assertFalse(StringUtils.checkLicenseKeyString("abc"));
        assertFalse(StringUtils.checkLicenseKeyString("key with spaces"));
        assertFalse(StringUtils.checkLicenseKeyString("key/../path"));
        assertFalse(StringUtils.checkLicenseKeyString(new String(new char[65]).replace('\0', 'a')));
    }

    @Test
    public void cacheFilesAreEncryptedAndReadBackOnlyWithTheirKeys() throws Exception {
        FilesUtilsAll files = FilesUtilsAll.getInstance();
        EncryptionKeyFtParam keys = EncryptUtils.getInstance().generateNewEncryptionKeyFtParam();
        String json = "{\"id\":42,\"name\":\"init\"}";

        files.writerFileCipher(new File(tmp.getRoot(), "system/init.json"), json, keys);

        File written = new File(tmp.getRoot(), "system/init.json");
        assertNotEquals(json, new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        assertEquals(json, files.getJsonObject(tmp.getRoot(), "system/init.json", new AppLoggerSystemOut(), keys));

        EncryptionKeyFtParam otherKeys = EncryptUtils.getInstance().generateNewEncryptionKeyFtParam();
        try {
            String read = files.readFileCipher(written, otherKeys, new AppLoggerSystemOut());
            assertNotEquals(json, read);
        } catch (Exception expected) {
            // a wrong key usually fails the padding check
        }
    }

    @Test
    public void crashRestartsStopAfterTooManyCrashesInARow() {
        CrashInfo crashInfo = new CrashInfo();
        for (int i = 0; i < CrashInfo.MAX_CRASHES_IN_SEQUENCE; i++) {
            crashInfo.incCrashInfo();
            assertFalse(crashInfo.timeToStopApp());
        }
        crashInfo.incCrashInfo();
        assertTrue(crashInfo.timeToStopApp());

        crashInfo.lastCrashTimeMs = System.currentTimeMillis() - CrashInfo.SEQUENCE_WINDOW_MS - 1;
        crashInfo.incCrashInfo();
        assertEquals("a crash long after the last one starts a new sequence", 1, crashInfo.crashSequenceCount);
        assertFalse(crashInfo.timeToStopApp());
    }
}
