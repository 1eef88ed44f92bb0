/*
 * Lists the sub-folders of a requested folder. The "folder_path" parameter is split into its
 * parent segments (prev), its last segment (current) and the names of its child directories
 * (next), and a list of roots and the separator to use are added. A path containing "/" is treated
 * as a slash path whose roots are the volumes under /storage. Any other path first has its
 * backslashes turned into slashes, and its roots are the drives from File.listRoots with
 * File.separator as the separator.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.GetDirectoryContentResponse;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

public class GetDirectoryContentHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        //check auth params
        NanoHTTPD.Response err = RequestChecker.start()
                .checkAuth(server, session)
                .checkAuthToken(session)
                .getErrorResponse();
        if (err != null) return err;

        String cachePath = session.getParms().get("folder_path");

        GetDirectoryContentResponse getDirectoryContentResponse = new GetDirectoryContentResponse();

        if(cachePath.contains("/")){


            // prev is every segment except the last; e.g. "/storage/emulated/0" splits into ["",
            // "storage", "emulated", "0"], which gives prev ["", "storage", "emulated"] and
            // current "0".
            getDirectoryContentResponse.data.current.prev = Arrays.copyOf(cachePath.split("/"), cachePath.split("/").length - 1);

            getDirectoryContentResponse.data.current.current = cachePath.substring( cachePath.lastIndexOf("/") + 1);

            getDirectoryContentResponse.data.current.next = getFolders(new File(cachePath));

            getDirectoryContentResponse.data.disks = getRoots();//todo: get united root

            getDirectoryContentResponse.data.sep = "/";

        }else {

            // Example: "C:\Music\Rock\" becomes "C:/Music/Rock", giving prev ["C:", "Music"] and
            // current "Rock"; a bare "C:" has no slash, so prev is empty and current is "C:".
            cachePath = validateSlashes(session.getParms().get("folder_path"));


            getDirectoryContentResponse.data.current.prev = Arrays.copyOf(cachePath.split("/"), cachePath.split("/").length - 1);

            getDirectoryContentResponse.data.current.current = cachePath.substring( cachePath.lastIndexOf("/") + 1);

            getDirectoryContentResponse.data.current.next = getFolders(new File(cachePath));

            getDirectoryContentResponse.data.disks = getDisks();

            getDirectoryContentResponse.data.sep = File.separator;

        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                "application/json",
                getDirectoryContentResponse.getAsJson());
    }

    /**
     * Drive roots with backslashes stripped, so a root whose path is "C:\" is reported as "C:".
     */
    private static String[] getDisks(){
        File[] rootDrive = File.listRoots();

        String[] disks = new String[rootDrive.length];
        for(int i = 0; i < rootDrive.length; i++) {
            disks[i] = rootDrive[i].getPath().replace("\\", "");
        }

        return disks;
    }

    /**
     * Each directory directly under /storage becomes a full path such as "/storage/emulated"; when
     * /storage cannot be listed, an empty array is returned instead of null.
     */
    private static String[] getRoots(){
        //storage volumes
        String[] names = getFolders(new File("/storage"));
        if (names == null) return new String[0];
        String[] disks  = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            disks[i] = "/storage/" + names[i];
        }
        return disks;
    }

    /**
     * True when the absolute path has no "/", which holds whenever the platform writes paths with
     * backslashes.
     */
    private static boolean isRootFolder(File file){
        if(file.getAbsolutePath().contains("/")){
            return  false;
        }

        return true;
    }

    /**
     * Returns only entries that are directories; File.list yields null when the path is not a
     * directory or cannot be read, and that null is returned as is.
     */
    private static String[] getFolders(File file){
        //[folder path]=I%3A%2Ftest-playlist
        if(isRootFolder(file)){
            // Appending "/" makes a bare drive name such as "C:" refer to the drive root, not to
            // the current directory on that drive.
            file = new File(file.getPath() + "/");
        }

        String[] directories = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File current, String name) {
                return new File(current, name).isDirectory();
            }
        });

        return directories;
    }

    private static String validateSlashes(String cachePath){
        cachePath = cachePath.replace('\\', '/');

        if(cachePath.endsWith("/")){
            cachePath = cachePath.substring(0, cachePath.length() - 1);
        }

        if(cachePath.endsWith("/")) {
            cachePath = cachePath.substring(0, cachePath.length() - 1);
        }

        return cachePath;
    }
}
