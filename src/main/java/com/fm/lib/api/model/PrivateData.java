/*
 * Plain holder for a PIN hash and encryption key and IV byte arrays.
 */
package com.fm.lib.api.model;

public class PrivateData {

    public String md5Pin;
    public byte[] encryptionKey;
    public byte[] encryptionIv;

    public void save() {
    }

    public void load() {
    }

}
