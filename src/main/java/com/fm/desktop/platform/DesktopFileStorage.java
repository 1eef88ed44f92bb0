/*
 * Gives the library its folders on a desktop and copies bundled files out of assets folders on
 * disk or the classpath. Every folder the library asks for is the one application folder, which
 * getApplicationFolder creates on demand. copyFilesFromAssets and isPresentFileInAssetsAsSafe both
 * look first through findAssetFile, which walks assetRoots in order, then fall back to the class
 * loader resource under assets/. copyPath copies either a single file or a whole tree. Failures
 * are logged through the caller's IAppLogger rather than thrown.
 */
package com.fm.desktop.platform;

import com.fm.core.FileList;
import com.fm.core.interfaces.IFileStorage;
import com.fm.libcore4all.core.interfaces.IAppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * Desktop file storage. The application folder is the one given at start; the cache lives under
 * it (Config adds "cache", "cache/temp"). Bundled files ("assets") are looked up, in this order, in
 * the folder named by the system property {@value #ASSETS_PROPERTY}, in a folder "assets" beside
 * the jar (or classes folder) the program runs from, and as classpath resources under "assets/".
 */
public class DesktopFileStorage implements IFileStorage {

    private static final String TAG = DesktopFileStorage.class.getSimpleName();

    public static final String ASSETS_PROPERTY = "fm.assets";
    public static final String ASSETS_FOLDER = "assets";

    private final File appFolder;

    public DesktopFileStorage(File appFolder) {
        // Stored absolute so every path handed out and every path logged is absolute.
        this.appFolder = appFolder.getAbsoluteFile();
    }

    @Override
    public File getApplicationFolder() {
        // mkdirs runs on every call, so the folder exists again even if it was deleted while
        // running; its result is ignored, so the path is returned even when creation fails.
        appFolder.mkdirs();
        return appFolder;
    }

    @Override
    public File selectCacheDirectory() {
        // The cache root is the application folder as well.
        return getApplicationFolder();
    }

    @Override
    public FileList getInternalDirs() {
        FileList result = new FileList();
        result.add(getApplicationFolder());
        return result;
    }

    @Override
    public FileList getExternalDirs() {
        // no removable cards on a desktop
        return new FileList();
    }

    @Override
    public void copyFilesFromAssets(IAppLogger appLogger, String assetName, File targetFolder) {
        try {
            // Only the last name element is kept for the target, so asset sub/x.db lands as
            // targetFolder/x.db, and a folder asset keeps its own name as the top of the copied
            // tree.
            String shortName = new File(assetName).getName();
            targetFolder.mkdirs();
            Path target = new File(targetFolder, shortName).toPath();

            // Folders on disk win over the classpath, so a file in the property folder is used in
            // place of one packed in the jar.
            File source = findAssetFile(assetName);
            if (source != null) {
                copyPath(source.toPath(), target);
                return;
            }
            URL resource = getClass().getClassLoader().getResource(ASSETS_FOLDER + "/" + assetName);
            if (resource != null) {
                // A resource from a classes folder is a plain file and may be a directory, so it
                // goes through copyPath; a resource inside a jar is read as one stream and copied
                // as one file.
                if ("file".equals(resource.getProtocol())) {
                    copyPath(new File(resource.toURI()).toPath(), target);
                } else {
                    try (InputStream in = resource.openStream()) {
                        Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                return;
            }
            appLogger.logError(TAG, String.format("copyFilesFromAssets: no bundled file [%s] (looked in %s)",
                    assetName, describeAssetPlaces()), null);
        } catch (Throwable ex) {
            appLogger.logError(TAG, String.format("copyFilesFromAssets: cannot copy [%s] to [%s]",
                    assetName, targetFolder), ex);
        }
    }

    @Override
    public boolean isPresentFileInAssetsAsSafe(IAppLogger appLogger, String assetName) {
        try {
            // Uses the same lookup order as copyFilesFromAssets, so true here means a later copy
            // finds the same source.
            return findAssetFile(assetName) != null
                    || getClass().getClassLoader().getResource(ASSETS_FOLDER + "/" + assetName) != null;
        } catch (Throwable ex) {
            appLogger.logError(TAG, "isPresentFileInAssetsAsSafe: " + assetName, ex);
            return false;
        }
    }

    /**
     * @return the bundled file or folder of that name in an assets folder on disk, or null
     */
    File findAssetFile(String assetName) {
        // Returns the first root, in assetRoots order, that has an existing entry of that name,
        // whether file or directory.
        for (File root : assetRoots()) {
            File candidate = new File(root, assetName);
            if (candidate.exists()) {
                return candidate;
            }
        }
        return null;
    }

    private File[] assetRoots() {
        String property = System.getProperty(ASSETS_PROPERTY);
        // An unset or empty property gives no root.
        File byProperty = property == null || property.isEmpty() ? null : new File(property);
        File besideCode = null;
        try {
            // The code source location is the jar file or the classes folder, and the assets
            // folder is looked for in its parent. Any failure to resolve it only drops this root.
            File code = new File(DesktopFileStorage.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            File parent = code.getParentFile();
            if (parent != null) {
                besideCode = new File(parent, ASSETS_FOLDER);
            }
        } catch (URISyntaxException | SecurityException | NullPointerException ex) {
            besideCode = null;
        }
        // The array is sized exactly, so it holds zero, one or two roots with the property folder
        // first. With none, findAssetFile returns null and the lookup falls through to the
        // classpath.
        int count = (byProperty != null ? 1 : 0) + (besideCode != null ? 1 : 0);
        File[] roots = new File[count];
        int i = 0;
        if (byProperty != null) {
            roots[i++] = byProperty;
        }
        if (besideCode != null) {
            roots[i] = besideCode;
        }
        return roots;
    }

    private String describeAssetPlaces() {
        StringBuilder sb = new StringBuilder();
        for (File root : assetRoots()) {
            sb.append(root.getAbsolutePath()).append(", ");
        }
        // For example, with only the beside-code root the text reads like "/opt/app/assets,
        // classpath:assets/".
        return sb.append("classpath:").append(ASSETS_FOLDER).append('/').toString();
    }

    private static void copyPath(Path source, Path target) throws IOException {
        if (!Files.isDirectory(source)) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        // A folder is copied as a tree: each directory is created under target at its path
        // relative to source, then each file is copied over whatever is already there.
        Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                // Relativizing to a String before resolving lets source and target sit on
                // different file systems, because a Path from one provider cannot be resolved
                // against another. The root relativizes to an empty path, so target itself is
                // created.
                Files.createDirectories(target.resolve(source.relativize(dir).toString()));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
                return FileVisitResult.CONTINUE;
            }
        });
    }
}
