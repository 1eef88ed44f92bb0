/*
 * Provides the program's symmetric encryption for text and streams under one key held in the
 * application folder. init must run first; until it does, every encrypt or decrypt call throws a
 * not-initialized exception. After init, encrypt and decrypt pack and unpack the IV and cipher
 * data for text. The two stream methods do the same incrementally, writing or reading the IV
 * before handing over a cipher stream. Each operation builds its own Cipher, and the key is the
 * only state shared between calls.
 */
package com.fm.desktop.platform;

import com.fm.lib.platform.Interfaces.CryptoManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Desktop CryptoManager: AES (CBC, PKCS5 padding) with a 128-bit key that init makes once and keeps
 * in the application folder (file {@value #KEY_FILE_NAME}); later starts load the same key.
 * <p>
 * Every encrypted text and stream starts with a fresh random 16-byte IV, followed by the cipher
 * data. encrypt returns that as Base64 text; decrypt takes the same text back.
 */
public class DesktopCryptoManager implements CryptoManager {

    public static final String KEY_FILE_NAME = "crypto.key";

    private static final String KEY_ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * 128 bits is a 16-byte key, which init requires the key file to hold exactly.
     */
    private static final int KEY_SIZE_BITS = 128;
    /**
     * Equal to the AES block size, which CBC needs as its IV length.
     */
    private static final int IV_SIZE = 16;

    private final File appFolder;
    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile because init writes it under the lock while cipher creation and isReady read it
     * without one.
     */
    private volatile SecretKey key = null;

    public DesktopCryptoManager(File appFolder) {
        this.appFolder = appFolder;
    }

    /**
     * Loads the key from the application folder, or makes and stores a new one when there is no
     * key file yet. A key file of the wrong size is refused.
     */
    @Override
    public synchronized void init() throws CryptoStorageException {
        // Once a key is loaded or made, later calls do nothing.
        if (key != null) {
            return;
        }
        File keyFile = getKeyFile();
        try {
            if (keyFile.exists()) {
                byte[] raw = Files.readAllBytes(keyFile.toPath());
                if (raw.length != KEY_SIZE_BITS / 8) {
                    throw new InvalidKeyByAliasException(String.format("Invalid key file [%s]: %d bytes", keyFile.getAbsolutePath(), raw.length));
                }
                key = new SecretKeySpec(raw, KEY_ALGORITHM);
            } else {
                KeyGenerator generator = KeyGenerator.getInstance(KEY_ALGORITHM);
                generator.init(KEY_SIZE_BITS, random);
                SecretKey newKey = generator.generateKey();
                // The folder is made only when missing. If it cannot be made, the file write below
                // fails and is wrapped as a storage exception.
                if (appFolder != null && !appFolder.exists()) {
                    appFolder.mkdirs();
                }
                try (FileOutputStream out = new FileOutputStream(keyFile)) {
                    out.write(newKey.getEncoded());
                }
                // The key is set only after the file is written, so a failed write leaves the
                // manager not ready and a later init tries again.
                key = newKey;
            }
        } catch (CryptoStorageException e) {
            throw e;
        } catch (Exception e) {
            throw new CryptoStorageException(String.format("Can't init key [%s]: %s", keyFile.getAbsolutePath(), e));
        }
    }

    public File getKeyFile() {
        return new File(appFolder, KEY_FILE_NAME);
    }

    @Override
    public String encrypt(String text) throws Throwable {
        // A fresh IV on every call means the same text encrypts to different output each time.
        byte[] iv = newIv();
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, iv);
        byte[] data = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // For example, a 5-byte text pads to one 16-byte block, giving 32 bytes with the IV and 44
        // Base64 characters.
        byte[] result = new byte[IV_SIZE + data.length];
        System.arraycopy(iv, 0, result, 0, IV_SIZE);
        System.arraycopy(data, 0, result, IV_SIZE, data.length);
        return Base64.getEncoder().encodeToString(result);
    }

    @Override
    public String decrypt(String text) throws Exception {
        // Surrounding whitespace is removed first. Text that is not valid Base64 makes the decoder
        // throw IllegalArgumentException.
        byte[] all = Base64.getDecoder().decode(text.trim());
        if (all.length < IV_SIZE) {
            throw new IllegalArgumentException("Encrypted text is too short");
        }
        byte[] iv = new byte[IV_SIZE];
        System.arraycopy(all, 0, iv, 0, IV_SIZE);
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE, iv);
        // Decrypts only the bytes after the IV.
        byte[] data = cipher.doFinal(all, IV_SIZE, all.length - IV_SIZE);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Reads the IV at the head of input, then gives the decrypted rest.
     */
    @Override
    public InputStream getDecryptInputStream(InputStream input) throws Exception {
        byte[] iv = new byte[IV_SIZE];
        try {
            // DataInputStream adds no buffering, so exactly 16 bytes are taken and the cipher
            // stream starts at the first data byte. Fewer than 16 bytes raises an EOF that is
            // rethrown with a clearer message.
            new DataInputStream(input).readFully(iv);
        } catch (IOException e) {
            throw new IOException("Encrypted stream has no IV", e);
        }
        return new CipherInputStream(input, createCipher(Cipher.DECRYPT_MODE, iv));
    }

    /**
     * Writes a new IV to output at once; what is written to the result is encrypted. The result
     * must be closed to write the final block.
     */
    @Override
    public OutputStream getEncryptOutputStream(OutputStream output) throws Exception {
        byte[] iv = newIv();
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, iv);
        // The IV is written in the clear before any cipher data. Closing the returned stream also
        // closes output.
        output.write(iv);
        return new CipherOutputStream(output, cipher);
    }

    @Override
    public boolean isReady() {
        return key != null;
    }

    private byte[] newIv() {
        byte[] iv = new byte[IV_SIZE];
        random.nextBytes(iv);
        return iv;
    }

    private Cipher createCipher(int mode, byte[] iv) throws Exception {
        // Reads the volatile field once, so the null check and init use the same key.
        SecretKey k = key;
        if (k == null) {
            throw new NotInitializedCryptoStorageException();
        }
        // A new Cipher is made per call because Cipher instances are not safe to share between
        // threads.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, k, new IvParameterSpec(iv));
        return cipher;
    }
}
