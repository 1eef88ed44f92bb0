/*
 * Hex-encodes the MD5 digest of a byte array, two lower-case digits per byte.
 */
package com.fm.lib.communication.socketIPC.utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 checksum of a byte block, as lower-case hex (the form the backend sends).
 */
public class MD5Hash {

    public static String getHashStr(byte[] data) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(data);
        StringBuilder sb = new StringBuilder(digest.length * 2);
        for (byte b : digest) {
            // Masking with 0xff makes a negative byte such as -1 print as ff; the 16 digest bytes
            // give 32 characters.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
