/*
 * Accepts an uploaded playlist file and hands it to a background importer. After the auth and
 * system checks, the multipart body is parsed so that the upload lands in a temporary file. That
 * file is copied into the application temp folder under the client's file name, the upload is
 * deleted, and ExportImport.PlaylistImporter is started on its own thread. The success reply is
 * sent before the import finishes; every failure, including exceptions, is answered with 410.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.core.enums.StringKeyFm;
import com.fm.lib.Locale.Localization;
import com.fm.lib.config.Config;
import com.fm.lib.core.ExportImport;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.SuccessResponse;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.FileUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Description: Импорт плейлистов - пришел файл,
 * его нужно скопировать и обработать.
 */
public class ImportPlaylistHandler extends AbstractHandler implements RequestHandler {

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
        //check auth params
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if(err!=null) return err;

        try {
            Map<String, String> bodyParams = new HashMap<>();

            // parseBody must run before the parameters are read: NanoHTTPD stores each uploaded
            // file in a temporary file and puts that file's path in bodyParams under the form
            // field name, while getParms then holds the client-side file name.
            session.parseBody(bodyParams);

            String fileName = session.getParms().get("import_playlist");
            if(StringUtils.isEmpty(fileName)){
                return ErrorResponse.createHttpResponse(410, "empty import filename info");
            }

            //путь к загруженному файлу во временной папке берем из тела запроса
            File tmpFile = new File(bodyParams.get("import_playlist"));
            // Rejects a missing or zero-length upload, e.g. an empty file chosen in the form.
            if(!tmpFile.exists() || tmpFile.length() < 1){
                return ErrorResponse.createHttpResponse(410, "invalid file data");
            }

            //only the file name part is used so the copy stays inside the temp folder
            File destFile = new File(Config.getTempFolder(), new File(fileName).getName());
            FileUtils.copyFile(getAppLogger(), tmpFile, destFile);
            // The upload is deleted only after the copy; if copyFile throws, the handler below
            // answers 410 and the temporary upload stays in place.
            tmpFile.delete();

            // The importer is given the copy in the temp folder, because the upload itself has
            // just been deleted.
            new ExportImport.PlaylistImporter(destFile).executeThread();

        }
        catch (Exception e){
            // Any exception ends here with its message in the 410 body, including the
            // NullPointerException from new File(null) when the body has no "import_playlist"
            // entry.
            return ErrorResponse.createHttpResponse(410, "error processing import file data: " + e.getMessage());
        }

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                "application/json",
                new SuccessResponse(Localization.getString(StringKeyFm.info_message_import_playlist_success)).getAsJson());
    }
}
