package com.fm.libcore4all.utils;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.libcore4all.core.EncryptionKeyFtParam;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * File and stream helpers. Text is UTF-8. Files written "with cipher" are AES-encrypted with the
 * given keys (see EncryptUtils); without keys (null) they are plain text.
 */
public class FilesUtilsAll {
    private static final String TAG = FilesUtilsAll.class.getName();
    private static final int BUFFER_SIZE = 8192;

    private static final FilesUtilsAll instance = new FilesUtilsAll();

    protected FilesUtilsAll() {
    }

    public static FilesUtilsAll getInstance() {
        return instance;
    }

    // ---------------------------------------------------------------- streams

    /**
     * Reads the stream to its end. The stream is not closed.
     */
    public byte[] convertInputStreamToBytes(IAppLogger appLogger, InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    public String convertInputStreamToString(IAppLogger appLogger, InputStream in) throws IOException {
        return convertBytesToString(convertInputStreamToBytes(appLogger, in));
    }

    /**
     * Reads the body of an HTTP POST: its contentLength bytes (the Content-Length header), waiting
     * for each piece as it arrives. The connection's stream stays open after the body, so reading
     * to its end would block. A read error is thrown as UncheckedIOException.
     */
    public byte[] convertPOSTInputStreamToBytes(IAppLogger appLogger, InputStream in, long contentLength) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (out.size() < contentLength) {
                int read = in.read(buffer, 0, (int) Math.min(contentLength - out.size(), buffer.length));
                if (read == -1) {
                    break;
                }
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    public String convertPOSTInputStreamToString(IAppLogger appLogger, InputStream in, long contentLength) {
        return convertBytesToString(convertPOSTInputStreamToBytes(appLogger, in, contentLength));
    }

    public String convertBytesToString(byte[] bytes) {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Closes each non-null closeable, ignoring errors.
     */
    public void safeCloseCloseable(Closeable... closeables) {
        if (closeables == null) {
            return;
        }
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (Throwable ignored) {
                    // closing is best effort
                }
            }
        }
    }

    // ---------------------------------------------------------------- plain files

    public File createFullFileName(File folder, String fileName) {
        return new File(folder, fileName);
    }

    public String getFileAsString(IAppLogger appLogger, File file) throws IOException {
        return convertBytesToString(Files.readAllBytes(file.toPath()));
    }

    /**
     * The file's bytes, or null when it cannot be read (the error is logged).
     */
    public byte[] readFileAsBytesAsSafe(IAppLogger appLogger, File file) {
        try {
            return Files.readAllBytes(file.toPath());
        } catch (Throwable ex) {
            appLogger.logError(TAG, "readFileAsBytesAsSafe: " + file, ex);
            return null;
        }
    }

    public void writeTxtFile(String fileName, StringBuilder text, boolean append) throws IOException {
        File file = new File(fileName);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), StandardCharsets.UTF_8)) {
            writer.write(text.toString());
        }
    }

    /**
     * Replaces the file's content with the text; returns false when that failed (the error is
     * logged).
     */
    public boolean writeTxtFileAsSafe(IAppLogger appLogger, String fileName, StringBuilder text) {
        try {
            writeTxtFile(fileName, text, false);
            return true;
        } catch (Throwable ex) {
            appLogger.logError(TAG, "writeTxtFileAsSafe: " + fileName, ex);
            return false;
        }
    }

    public void copyFile(IAppLogger appLogger, File src, File dst) throws IOException {
        if (dst.getParentFile() != null) {
            dst.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /**
     * Copies everything inside src into dst (created if missing), merging with what is there.
     */
    public void copyDirectory(IAppLogger appLogger, File src, File dst) throws IOException {
        if (!src.isDirectory()) {
            throw new IOException("not a folder: " + src);
        }
        dst.mkdirs();
        File[] children = src.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            File target = new File(dst, child.getName());
            if (child.isDirectory()) {
                copyDirectory(appLogger, child, target);
            } else {
                copyFile(appLogger, child, target);
            }
        }
    }

    /**
     * Returns false when the copy failed (the error is logged).
     */
    public boolean copyDirectoryAsSafe(IAppLogger appLogger, File src, File dst) {
        try {
            copyDirectory(appLogger, src, dst);
            return true;
        } catch (Throwable ex) {
            appLogger.logError(TAG, "copyDirectoryAsSafe: " + src + " -> " + dst, ex);
            return false;
        }
    }

    // ---------------------------------------------------------------- deleting

    /**
     * Deletes the file or folder with everything inside it; true when nothing is left.
     */
    public boolean deleteRecursive(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * Deletes each folder with its content; throws when one is still there afterwards.
     */
    public void deleteDirsWithContent(IAppLogger appLogger, String[] paths) throws IOException {
        for (String path : paths) {
            if (!deleteRecursive(new File(path))) {
                throw new IOException("could not delete " + path);
            }
        }
    }

    public void deleteDirsWithContentAsSafe(IAppLogger appLogger, String[] paths) {
        for (String path : paths) {
            try {
                if (!deleteRecursive(new File(path))) {
                    appLogger.logError(TAG, "deleteDirsWithContentAsSafe: could not delete " + path, null);
                }
            } catch (Throwable ex) {
                appLogger.logError(TAG, "deleteDirsWithContentAsSafe: " + path, ex);
            }
        }
    }

    /**
     * Empties each folder, keeping the folder itself.
     */
    public void deleteContentInDirsAsSafe(IAppLogger appLogger, String[] paths) {
        for (String path : paths) {
            try {
                File[] children = new File(path).listFiles();
                if (children != null) {
                    for (File child : children) {
                        deleteRecursive(child);
                    }
                }
            } catch (Throwable ex) {
                appLogger.logError(TAG, "deleteContentInDirsAsSafe: " + path, ex);
            }
        }
    }

    /**
     * Deletes each file once, without waiting or retrying; failures are logged.
     */
    public void deleteFilesAsSafeWOWaiting(IAppLogger appLogger, String[] paths) {
        for (String path : paths) {
            try {
                File file = new File(path);
                if (file.exists() && !file.delete()) {
                    appLogger.logError(TAG, "deleteFilesAsSafeWOWaiting: could not delete " + path, null);
                }
            } catch (Throwable ex) {
                appLogger.logError(TAG, "deleteFilesAsSafeWOWaiting: " + path, ex);
            }
        }
    }

    // ---------------------------------------------------------------- zip

    /**
     * Writes folder/zipName holding the given files, each under its own name, and returns it.
     */
    public File createZipFile(File folder, String zipName, List<String> files) throws IOException {
        File zipFile = new File(folder, zipName);
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (String path : files) {
                File file = new File(path);
                ZipUtil.addToZip(zos, file, file.getName());
            }
        }
        return zipFile;
    }

    /**
     * Extracts the archive into destFolder; an entry that would land outside it fails the call.
     */
    public static void unzipFile(File zipFile, File destFolder) throws IOException {
        destFolder.mkdirs();
        String destPath = destFolder.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry entry;
            byte[] buffer = new byte[BUFFER_SIZE];
            while ((entry = zis.getNextEntry()) != null) {
                File target = new File(destFolder, entry.getName());
                if (!target.getCanonicalPath().startsWith(destPath)) {
                    throw new IOException("zip entry outside the target folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    target.getParentFile().mkdirs();
                    try (OutputStream out = new FileOutputStream(target)) {
                        int read;
                        while ((read = zis.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    }
                }
                zis.closeEntry();
            }
        }
    }

    // ---------------------------------------------------------------- encrypted JSON files

    /**
     * Reads folder/fileName (written by convertToJsonAndSave) and returns its JSON text.
     */
    public String getJsonObject(File folder, String fileName, IAppLogger appLogger, EncryptionKeyFtParam keys) throws Exception {
        return readFileCipher(createFullFileName(folder, fileName), keys, appLogger);
    }

    /**
     * Writes data as JSON to folder/fileName, encrypted with keys.
     */
    public void convertToJsonAndSave(File folder, String fileName, Object data, ObjectMapper mapper, EncryptionKeyFtParam keys) throws Exception {
        writerFileCipher(createFullFileName(folder, fileName), mapper.writeValueAsString(data), keys);
    }

    public String readFileCipher(File file, EncryptionKeyFtParam keys, IAppLogger appLogger) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        if (keys != null) {
            bytes = EncryptUtils.getInstance().decrypt(bytes, keys);
        }
        return convertBytesToString(bytes);
    }

    public void writerFileCipher(File file, String text, EncryptionKeyFtParam keys) throws Exception {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        if (keys != null) {
            bytes = EncryptUtils.getInstance().encrypt(bytes, keys);
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        Files.write(file.toPath(), bytes);
    }
}
