/*
 * Creates AES keys and runs AES/CBC with PKCS5 padding over byte arrays:
 * generateNewEncryptionKeyFtParam makes a random key and IV, and encrypt and decrypt each build a
 * new cipher from that pair through getCipher. Data written with one pair can only be read back
 * with the same pair.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.EncryptionKeyFtParam;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) ciphers for the files the player keeps encrypted on disk.
 */
public class EncryptUtils {
    private static final String ALGORITHM = "AES";
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int KEY_BITS = 128;
    private static final int IV_BYTES = 16;

    private static final EncryptUtils instance = new EncryptUtils();

    public static EncryptUtils getInstance() {
        return instance;
    }

    /**
     * A fresh random AES key and IV.
     */
    public EncryptionKeyFtParam generateNewEncryptionKeyFtParam() throws GeneralSecurityException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(ALGORITHM);
        SecureRandom random = new SecureRandom();
        // One SecureRandom feeds both the 128-bit (16-byte) key and the 16-byte IV, and 16 bytes
        // is the AES block size that CBC needs for its IV.
        keyGenerator.init(KEY_BITS, random);
        byte[] key = keyGenerator.generateKey().getEncoded();
        byte[] iv = new byte[IV_BYTES];
        random.nextBytes(iv);
        return new EncryptionKeyFtParam(key, iv);
    }

    /**
     * A cipher that encrypts (encrypt == true) or decrypts with the given key and IV.
     */
    public Cipher getCipher(boolean encrypt, EncryptionKeyFtParam keys) throws GeneralSecurityException {
        // A new Cipher is made per call, so no cipher state is shared between callers.
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(keys.getEncKey(), ALGORITHM),
                new IvParameterSpec(keys.getEncIv()));
        return cipher;
    }

    public byte[] encrypt(byte[] data, EncryptionKeyFtParam keys) throws GeneralSecurityException {
        // Padding rounds the output up to the next multiple of 16 bytes: 20 bytes become 32, and
        // 16 bytes also become 32.
        return getCipher(true, keys).doFinal(data);
    }

    public byte[] decrypt(byte[] data, EncryptionKeyFtParam keys) throws GeneralSecurityException {
        return getCipher(false, keys).doFinal(data);
    }
}
