/*
 * Packs files and folders into one zip archive on disk: createZip opens the output stream and
 * hands each source to addToZip, which recurses through folders. Every entry is named by the
 * folder names down to it, joined by "/", under the source's own name.
 */
package com.fm.libcore4all.utils;

import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    private ZipUtil() {
    }

    /**
     * Writes a zip archive holding the given files and folders (folders with everything inside
     * them, each under its own name at the archive's root).
     */
    public static void createZip(IAppLogger appLogger, String archiveName, List<File> sources) throws IOException {
        File archive = new File(archiveName);
        // A bare file name has no parent, so folders are made only when the archive path names
        // some.
        if (archive.getParentFile() != null) {
            archive.getParentFile().mkdirs();
        }
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(archive))) {
            for (File source : sources) {
                addToZip(zos, source, source.getName());
            }
        }
    }

    static void addToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
        if (file.isDirectory()) {
            // The trailing slash marks a folder entry, so empty folders also appear in the
            // archive.
            zos.putNextEntry(new ZipEntry(entryName + "/"));
            zos.closeEntry();
            File[] children = file.listFiles();
            // listFiles gives null for a folder that can't be read; that folder then stays an
            // empty entry.
            if (children != null) {
                for (File child : children) {
                    addToZip(zos, child, entryName + "/" + child.getName());
                }
            }
        } else {
            zos.putNextEntry(new ZipEntry(entryName));
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    zos.write(buffer, 0, read);
                }
            }
            zos.closeEntry();
        }
    }
}
