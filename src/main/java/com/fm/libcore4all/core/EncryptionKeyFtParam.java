/*
 * Bean holding the key and IV as two byte arrays, with a no-argument constructor and setters for
 * filling it from JSON.
 */
package com.fm.libcore4all.core;

/**
 * The AES key and IV the cache files are encrypted with. Stored with the private session as JSON.
 */
public class EncryptionKeyFtParam {
    private byte[] encKey;
    private byte[] encIv;

    public EncryptionKeyFtParam() {
    }

    public EncryptionKeyFtParam(byte[] encKey, byte[] encIv) {
        // The arrays are kept as passed, not copied, so later changes by the caller show here.
        this.encKey = encKey;
        this.encIv = encIv;
    }

    public byte[] getEncKey() {
        return encKey;
    }

    public void setEncKey(byte[] encKey) {
        this.encKey = encKey;
    }

    public byte[] getEncIv() {
        return encIv;
    }

    public void setEncIv(byte[] encIv) {
        this.encIv = encIv;
    }
}
