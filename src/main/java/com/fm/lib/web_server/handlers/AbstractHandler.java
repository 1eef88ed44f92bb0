/*
 * Base class for NanoHTTPD request handlers that gives subclasses shared access to app-wide
 * helpers (logger, conversion and file utilities, runtime cache, Jackson mapper, database read and
 * write APIs) and reads a request body as a trimmed string. parsePostBodyAsSafe wraps
 * parsePostBody so that any failure is logged and yields an empty string instead of being thrown.
 */
package com.fm.lib.web_server.handlers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fm.core.BuildConfigHelper;
import com.fm.jdbc.DbApi;
import com.fm.jdbc.DbApiRead;
import com.fm.jdbc.DbApiWrite;
import com.fm.lib.app.Provider;
import com.fm.lib.cache.RuntimeCache;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.ConvertUtils;
import com.fm.libcore4all.utils.FilesUtilsAll;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public abstract class AbstractHandler 
{
	private static final String TAG = AbstractHandler.class.getName();

	protected static final int SHORT_DELAY = 100;
	/**
	 * 1024 * 1024 bytes.
	 */
	protected static final int MB = 1048576; 

	protected static final int MIN = 60;
	
	protected void sleep(int delay) {
		// Interruption and any other exception are swallowed, so the pause can end early without
		// the caller knowing.
		try { Thread.sleep(delay);} catch(Exception e) {}
	}
	
	public static IAppLogger getAppLogger(){
		return Provider.getAppWrapper().getAppLogger();
	}

	public static ConvertUtils getConvertUtils() {
		return ConvertUtils.getInstance();
	}
	
	public static BuildConfigHelper getBuildConfigHelper() {
		return BuildConfigHelper.getInstance();
	}
	public static FilesUtilsAll getFilesUtilsAll() {
		return FilesUtilsAll.getInstance();
	}

	public static String parsePostBodyAsSafe(NanoHTTPD.IHTTPSession session) {

		String postBody = "";

		try {
			postBody = parsePostBody(session);
		} 
		catch(Throwable ex) {
			getAppLogger().logError(TAG, "", ex);
		}
		finally 
		{
			// Runs even after a failure, so a null body becomes an empty string and surrounding
			// whitespace is removed.
			postBody = getConvertUtils().convertNullToEmptyString(postBody).trim();
		}

		return postBody;
	}
	
	
	public static String parsePostBody(NanoHTTPD.IHTTPSession session) throws  Throwable {

		String postBody = "";

		Map<String, String> files = new HashMap<String, String>();

		try {
			// parseBody fills the map with body parts; errors are only printed, so the method
			// continues with whatever the map already holds.
			session.parseBody(files);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		// Raw request body, when parseBody stored one under this key.
		postBody = files.get("postData");

		// Fall back to the first non-empty body part: a PUT body or an uploaded file, which
		// parseBody saves to a temporary file and maps to that file's path
		if (StringUtils.isEmpty(postBody)) {

			for (Map.Entry<String, String> entry : files.entrySet()) {
				if (entry.getValue() != null && !entry.getValue().isEmpty()) {
					// The value is treated as a file path; only the first non-empty entry in
					// HashMap iteration order is read, and that order is unspecified when there
					// are several parts.
					postBody = getFilesUtilsAll().getFileAsString(getAppLogger(), new File(entry.getValue()));
					break;
				}
			}
		}

		postBody = ConvertUtils.getInstance().convertNullToEmptyString(postBody).trim();
		System.out.println("postBody = " + postBody);

		return postBody;
	}


	public static RuntimeCache getRuntimeCache() {
		return RuntimeCache.getInstance();
	}


	public static ObjectMapper getObjectMapper() {
		return Provider.getAppWrapper().getJacksonMapper();
	}

	
	protected DbApi getDbApi(){
		return Provider.getAppWrapper().getDbApi();
	}
	
	protected DbApiWrite getDbApiWrite(){
		return getDbApi().getDbApiWrite();
	}
	
	protected DbApiRead getDbApiRead(){
		return getDbApi().getDbApiRead();
	}
	
	
}
