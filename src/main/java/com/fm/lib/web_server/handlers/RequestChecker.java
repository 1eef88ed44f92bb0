/*
 * Validates incoming requests with chained checks that record at most one error response. A
 * handler calls start(), chains checks such as checkAuth and checkSystem, then calls
 * getErrorResponse(), which is null only if every check passed. Every check except
 * checkAuthForTestsMethods does nothing once err is set, so the first failure in the chain is the
 * one reported. Authentication takes one of two routes by URI: paths under /api/external must
 * carry a secret header that matches the configured key, and other paths need a token cookie
 * naming a live user session. Requests from the local machine skip the token checks.
 */
package com.fm.lib.web_server.handlers;

import com.fm.core.ConfigSetting;
import com.fm.core.enums.ApplicationAlertsEnum;
import com.fm.jdbc.DbApiRead;
import com.fm.lib.app.Provider;
import com.fm.lib.player.CustomPlayer;
import com.fm.lib.web_server.FmWebServer;
import com.fm.lib.web_server.model.ErrorResponse;
import com.fm.lib.web_server.model.UserSession;
import com.fm.libcore4all.utils.StringUtils;

import fi.iki.elonen.NanoHTTPD;

public class RequestChecker {

	public final static String X_SECRET_KEY_HEADER = "x-secret-key";

	private static final String X_SECRET_KEY_HEADER_NAME_IN_SERVER = "external_secret_key";

	private static final String TEST_PIN =  "0000";

	private static final String TEST_PIN_FIELD =  "test_pin";	
	
	/**
	 * Null until a check fails; once set, the guarded checks leave it alone.
	 */
	private NanoHTTPD.Response err = null;

	public NanoHTTPD.Response getErrorResponse() {
		return err;
	}

	/**
	 * A fresh instance is needed per request, because err carries state between chained calls.
	 */
	public static RequestChecker start() {
		return new RequestChecker();
	}

	/**
	 * Only tests that the player exists; checkPlayerReady also checks its state.
	 */
	public RequestChecker checkSystem() {
		if (err == null) {
			CustomPlayer player = Provider.getAppWrapper().getPlayer();
			if (player == null) {
				err = ErrorResponse.createHttpResponse(511, "app." + "player is null");
			}
		}

		return this;
	}

	/**
	 * Conditions are tested in order and only the first failure is reported: a missing player
	 * gives 511, then a license alert gives 411, not ready 511, blocked 406 and stopped 420.
	 */
	public RequestChecker checkPlayerReady() {
		if (err == null) {
			CustomPlayer player = Provider.getAppWrapper().getPlayer();

			if (player == null) {
				err = ErrorResponse.createHttpResponse(511, "app." + "player is null");
			} else if (
					Provider.getAppWrapper().getAlerts().exists( ApplicationAlertsEnum.LICENSE_ALERT)
					) {
				err = ErrorResponse.createHttpResponse(411, "invalid license key");
			} else if (!player.isReady()) {
				err = ErrorResponse.createHttpResponse(511, "app." + "player not ready");
			} else if (player.isBlocked()) {
				err = ErrorResponse.createHttpResponse(406, "app." + "player is blocked");
			} else if (player.isStopped()) {
				err = ErrorResponse.createHttpResponse(420, "app." + "player is stopped");
			}

		}

		return this;

	}
	
	/**
	 * Compares the test_pin request parameter with TEST_PIN; unlike the other checks it does not
	 * look at err first, so it can replace an earlier error.
	 */
	public RequestChecker checkAuthForTestsMethods(FmWebServer server, NanoHTTPD.IHTTPSession session) {
		
		 boolean externalApi =session.getUri().toLowerCase().startsWith("/api/external" ); 

		String testPin = session.getParms().get(TEST_PIN_FIELD);
		
		if ( !TEST_PIN.equals(testPin) ) {
			String message = "The field test_pin is incorrect.";
			err = ErrorResponse.createHttpResponse(403, message);
		}
		
		return this;

	}

	 
	/**
	 * The prefix test lowercases the URI, so "/API/External/..." also takes the secret-key route.
	 */
	public RequestChecker checkAuth(FmWebServer server, NanoHTTPD.IHTTPSession session) {
		 boolean externalApi =session.getUri().toLowerCase().startsWith("/api/external" ); 

		 if ( externalApi ) {
			return doCheckAuthExternal(server, session);
		}

		return doCheckAuth(server, session);
	}
	


	private RequestChecker doCheckAuthExternal(FmWebServer server, NanoHTTPD.IHTTPSession session) 
	{
		if (err == null) {

			// The expected key is the external secret key from the stored configuration.
			ConfigSetting configSetting = getDbApiRead().getConfigSettingAsSafe();
			
			String  xSecretKeyHeaderEtalon = configSetting .getExternalSecretKey();

			// When no key is configured, every external request is rejected with 403 whatever
			// header it carries.
			if ( StringUtils.isEmpty(xSecretKeyHeaderEtalon)  ) {
				String message = String.format("The parameter %s is not setted at your privacy cabinet at settings tab. Need to set parameter %s to no empty value. ", 
						X_SECRET_KEY_HEADER_NAME_IN_SERVER, 
						X_SECRET_KEY_HEADER_NAME_IN_SERVER
						);

				err = ErrorResponse.createHttpResponse(403, message);

				return this;
			}

			// NanoHTTPD stores header names in lower case, which is why the lookup name is
			// lowercased.
			String xSecretKeyHeader = session.getHeaders().get(RequestChecker.X_SECRET_KEY_HEADER.toLowerCase());

			if (StringUtils.isEmpty(xSecretKeyHeader)) {
				String message = String.format("Empty header parameter: %s", RequestChecker.X_SECRET_KEY_HEADER);
				err = ErrorResponse.createHttpResponse(403, message);
				return this;
			}

			// The comparison ignores case.
			if (!xSecretKeyHeaderEtalon.equalsIgnoreCase(xSecretKeyHeader)) {
				String message = String.format("Incorrect header value %s ! Received value = %s", RequestChecker.X_SECRET_KEY_HEADER,
						xSecretKeyHeader);
				err = ErrorResponse.createHttpResponse(403, message);
			}

		}

		return this;

	}
	
	protected DbApiRead getDbApiRead() {
		return  Provider.getAppWrapper().getDbApi().getDbApiRead();
	}
	
	private RequestChecker doCheckAuth(FmWebServer server, NanoHTTPD.IHTTPSession session) {

		if (err == null) {

			// Local requests pass without any token or session checks.
			boolean localHostSeccion = isLocalHost(session);
			if (!localHostSeccion) 
			{
				String token = session.getCookies().read("token");

				if (StringUtils.isEmpty(token)) {
					err = ErrorResponse.createHttpResponse(403, "empty header param: token");
					return this;
				}

				// The cookie value is the key for the server's user session.
				UserSession userSession = server.getUserSession(token);

				if (userSession == null) {
					// Only the cookie is dropped here, since there is no session to kill.
					session.getCookies().delete("token");
					err = ErrorResponse.createHttpResponse(403, "Access denied, user session not found");
					return this;
				}

				String apiMethod = session.getUri();

				// A rate check keyed by the request URI; on failure the cookie is deleted and the
				// session is killed, so the client must log in again.
				if (!userSession.checkRequestCount(apiMethod)) {

					session.getCookies().delete("token");
					server.killUserSession(userSession.token);
					err = ErrorResponse.createHttpResponse(403,
							String.format("Access denied, method [%s] exceeded limit of requests per second",
									apiMethod));
					return this;

				}

				if (!userSession.authorized) {
					session.getCookies().delete("token");
					server.killUserSession(userSession.token);

					err = ErrorResponse.createHttpResponse(403, "Access denied, user session not authorized");
					return this;
				}

				// 1 means expired (401) and 2 means ended by timeout (403); both also drop the
				// cookie and kill the session. Any other value lets the request through.
				switch (userSession.checkExpired()) {
				case 1:
					session.getCookies().delete("token");
					server.killUserSession(userSession.token);
					err = ErrorResponse.createHttpResponse(401, "Access denied, user session is expired");
					return this;
				case 2:
					session.getCookies().delete("token");
					server.killUserSession(userSession.token);
					err = ErrorResponse.createHttpResponse(403, "Access denied, user session is killed by timeout");
					return this;
				}

			}
		}
		
		return this;
	}



	/**
	 * Checks a login_token header and an auth header: auth must equal md5(login_token + md5Pin)
	 * using the caller's md5Pin. A wrong value gives 407, and a missing header gives 403.
	 */
	public RequestChecker checkResetPinToken( NanoHTTPD.IHTTPSession session, String md5Pin) {
		
		if (err == null) {
			
			String login_token = session.getHeaders().get("login_token");
			
			if (StringUtils.isEmpty(login_token)) {
				err = ErrorResponse.createHttpResponse(403, "empty header param: login_token");
				return this;
			}
			
			String auth = session.getHeaders().get("auth");

			if (StringUtils.isEmpty(auth)) {
				err = ErrorResponse.createHttpResponse(403, "empty header param: auth");
				return this;
			}
			

			
			if (!auth.equals(StringUtils.md5(login_token + md5Pin) )) {
				err = ErrorResponse.createHttpResponse(407, "wrong pin");
			}
		}

		return this;
	}
	
	

	/**
	 * Routes by the same /api/external prefix as checkAuth, though both branches apply the same
	 * login-token test using the PIN from the private session.
	 */
	public RequestChecker checkAuthLoginToken(NanoHTTPD.IHTTPSession session) {
		 boolean externalApi =session.getUri().toLowerCase().startsWith("/api/external" ); 

		  if ( externalApi) {
			  return doCheckAuthLoginTokenExternal(session);
		  }

		 return  doCheckAuthLoginToken(session);
	}

	
	public RequestChecker doCheckAuthLoginTokenExternal(NanoHTTPD.IHTTPSession session) {

		if (err == null) {
			boolean localHostSeccion = isLocalHost(session);
			// Local requests skip the test.
			if (!localHostSeccion) {
				
				String login_token = session.getHeaders().get("login_token");
				
				if (StringUtils.isEmpty(login_token)) {
					err = ErrorResponse.createHttpResponse(403, "empty header param: login_token");
					return this;
				}
				
				String auth = session.getHeaders().get("auth");
				
				if (StringUtils.isEmpty(auth)) {
					err = ErrorResponse.createHttpResponse(403, "empty header param: auth");
					return this;
				}
				
				
				if (!auth.equals(StringUtils.md5(login_token + Provider.getAppWrapper().getPrivateSession().md5Pin) )) {
					err = ErrorResponse.createHttpResponse(407, "wrong pin");
				}
			}
		}
		return this;
	}

	
	public RequestChecker doCheckAuthLoginToken(NanoHTTPD.IHTTPSession session) {

		if (err == null) {
			boolean localHostSeccion = isLocalHost(session);
			if (!localHostSeccion) {
				
				String login_token = session.getHeaders().get("login_token");
				
				if (StringUtils.isEmpty(login_token)) {
					err = ErrorResponse.createHttpResponse(403, "empty header param: login_token");
					return this;
				}
				
				String auth = session.getHeaders().get("auth");

				if (StringUtils.isEmpty(auth)) {
					err = ErrorResponse.createHttpResponse(403, "empty header param: auth");
					return this;
				}
				

				
				if (!auth.equals(StringUtils.md5(login_token + Provider.getAppWrapper().getPrivateSession().md5Pin) )) {
					err = ErrorResponse.createHttpResponse(407, "wrong pin");
				}
			}
		}
		return this;
	}


	

	/**
	 * Same md5 test as the login-token checks, but the token comes from the "token" cookie instead
	 * of a header.
	 */
	public RequestChecker checkAuthToken(NanoHTTPD.IHTTPSession session) {

		if (err == null) {
			boolean localHostSeccion = isLocalHost(session);
			if (!localHostSeccion) {

				String token = session.getCookies().read("token");

				if (StringUtils.isEmpty(token)) {
					err = ErrorResponse.createHttpResponse(403, "empty header param: token");
					return this;
				}

				String auth = session.getHeaders().get("auth");

				if (StringUtils.isEmpty(auth)) {
					err = ErrorResponse.createHttpResponse(403, "empty header param: auth");
					return this;
				}			
				
				
				if (!auth.equals(StringUtils.md5(token + Provider.getAppWrapper().getPrivateSession().md5Pin) )) {
					err = ErrorResponse.createHttpResponse(407, "wrong pin");
				}				
			}
		}

		return this;
	}


	
	
	public static boolean isLocalHost(NanoHTTPD.IHTTPSession session) {

		{
			
				
		
			String clientAddr = session.getHeaders().get("remote-addr");
			if (null != clientAddr) {
				if (clientAddr.equalsIgnoreCase("127.0.0.1") || clientAddr.equalsIgnoreCase("localhost"))
					return true;
			}
		}

		return false;
	}

}
