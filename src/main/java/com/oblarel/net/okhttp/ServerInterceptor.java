package com.oblarel.net.okhttp;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends every request of the app's OkHttp client to the server named by the system property
 * "oblarel.server" (for example "http://127.0.0.1:54321") instead of the host in the URL. Scheme,
 * host and port come from the property; path and query stay as they are. Without the property,
 * requests go out unchanged.
 */
public class ServerInterceptor implements Interceptor {

    public static final String SERVER_PROPERTY = "oblarel.server";

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = redirect(request.url());
        if (url != request.url()) {
            request = request.newBuilder().url(url).build();
        }
        return chain.proceed(request);
    }

    /**
     * Returns url moved onto the configured server, or url itself when no server is set.
     */
    public static HttpUrl redirect(HttpUrl url) {
        String server = System.getProperty(SERVER_PROPERTY);
        if (server == null || server.trim().isEmpty()) {
            return url;
        }
        HttpUrl target = HttpUrl.parse(server.trim());
        if (target == null) {
            return url;
        }
        return url.newBuilder()
                .scheme(target.scheme())
                .host(target.host())
                .port(target.port())
                .build();
    }
}
