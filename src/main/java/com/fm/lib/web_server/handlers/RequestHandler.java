/*
 * Contract for request handlers: serve turns a session on the given server into a NanoHTTPD
 * response, and MIME_JSON is their shared content type.
 */
package com.fm.lib.web_server.handlers;

import com.fm.lib.web_server.FmWebServer;

import fi.iki.elonen.NanoHTTPD;

public interface RequestHandler {

	public final static String MIME_JSON = "application/json";

	public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) throws Throwable;
	


}
