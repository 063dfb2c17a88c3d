/*
 * Owns the app's single OkHttpClient and runs requests on it asynchronously, reporting results to
 * an HttpTask.EventListener. The first getInstance call builds the client and copies the current
 * user token into ConfigSharePreference, then keeps it updated on login and logout;
 * OblaRelIterceptor reads that value for every request's Authorization header. After a successful
 * response, the session cookie is copied into the WebView cookie store. Requests carrying a tag
 * can later be cancelled with cancelTag.
 */
package com.oblarel.net.okhttp;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.oblarel.CrashApplication;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.sharepreferences.ConfigSharePreference;
import com.oblarel.utility.Utility;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpClientManager {
    /**
     * volatile makes the fully constructed object visible to threads that read it outside the lock
     * in getInstance.
     */
    private static volatile OkHttpClientManager instance;
    private OkHttpClient client;

    private OkHttpClientManager() {
        UserCenter center = UserCenter.getInstance(CrashApplication.getContext());
        saveCookie(center.getToken());
        // Logout stores an empty string, so later requests send an empty Authorization header
        // until the next login.
        center.setUserLoginListener(new UserCenter.UserLogin() {
            @Override
            public void onUserLogout() {
                saveCookie("");

            }

            @Override
            public void onUserLogin(String token) {
                saveCookie(token);
            }
        });
        // All three timeouts are 30 seconds. Application interceptors run in the order added, so
        // ServerInterceptor sees each request before OblaRelIterceptor adds its headers. Cookies
        // from responses are kept in SharedPreferences and survive restarts.
        client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(new ServerInterceptor())
                .addInterceptor(new OblaRelIterceptor(Utility.getUserAgent(CrashApplication.getContext())))
                .cookieJar(new PersistentCookieJar(new SetCookieCache(), new SharedPrefsCookiePersistor(CrashApplication.getContext())))
                .build();
    }

    private void saveCookie(String token) {
        ConfigSharePreference.getInstance().setCookie(token);
    }

    public OkHttpClient getClient() {
        return client;
    }

    /**
     * onStart runs on the calling thread before the call is queued. The call runs asynchronously,
     * so the other callbacks are invoked on an OkHttp worker thread, not the main thread.
     */
    public void execute(final Request request, final HttpTask.EventListener listener, final int code) {
        Log.d("timeout", "ok execute");
        listener.onStart(code);
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d("timeout", "ok onFailure");
                // A failure gives the listener the request URL in place of a body, with status 0,
                // which callers can tell apart from any HTTP status.
                listener.onReturnValues(request.url().toString(), code, 0);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("timeout", "ok onResponse");
                // string() reads the whole body and closes it; the listener runs before the
                // cookies are synced.
                listener.onReturnValues(response.body().string(), code, response.code());
                syncCookiers(response);
            }
        });
    }

    /**
     * Picks one Set-Cookie header, keeps only its sessionid pair and Domain attribute, and writes
     * them to the WebView CookieManager for a fixed host. Example: "sessionid=abc; Path=/;
     * Domain=d" becomes "sessionid=abc;Domain=d". With no Set-Cookie header nothing is written.
     */
    public void syncCookiers(Response response) {
        if (response != null) {
            // Starts from the last Set-Cookie value, which is what Headers.get returns, and
            // switches to the first header that begins with sessionid, if any.
            String cookiers = response.headers().get("Set-Cookie");
            for (String header : response.headers("Set-Cookie")) {
                if (header.trim().startsWith("sessionid")) {
                    cookiers = header;
                    break;
                }
            }
            if (!TextUtils.isEmpty(cookiers)) {
                String[] cookieArray = cookiers.split(";");
                StringBuffer sbCookie = new StringBuffer();
                for (int i = 0; i < cookieArray.length; i++) {
                    String cookie = cookieArray[i].trim();
                    if (cookie.startsWith("sessionid")) {
                        sbCookie.append(cookie).append(";");
                    }
                    if (cookie.startsWith("Domain")) {
                        sbCookie.append(cookie);
                    }

                }
                try {
                    // CookieSyncManager must be created before its getInstance is called, and sync
                    // flushes the cookie to storage. Any failure here is logged and ignored, so
                    // the result already delivered to the listener is not affected.
                    CookieSyncManager.createInstance(CrashApplication.getContext());
                    CookieManager cookieManager = CookieManager.getInstance();
                    cookieManager.setAcceptCookie(true);
                    cookieManager.setCookie("journeys.example", sbCookie.toString());
                    CookieSyncManager.getInstance().sync();
                } catch (Exception e) {
                    Log.e(OkHttpClientManager.class.getSimpleName(), e.getMessage());
                }
            }
        }
    }

    /**
     * Cancels every queued or running call whose request tag equals the given tag; a null tag does
     * nothing. Cancelled enqueued calls report through their onFailure callback.
     */
    public void cancelTag(Object tag) {
        if (tag == null) {
            return;
        }
        synchronized (client.dispatcher().getClass()) {
            for (Call call : client.dispatcher().queuedCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
            for (Call call : client.dispatcher().runningCalls()) {
                if (tag.equals(call.request().tag())) {
                    call.cancel();
                }
            }
        }
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner one stops two threads that both saw null from building two clients.
     */
    public static OkHttpClientManager getInstance() {
        if (instance == null) {
            synchronized (OkHttpClientManager.class) {
                if (instance == null) {
                    instance = new OkHttpClientManager();
                }
            }
        }
        return instance;
    }
}
