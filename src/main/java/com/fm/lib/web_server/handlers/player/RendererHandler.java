/*
 * Serves the current track's cached HLS files to the player. A request is refused with a logged
 * forbidden response unless the player exists, is neither blocked nor stopped and has a current
 * track. The track identifier is taken from the URI, and for URIs ending in ".ts" so is the
 * segment file name; both are used to look up the cached file. A playlist is rewritten so its
 * entries point back at this server's renderer URL. A segment is decrypted with the session keys
 * and sent from memory.
 */
package com.fm.lib.web_server.handlers.player;

import com.fm.core.enums.CacheUtilsFileType;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.handlers.AbstractHandler;
import com.fm.lib.web_server.handlers.RequestHandler;
import com.fm.libcore4all.utils.EncryptUtils;
import com.fm.libcore4all.utils.StringUtils;
import com.fm.utils.CacheUtils;
import com.fm.utils.M3u8Parser;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.crypto.CipherInputStream;

public class RendererHandler extends AbstractHandler implements RequestHandler {
    public static final String RENDERER_URL = "/renderer/";
    public static final String TAG = RendererHandler.class.getSimpleName();
	private static final String MIME_TYPE_AUDIO_MPEGURL = "audio/mpegurl";

	@Override
	public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
		String rootAddr = "http://" + session.getHeaders().get("host");
		String uri = rootAddr + session.getUri();

		CustomPlayer player = Provider.getAppWrapper().getPlayer();
		// The four checks run in this order and each one stops the request, so a null player is
		// reported before any state query is made on it.
		if(player == null){
			return errorResponse(server,"system player is not initialized");
		}

		if(player.isBlocked()) {
			return errorResponse(server,"system player blocked");
		}

		if(player.isStopped()) {
			return errorResponse(server,"system player stopped");
		}

		if(player.getCurrentTrack() == null) {
			return errorResponse(server,"system player empty current track");
		}

		String trackIdent = getCacheUtils().getTrackIdentByUri(uri);
		if (StringUtils.isEmpty(trackIdent)) {
			return errorResponse(server,String.format("Invalid url, trackIdent is empty [%s]", uri));
		}
		CacheUtilsFileType cacheUtilsFileType = CacheUtilsFileType.M3U8_FILE ;
		String shortTsFileName = null;
		// Any URI not ending in ".ts" is treated as the playlist, so the type stays M3U8_FILE.
		if (uri.endsWith(".ts")){
			cacheUtilsFileType = CacheUtilsFileType.TS_FILE;
			try {
				String shortTsFileNameFtTrackName = M3u8Parser.parseShortFileNameByTsUrl(uri);
				shortTsFileName =  getCacheUtils().cutTrackIdentFromShortFileName( shortTsFileNameFtTrackName );
			} catch (Throwable ex) {
				// A parse failure is only logged: shortTsFileName stays null and the lookup below
				// still runs with it.
				getAppLogger().logError(TAG, "", ex);
			}
		}

		File file = getCacheUtils().getCachedFileReadOnly(getAppLogger(), Config.getFileCacheFolder(), trackIdent, cacheUtilsFileType, shortTsFileName);

		if (file == null || !file.exists()) {
			return errorResponse(server,String.format("Invalid url, file not found [%s]",uri));
		} else {
			String mimeType = "";
			if (cacheUtilsFileType == CacheUtilsFileType.M3U8_FILE){
				mimeType = MIME_TYPE_AUDIO_MPEGURL;
				//Important: we must do replace  c:/xxx  ,  /storage/emulated/0/xxx
				M3u8Parser m3u8Parser = new M3u8Parser(getAppLogger());
				// Entries are rewritten against rootAddr + RENDERER_URL, which is built from the
				// request's Host header. Follow-up segment requests therefore come back to this
				// handler through the address the player used.
				String preparedHls = m3u8Parser.parseReplacePath(getAppLogger(),file, rootAddr + RENDERER_URL, trackIdent, Provider.getAppWrapper().getPrivateSession().encKeys);
				try {
					byte[] data = preparedHls.getBytes(StandardCharsets.UTF_8.name());
					InputStream stream = new ByteArrayInputStream(data);
					return server.serveStream(session,mimeType,stream, data.length);
				} catch (Exception e) {
					String error = String.format("Reading .m3u8 file failed [%s]",file.getName());
					return errorResponse(server,error);
				}
			} else {
				mimeType = MIME_TYPE_AUDIO_MPEGURL;
				PrivateSession privateSession  = Provider.getAppWrapper().getPrivateSession();
				try{
					try (FileInputStream fs = new FileInputStream(file)) {
						// Reading through CipherInputStream transforms the cached bytes with a
						// cipher built from the session's encKeys, the same keys handed to the
						// playlist rewrite.
						try (CipherInputStream cipherInputStream = new CipherInputStream(fs, getEncryptUtils().getCipher(false, privateSession.encKeys))) {
							ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
							try {
								byte[] b = new byte[1024];
								int numberOfBytesRead;
								// The whole segment is buffered in 1024-byte reads because
								// serveStream needs the total length up front, and that length is
								// known only once the cipher stream is drained.
								while ((numberOfBytesRead = cipherInputStream.read(b)) != -1) {
									dataStream.write(b, 0, numberOfBytesRead);
								}
							} finally {
								dataStream.close();
							}
							return server.serveStream(session, mimeType, new ByteArrayInputStream(dataStream.toByteArray()), dataStream.size());
						}
					}
				} catch (Throwable e) {
					// Throwable is caught, so a null private session or a cipher failure also ends
					// as a forbidden response that names only the file.
					String error = String.format("Reading .ts file failed [%s]",file.getName());
					return errorResponse(server,error);
				}
			}

		}

	}

	protected EncryptUtils getEncryptUtils() {
		return EncryptUtils.getInstance();
	}

	/**
	 * Every refusal in this handler goes through here, so each one is logged under TAG before the
	 * forbidden response is built.
	 */
	private NanoHTTPD.Response errorResponse(FmWebServer server, String error) {
		getAppLogger().logError(TAG, error, null);
		return server.getForbiddenResponse(error);
	}

	protected CacheUtils getCacheUtils() {
		return CacheUtils.getInstance();
	}
}
