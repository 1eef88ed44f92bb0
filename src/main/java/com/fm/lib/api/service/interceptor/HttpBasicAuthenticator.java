/*
 * Answers an HTTP auth challenge by resending the request with Basic credentials in
 * Proxy-Authorization. It numbers each retry in a custom header on the request and reads that
 * number back from the failed request. It stops after three retries by returning null, which tells
 * OkHttp to give up.
 */
package com.fm.lib.api.service.interceptor;

import com.fm.libcore4all.utils.StringUtils;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class HttpBasicAuthenticator implements Authenticator {
    private String httpUsername;
    private String httpPassword;
    private static final String HEADER_PROXY_AUTH_TRY = "Proxy-Auth-Response-Try";

    public HttpBasicAuthenticator(String httpUsername, String httpPassword) {
        this.httpUsername = httpUsername;
        this.httpPassword = httpPassword;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // If the failed request carried try "2", this is 3 and a request is still built; if it
        // carried "3", this is 4 and null ends the retries.
        int responseCount = authResponseCount(response) + 1;    //+1 as the next request is the first one

        //give up after 3 attempts
        if (responseCount > 3) {
            return null;
        }
        String credential = Credentials.basic(httpUsername, httpPassword);

        return response.request().newBuilder()
                .header("Proxy-Authorization", credential)
                .header(HEADER_PROXY_AUTH_TRY, String.valueOf(responseCount))
                .build();
    }

    /**
     * A missing, empty or non-numeric try header counts as 0, so the first challenge yields
     * attempt 1.
     */
    private int authResponseCount(Response response) {
        String sTryCount = response.request().header(HEADER_PROXY_AUTH_TRY);

        if (StringUtils.isEmpty(sTryCount)) {
            return 0;
        }
        try {
            return Integer.parseInt(sTryCount);
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Counts this response plus every earlier one reachable through priorResponse, so a response
     * with no predecessor gives 1.
     */
    private int responseCount(Response response) {
        int result = 1;
        while ((response = response.priorResponse()) != null) {
            result++;
        }
        return result;
    }
}
