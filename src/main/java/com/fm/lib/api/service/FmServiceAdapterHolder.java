/*
 * Builds, once, the Retrofit adapter and the FmHttpService proxy that the player uses for its
 * server calls. The eager singleton's constructor reads the protocol and main domain from Config.
 * createRestAdapter then assembles an OkHttp client with DNS selection, 10-second timeouts, a
 * header interceptor, a logging interceptor, a configurable artificial delay and optional proxy
 * settings. The header interceptor stamps each request with the current session key, device id,
 * version, user agent, charset and language. The client is built only at construction, so later
 * proxy or domain changes in Config do not reach it, while session, language and delay are read
 * anew on every request. createHttpHeadersForWebSockets supplies the identity headers for
 * connections made outside this client.
 */
package com.fm.lib.api.service;

import com.fm.core.BuildConfigHelper;
import com.fm.lib.Locale.Localization;
import com.fm.lib.api.model.PrivateSession;
import com.fm.lib.api.service.interceptor.HttpBasicAuthenticator;
import okhttp3.logging.HttpLoggingInterceptor;
import com.fm.lib.api.service.interceptor.ntlm.NTLMAuthenticator;
import com.fm.lib.api.service.interceptor.ntlm.NTLMEngineImpl;
import com.fm.lib.app.Provider;
import com.fm.lib.config.Config;
import com.fm.lib.config.ProxyConfiguration;
import com.fm.lib.core.DnsSelector;
import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.libcore4all.utils.StringUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Eager singleton: the only instance is created in the static initializer, so Config and Provider
 * must be usable when the class is first loaded.
 */
public class FmServiceAdapterHolder {
    private static final String TAG = FmServiceAdapterHolder.class.getSimpleName();

    /**
     * Header names shared by the HTTP interceptor and the WebSocket header map, so both kinds of
     * connection identify the player the same way.
     */
    private static final String SECRET_KEY_KEY = "X-Player-Secret-Key";
    private static final String DEVICE_KEY_KEY = "X-Player-Device-Key";
    private static final String VERSION_KEY = "X-Player-Version";
    private static final String USER_AGENT_KEY = "User-Agent";
    private static final String CHARSET_KEY = "charset";
    private static final String LANG_KEY = "X-I18N";

    private static FmServiceAdapterHolder instance = new FmServiceAdapterHolder();
    /**
     * Both are set in createRestAdapter during construction; getHttpService recreates the proxy
     * only if fmHttpService is null.
     */
    private Retrofit adapter;
    private FmHttpService fmHttpService;

    public static FmServiceAdapterHolder getInstance() {
        return instance;
    }

    private FmServiceAdapterHolder() {
        Config config = Config.getInstance();
        adapter = createRestAdapter(config.getProtocol() + "://" + config.getMainDomain() + "/");
    }


    private Retrofit createRestAdapter(String endpoint) {

        // Runs for every request, so a session obtained or changed after startup is picked up
        // without rebuilding the client.
        Interceptor headerInterceptor = new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();

                PrivateSession session = Provider.getAppWrapper().getPrivateSession();
                String key = "", deviceId = "";
                String version = osFtBuildVersion();
                String user_agent = "okhttp-" +
                        Provider.getPlatformWrapper().getSystem().getOsVersion() + "-" +
                        BuildConfigHelper.getInstance().getBrandName() + '-' +
                        BuildConfigHelper.getInstance().getVersionName();

                // Both key and deviceId must be present; if either is null, the request goes out
                // with both identity headers empty rather than half-filled.
                if (session != null && session.key != null && session.deviceId != null) {
                    key = session.key;
                    deviceId = session.deviceId;
                }

                // URLEncoder.encode(String) uses the platform default charset and turns spaces
                // into '+', so "a b" becomes "a+b". header replaces any same-named header the call
                // already set, and method and body are copied so POST payloads survive.
                Request.Builder builder = original.newBuilder()
                        .header(SECRET_KEY_KEY, URLEncoder.encode(key))//
                        .header(DEVICE_KEY_KEY, URLEncoder.encode(deviceId))//
                        .header(VERSION_KEY, version)//
                        .header(USER_AGENT_KEY, user_agent)//
                        .header(CHARSET_KEY, "UTF-8")//
                        .header(LANG_KEY, Localization.getISO3Language(getAppLogger()))
                        .method(original.method(), original.body());

                Response response = chain.proceed(builder.build());
                return response;
            }
        };

        // All connections resolve names through DnsSelector; connect, write and read each time out
        // after 10 seconds, so a stalled exchange fails instead of blocking.
        final DnsSelector dnsSelector = new DnsSelector();
        final int TIMEOUT = 10;// 10 секунд
        final OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
                .dns(dnsSelector)
                .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT, TimeUnit.SECONDS);

        // Application interceptors run in the order they are added: headers first, then logging,
        // then the delay.
        okHttpClientBuilder.addInterceptor(headerInterceptor);

        boolean DEBUG_INTERCEPTOR_ENABLED = false;


        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE makes this interceptor log nothing.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        okHttpClientBuilder.interceptors().add(httpLoggingInterceptor);


        // искусственная задержка сетевых запросов из настроек
        okHttpClientBuilder.addInterceptor(new Interceptor() {

            @Override
            public Response intercept(Chain chain) throws IOException {
                try {
                    // Each request pauses for the configured value in milliseconds, read anew
                    // every time; zero adds no pause. An interruption is logged, and the request
                    // still proceeds.
                    Thread.sleep(Integer.valueOf(Config.getInstance().getSpeedDelayNetwork()));
                } catch (InterruptedException e) {
                    getAppLogger().logError(TAG, "", e);
                }
                return chain.proceed(chain.request());
            }
        });

        // Proxy settings are applied once here, before build, so they stay fixed for the client's
        // lifetime.
        setProxyConfiguration(okHttpClientBuilder);
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(endpoint)
                .addConverterFactory(JacksonConverterFactory.create(Provider.getAppWrapper().getJacksonMapper()))
                .client(okHttpClientBuilder.build())
                .build();

        // The proxy is made from the same Retrofit instance that is returned and stored, so
        // getHttpService normally hands back this object.
        fmHttpService = (FmHttpService) retrofit.create(FmHttpService.class);

        return retrofit;
    }

    protected static IAppLogger getAppLogger() {

        return Provider.getAppWrapper().getAppLogger();
    }

    //Создание REST-интерфейса
    public synchronized FmHttpService getHttpService() {
        // Guarded by synchronized, so concurrent first callers cannot create two proxies.
        if (fmHttpService == null) {
            fmHttpService = (FmHttpService) adapter.create(FmHttpService.class);
        }
        return fmHttpService;
    }

    //настройка прокси-сервера
    private void setProxyConfiguration(OkHttpClient.Builder okHttpClientBuilder) {
        ProxyConfiguration proxy = Config.getInstance().params.proxy;

        // A proxy is set only when an address is given and the port is positive; otherwise
        // OkHttp's default proxy selection stays in effect.
        if (!StringUtils.isEmpty(proxy.addr) && proxy.port > 0) {
            okHttpClientBuilder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.addr, proxy.port)));
        }

        // The auth type is matched case-insensitively; any value other than basic or ntlm installs
        // no proxy authenticator, so a 407 reply goes unanswered.
        if (proxy.auth_type.equalsIgnoreCase("basic")) {
            okHttpClientBuilder.proxyAuthenticator(new HttpBasicAuthenticator(proxy.user, proxy.password));
        } else if (proxy.auth_type.equalsIgnoreCase("ntlm")) {
            // Uses the session at construction time if any; a device id "42" gives workstation "W42".
            PrivateSession session = Provider.getAppWrapper().getPrivateSession();
            String workstation = "W" + (session != null ? session.deviceId : "");
            okHttpClientBuilder.proxyAuthenticator(new NTLMAuthenticator(proxy.user, proxy.password, proxy.domain, workstation, new NTLMEngineImpl()));
        }
    }

    public static String osFtBuildVersion() {
        // Version string sent in X-Player-Version: the OS version and the app version name joined
        // by '_', so OS 11 and version 2.5 give "11_2.5".
        String version = Provider.getPlatformWrapper().getSystem().getOsVersion() + "_" +
                BuildConfigHelper.getInstance().getVersionName();
        return version;
    }


    /**
     * Builds a fresh map with the same secret key, device key and version as the HTTP interceptor,
     * but without user agent, charset or language; missing session data yields empty encoded
     * values.
     */
    public static Map<String, String> createHttpHeadersForWebSockets() {
        Map<String, String> httpHeaders = new HashMap<>();
        PrivateSession session = Provider.getAppWrapper().getPrivateSession();
        String key = "", deviceId = "";
        String version = osFtBuildVersion();

        if (session != null && session.key != null && session.deviceId != null) {
            key = session.key;
            deviceId = session.deviceId;
        }

        httpHeaders.put(SECRET_KEY_KEY, URLEncoder.encode(key));
        httpHeaders.put(DEVICE_KEY_KEY, URLEncoder.encode(deviceId));
        httpHeaders.put(VERSION_KEY, version);
        return httpHeaders;
    }
}
