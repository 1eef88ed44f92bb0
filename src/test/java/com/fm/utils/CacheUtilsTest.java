/*
 * Exercises the track cache against a JUnit temporary folder. It covers DesktopCryptoManager keys
 * kept per app folder, a playlist encrypted with session keys and found again through CacheUtils,
 * and CacheUtils.isCacheReadable with matching keys, other keys and a missing folder. Each test
 * makes its own folders from the rule, so no files carry over between tests.
 */
package com.fm.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.M3u8Holder;
import com.fm.core.enums.CacheUtilsFileType;
import com.fm.desktop.platform.DesktopCryptoManager;
import com.fm.libcore4all.core.AppLoggerSystemOut;
import com.fm.libcore4all.core.EncryptionKeyFtParam;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.EncryptUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;

import javax.crypto.CipherOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The track cache: the session keys kept through the desktop CryptoManager, a playlist written
 * encrypted into the cache and read back, and the readability check of the cache.
 */
public class CacheUtilsTest {

    /**
     * JUnit creates this folder before each test and deletes it after, so the app and cache
     * folders always start empty.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final IAppLogger logger = new AppLoggerSystemOut();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * A one-segment playlist whose chunk name is 32 hex characters plus .ts; the read-back test
     * expects exactly that name as the short file name.
     */
    private static final String PLAYLIST = "#EXTM3U\n#EXTINF:10.0,\nhttp://h/t/0123456789abcdef0123456789abcdef.ts\n#EXT-X-ENDLIST\n";

    @Test
    public void cryptoManagerKeepsItsKeyInTheAppFolder() throws Throwable {
        File appFolder = tmp.newFolder("app");
        // init must run before encrypt or decrypt; the second manager below is checked to report
        // isReady false until its own init.
        DesktopCryptoManager first = new DesktopCryptoManager(appFolder);
        first.init();
        String secret = first.encrypt("{\"encKey\":\"k\"}");

        // a second start reads the same key: text and streams written before decrypt
        DesktopCryptoManager second = new DesktopCryptoManager(appFolder);
        assertFalse(second.isReady());
        second.init();
        assertEquals("{\"encKey\":\"k\"}", second.decrypt(secret));

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Streams are checked apart from the string methods: bytes written by the first manager
        // must decrypt through the second, so both must use the key found in the same folder.
        OutputStream out = first.getEncryptOutputStream(bytes);
        out.write("cache data".getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = second.getDecryptInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertArrayEquals("cache data".getBytes(StandardCharsets.UTF_8), readAll(in));

        // another application folder has another key
        DesktopCryptoManager other = new DesktopCryptoManager(tmp.newFolder("other"));
        other.init();
        boolean readByOther;
        // Another key may either throw or give different text, so both outcomes count as not read.
        try {
            readByOther = "{\"encKey\":\"k\"}".equals(other.decrypt(secret));
        } catch (Exception wrongKey) {
            readByOther = false;
        }
        assertFalse(readByOther);
    }

    @Test
    public void playlistWrittenWithSessionKeysIsReadBack() throws Throwable {
        File cacheFolder = tmp.newFolder("cache");
        // the session keys travel through the CryptoManager like PrivateSession does
        DesktopCryptoManager cryptoManager = new DesktopCryptoManager(tmp.newFolder("app"));
        cryptoManager.init();
        // Key and IV are joined as base64:base64 and split on the colon; the base64 alphabet has
        // no colon, so split always gives exactly two parts.
        EncryptionKeyFtParam generated = EncryptUtils.getInstance().generateNewEncryptionKeyFtParam();
        String stored = cryptoManager.encrypt(Base64.getEncoder().encodeToString(generated.getEncKey())
                + ":" + Base64.getEncoder().encodeToString(generated.getEncIv()));
        String[] parts = cryptoManager.decrypt(stored).split(":");
        EncryptionKeyFtParam keys = new EncryptionKeyFtParam(Base64.getDecoder().decode(parts[0]), Base64.getDecoder().decode(parts[1]));

        CacheUtils cacheUtils = CacheUtils.getInstance();
        // target is the file CacheUtils hands out for a new playlist of track-1; the test writes
        // it itself through a CipherOutputStream with the session keys.
        File target = cacheUtils.getCachedM3u8FileWhenSaveNewFile(logger, cacheFolder, "track-1", "track-1.000.m3u8");
        try (OutputStream out = new CipherOutputStream(new FileOutputStream(target), EncryptUtils.getInstance().getCipher(true, keys))) {
            out.write(PLAYLIST.getBytes(StandardCharsets.UTF_8));
        }
        // ISO-8859-1 maps every byte to one char, so the ciphertext decodes without error and a
        // plain #EXTM3U header would show up in the string.
        assertFalse("stored encrypted", new String(readAll(new java.io.FileInputStream(target)), StandardCharsets.ISO_8859_1).contains("#EXTM3U"));

        // A lookup by track id alone must give back the very path handed out for saving.
        File found = cacheUtils.getCachedFileReadOnly(logger, cacheFolder, "track-1", CacheUtilsFileType.M3U8_FILE, null);
        assertEquals(target.getAbsolutePath(), found.getAbsolutePath());
        // parseFile gets the same session keys, so a valid holder shows that writing and reading
        // use one cipher setup.
        M3u8Holder holder = new M3u8Parser(logger).parseFile(found, keys, false);
        assertTrue(M3u8Holder.isValid(holder));
        assertEquals("0123456789abcdef0123456789abcdef.ts", holder.getTsFiles().get(0).getShortFileName());

        cacheUtils.deleteTrackFiles(logger, cacheFolder, "track-1");
        assertFalse(target.getParentFile().exists());
    }

    @Test
    public void cacheIsReadableOnlyWithTheSessionKeys() throws Throwable {
        CacheUtils cacheUtils = CacheUtils.getInstance();
        EncryptionKeyFtParam keys = EncryptUtils.getInstance().generateNewEncryptionKeyFtParam();
        File cacheFolder = tmp.newFolder("cache");

        // nothing cached yet
        assertTrue(cacheUtils.isCacheReadable(cacheFolder, logger, mapper, keys));

        // After system/init.json is saved encrypted with keys, the result depends on the keys: the
        // same keys pass, freshly generated ones fail, and a folder that does not exist fails.
        FilesUtilsAll.getInstance().convertToJsonAndSave(cacheFolder, "system/init.json",
                Collections.singletonMap("url", "http://localhost"), mapper, keys);
        assertTrue(cacheUtils.isCacheReadable(cacheFolder, logger, mapper, keys));
        assertFalse(cacheUtils.isCacheReadable(cacheFolder, logger, mapper,
                EncryptUtils.getInstance().generateNewEncryptionKeyFtParam()));
        assertFalse(cacheUtils.isCacheReadable(new File(cacheFolder, "missing"), logger, mapper, keys));
    }

    /**
     * Reads the stream to its end in 1 KB steps and closes it in every case, also when a read
     * throws.
     */
    private static byte[] readAll(InputStream in) throws Exception {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
