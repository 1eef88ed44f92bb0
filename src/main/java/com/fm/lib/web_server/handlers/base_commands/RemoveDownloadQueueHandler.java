/*
 * Removes entries from the download queue for a playlist, for one track or for the whole queue.
 * The auth and system checks come first; then playlist_id, track_id and clear_all=true are tried
 * in that order, and the first one present decides the action. User and search playlists are
 * deleted outright and the user download queue is rebuilt through DownloadQueueTask, while other
 * playlists only have their tracks taken out of the DownloadQueue. The counts and byte sizes of
 * removed entries feed a localized message and the JSON reply.
 */
package com.fm.lib.web_server.handlers.base_commands;

import com.fm.cache.start.CacheManager;
import com.fm.core.AnyPlaylist;
import com.fm.core.PlaylistBaseTrack;
import com.fm.core.enums.AbstractPlaylistTypeStrEnum;
import com.fm.core.enums.StringKeyFm;
import com.fm.jdbc.DbApi;
import com.fm.lib.Locale.Localization;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.lib.service.downloadQueue.DownloadQueue;
import com.fm.lib.service.tasks.DownloadQueueTask;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestChecker;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.libcore4all.utils.ObjectUtils;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.util.List;

/**
 * Работаем с очередью скачивания
 */
public class RemoveDownloadQueueHandler extends AbstractHandler implements RequestHandler {

    /**
     * Routes database access through the application wrapper's DbApi; both playlist branches read
     * and write through this accessor.
     */
    @Override
    protected DbApi getDbApi() {
        return Provider.getAppWrapper().getDbApi();
    }

    @Override
    public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {

        //check auth params
        NanoHTTPD.Response err = RequestChecker.start().checkAuth(server, session)
                .checkSystem()
                .getErrorResponse();
        if(err!=null) return err;

        long totalSize = 0;
        int totalCount = 0;

        String playlistId = session.getParms().get("playlist_id");
        String trackId = session.getParms().get("track_id");
        String clearAll = session.getParms().get("clear_all");
        DownloadQueue downloadQueue = Provider.getAppWrapper().getDownloadQueue();

        //если есть playlist - обрабатываем его
        if(!StringUtils.isEmpty(playlistId)){
            AnyPlaylist playlist = RuntimeCache.getInstance().getPlaylistCloneById(playlistId);
            if(playlist == null){
                return ErrorResponse.createHttpResponse(404,
                        String.format("playlist not found by id [%s]", playlistId));
            }

            //case: if it user playlist
            if(ObjectUtils.nullSafeEquals(playlist.type, AbstractPlaylistTypeStrEnum.USER_TYPE.getId()) ||
                    ObjectUtils.nullSafeEquals(playlist.type, AbstractPlaylistTypeStrEnum.SEARCH_PLAYLIST_ID.getId())){
                //очищаем пользовательскую очередь, удаляем плейлист и перестраиваем очередь
                getDownloadQueueTask().clearUserQueueToDownloadModel();

                // In this branch totalCount and totalSize stay 0, so the reply always uses the
                // plural message with a count of 0.
                getDbApi().getDbApiWrite().deletePlaylistAsSafe(playlistId);

                // The runtime playlist cache is reloaded between the delete and the rebuild
                // request, so the rebuild is queued only after the cached playlists have been
                // refreshed.
                RuntimeCache.getInstance().reLoadAllPlaylistsToCache();
                getDownloadQueueTask().addEventToReBuild();

                //поток очистки кеша, запускаем в любом случае
                CacheManager.getInstance().clearCacheTaskWakeUp();
            }else {
                //удаляет треки только из НЕ юзерских очередей (не тронет ни "понравившиеся", ни пользовательские плейлисты)
                getDbApi().getDbApiRead().loadPlaylistTracksAsSafe(playlist);

                // These are the tracks loaded just above into the clone returned by
                // getPlaylistCloneById.
                List<PlaylistBaseTrack> tracks = playlist.getTracks().getTrackList();
                for (int i = 0; i < tracks.size(); i++) {
                    // Only tracks that are actually removed are counted, so tracks not in the
                    // queue add nothing to the count or the size.
                    if (downloadQueue.remove(tracks.get(i).getTrackIdent())) {
                        totalCount++;
                        totalSize += tracks.get(i).getDataSize();
                    }
                }
            }
        }
        else if(!StringUtils.isEmpty(trackId)){
            //если есть track_id - удаляем один трек
            PlaylistBaseTrack track =
                    Provider.getAppWrapper().getDbApi().getDbApiRead().getTrackByIdent(trackId);

            if(track == null){
                return ErrorResponse.createHttpResponse(404,
                        String.format("track not found by id [%s]", trackId));
            }

            // A track that is not in the queue still gets an OK reply, with a count of 0.
            if (downloadQueue.remove(track.getTrackIdent())) {
                totalCount++;
                totalSize += track.getDataSize();
            }
        }
        else if(!StringUtils.isEmpty(clearAll) && clearAll.equalsIgnoreCase("true")){
            //удалить всю очередь
            totalCount = downloadQueue.getSize();
            // The count and byte total are read before clear, because afterwards the queue would
            // report zero.
            totalSize = downloadQueue.getDataSizeInBytes();

            downloadQueue.clear();
        }
        else{
            return ErrorResponse.createHttpResponse(410, "empty request parameters");
        }

        // Exactly one removed entry uses a fixed message without a size; any other count,
        // including 0, is formatted with megabytes, e.g. 3 tracks of 10,485,760 bytes in total
        // give "3" and "10".
        String info = totalCount == 1 ? Localization.getString(StringKeyFm.info_message_remove_download_queue_one) :
                String.format(Localization.getString(StringKeyFm.info_message_remove_download_queue),
                            totalCount,
                            (totalSize/1048576L));

        return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,
                    "application/json",
                    new com.fm.lib.web_server.model.SuccessResponse(info, totalCount, totalSize).getAsJson());
    }

    /**
     * Returns the DownloadQueueTask singleton; because this method is protected and not static, a
     * subclass can supply another task.
     */
    protected DownloadQueueTask getDownloadQueueTask(){
        return DownloadQueueTask.getInstance();
    }
}
