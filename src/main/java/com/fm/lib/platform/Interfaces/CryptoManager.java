/*
 * Platform contract for encrypting and decrypting strings and for wrapping streams so data is
 * encrypted on write and decrypted on read. init reports setup failure as a
 * CryptoStorageException, and isReady lets callers check state before use. The nested exceptions
 * share one base, so catching CryptoStorageException covers all three.
 */
package com.fm.lib.platform.Interfaces;

import java.io.InputStream;
import java.io.OutputStream;

public interface CryptoManager
{
    void init() throws CryptoStorageException;

    String encrypt(String text) throws Throwable;
    String decrypt(String text) throws Exception;

    InputStream getDecryptInputStream(InputStream input) throws Exception;
    OutputStream getEncryptOutputStream(OutputStream output) throws Exception;

    boolean isReady();


    public class CryptoStorageException extends Exception
    {
        public CryptoStorageException(String msg)
        {
            super(msg);
        }
    }
    public class NotInitializedCryptoStorageException extends CryptoStorageException
    {
        /**
         * The no-argument form supplies a fixed message, so callers can throw it without composing
         * one.
         */
        public NotInitializedCryptoStorageException()
        {
            super("CryptoStorage is not initialized");
        }
        public NotInitializedCryptoStorageException(String msg)
        {
            super(msg);
        }
    }
    public class InvalidKeyByAliasException extends CryptoStorageException
    {
        public InvalidKeyByAliasException(String msg)
        {
            super(msg);
        }
    }
}
