/*
 * Stored-session layout with separate key and IV arrays, parsed by PrivateSession when reading its
 * file and converted into an EncryptionKeyFtParam.
 */
package com.fm.lib.api.model;

public class PrivateSessionOld1 {
    private static final String TAG = PrivateSessionOld1.class.getSimpleName();

    public String key;
    public String deviceId;
    public String md5Pin;
    public byte[] encryptionKey = null;
    public byte[] encryptionIv = null;

}
