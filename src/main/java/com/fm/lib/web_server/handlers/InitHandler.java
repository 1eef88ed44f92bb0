/*
 * Answers the init request with an InitResponse whose auth flag tells the client whether
 * authentication is needed; requests from the local machine are told it is not.
 */
package com.fm.lib.web_server.handlers;

import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.model.InitResponse;

import fi.iki.elonen.NanoHTTPD;

public class InitHandler implements RequestHandler 
{

	@Override
	public NanoHTTPD.Response serve(FmWebServer server, NanoHTTPD.IHTTPSession session) {
		
		InitResponse  respObj = new InitResponse();
		
		respObj.data.api.auth.authorization = !isLocalHost(session);
	
		String  jsonAsStr = respObj.getAsJson();
		
		return new NanoHTTPD.Response(NanoHTTPD.Response.Status.OK,  MIME_JSON, jsonAsStr);
	}

	private boolean isLocalHost(NanoHTTPD.IHTTPSession session){
		// NanoHTTPD stores the client IP in the "remote-addr" header; a missing header counts as
		// remote.
		String clientAddr = session.getHeaders().get("remote-addr");
		if ( null != clientAddr ) {
			if ( clientAddr.equalsIgnoreCase("127.0.0.1") || clientAddr.equalsIgnoreCase("localhost"))
				return true;
		}
		
		return false;
	}
}
