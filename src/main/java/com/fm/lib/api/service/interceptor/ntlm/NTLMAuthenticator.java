/*
 * Runs the NTLM handshake against a proxy or a server as an OkHttp authenticator. authenticate
 * parses the challenge headers with getNTLMData and records the target in headerSelector. It then
 * answers a bare NTLM with a type 1 message, an NTLM challenge with a type 3 message, and anything
 * else with Basic credentials. NTLMEngine builds the NTLM messages. As in the Basic authenticator,
 * a try counter header on each retried request caps the attempts, here at ten.
 */
package com.fm.lib.api.service.interceptor.ntlm;

import com.fm.libcore4all.utils.StringUtils;

import io.reactivex.annotations.NonNull;

import java.io.IOException;
import java.util.List;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class NTLMAuthenticator implements Authenticator {
    private static final String HEADER_WWW_AUTHENTICATE = "WWW-Authenticate";
    private static final String HEADER_AUTHORIZATION = "Authorization";
    private static final String NEGOTIATE = "Negotiate";
    private static final String NTLM = "NTLM";
    private static final String NTLM_START = NTLM + " ";
    private static final String HEADER_PROXY_AUTHENTICATE = "Proxy-Authenticate";
    private static final String HEADER_PROXY_AUTHORIZATION = "Proxy-Authorization";
    private final NTLMEngine engine;
    private final String domain;
    private final String login;
    private final String password;
    private final String workstation;
    /**
     * Shared by every call on this instance. authenticate must set it before a response builder
     * asks it for the header name.
     */
    private HeaderSelector headerSelector = new HeaderSelector();
    private static final String HEADER_PROXY_AUTH_TRY = "Proxy-Auth-Response-Try";

    private enum MessageType {
        NONE, NEGOTIATE, CHALLENGE
    }

    private enum AuthType {
        NONE, HTTP, PROXY
    }

    /**
     * Holds what one response's challenge headers said: whether proxy or server asked, which
     * handshake step to send next, and the challenge text for the type 3 step.
     */
    private class NTLMData {
        public AuthType authType = AuthType.NONE;
        public MessageType messageType = MessageType.NONE;
        public String challenge = null;
    }

    /**
     * HTTP maps to Authorization; both PROXY and NONE map to Proxy-Authorization.
     */
    private class HeaderSelector {
        private AuthType authType = AuthType.NONE;

        void setAuthType(AuthType type) {
            authType = type;
        }

        String getAuthHeader() {
            if (authType == AuthType.HTTP) {
                return HEADER_AUTHORIZATION;
            }
            else {
                return HEADER_PROXY_AUTHORIZATION;
            }
        }
    }

    public NTLMAuthenticator(@NonNull String login, @NonNull String password,
                             @NonNull String domain, @NonNull String workstation,
                             @NonNull NTLMEngine engine) {
        this.engine = engine;
        this.domain = domain;
        this.login = login;
        this.password = password;
        this.workstation = workstation;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // A request that carried try "10" gives 11 here, so null is returned and OkHttp stops
        // retrying.
        int responseCount = authResponseCount(response) + 1;    //+1 as the next request is the first one

        //give up after 10 attempts
        if (responseCount > 10) {
            return null;
        }
        NTLMData data = getNTLMData(response);
        headerSelector.setAuthType(data.authType);
        if (data.messageType == MessageType.NEGOTIATE) {
            return getNegotiateResponse(response, responseCount);
        }
        if (data.messageType == MessageType.CHALLENGE) {
            return getChallengeResponse(response, data.challenge, responseCount);
        }
        // Reached when no header value is exactly NTLM, ignoring case, and none starts with "NTLM
        // ". This covers a Negotiate-only challenge or no challenge header at all.
        return getBasicResponse(response, responseCount);
    }

    private Request getNegotiateResponse(Response response, int responseCount) {
        // The first step needs only domain and workstation; login and password are first used in
        // the type 3 step.
        String type1Msg = engine.generateType1Msg(domain, workstation);
        String ntlmHeader = NTLM_START + type1Msg;

        return response.request().newBuilder()
                .header(headerSelector.getAuthHeader(), ntlmHeader)
                .header(HEADER_PROXY_AUTH_TRY, String.valueOf(responseCount))
                .build();
    }

    private Request getChallengeResponse(Response response, String challenge, int responseCount) {
        // The challenge is the header text after "NTLM ", passed on unchanged for the engine to
        // answer with the credentials.
        String type3Msg = engine.generateType3Msg(login, password, domain, workstation, challenge);
        String ntlmHeader = NTLM_START + type3Msg;

        return response.request().newBuilder()
                .header(headerSelector.getAuthHeader(), ntlmHeader)
                .header(HEADER_PROXY_AUTH_TRY, String.valueOf(responseCount))
                .build();
    }

    private Request getBasicResponse(Response response, int responseCount) {
        String credential = Credentials.basic(login, password);
        return response.request().newBuilder()
                .header(headerSelector.getAuthHeader(), credential)
                .header(HEADER_PROXY_AUTH_TRY, String.valueOf(responseCount))
                .build();
    }

    /**
     * Proxy-Authenticate wins. Only when it yields no values does parsing switch to
     * WWW-Authenticate and mark the type as HTTP. If both are empty, the type ends up HTTP with
     * message type NONE, so Basic credentials go out in Authorization.
     */
    private NTLMData getNTLMData(Response response) {
        NTLMData data = new NTLMData();
        AuthType typeAuth = AuthType.PROXY;
        List<String> auth = response.headers(HEADER_PROXY_AUTHENTICATE);
        if (auth == null || auth.isEmpty()) {
            typeAuth = AuthType.HTTP;
            auth = response.headers(HEADER_WWW_AUTHENTICATE);
        }
        if (auth != null) {
            data.authType = typeAuth;
            //a bare "NTLM" asks for negotiation, "NTLM <data>" carries the server challenge
            for (String value : auth) {
                if (value.equalsIgnoreCase(NTLM)) {
                    data.messageType = MessageType.NEGOTIATE;
                }
                // The prefix check is case-sensitive, unlike the bare match. Because later values
                // overwrite earlier ones, a challenge listed after a bare NTLM still selects the
                // type 3 step.
                if (value.startsWith(NTLM_START)) {
                    data.challenge = value.substring(NTLM_START.length());
                    data.messageType = MessageType.CHALLENGE;
                }
            }
        }
        return data;
    }

    /**
     * A missing, empty or unparsable try header reads as 0, so a fresh challenge starts counting
     * at 1.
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
}
