/*
 * Keeps each cookie twice: in memory in two maps that share one key, and in a private
 * shared-preferences file as a JSON string under that same key. The constructor loads and decodes
 * every stored entry, then drops the expired ones. add, get and getCookies are synchronized on the
 * store, and each change to the maps is written to preferences with apply. Expiry is held as an
 * absolute time in milliseconds, where -1 means the cookie never expires.
 */
package com.oblarel.net.okhttp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net.CookieStore whose cookies are kept in shared preferences, so they survive app
 * restarts. Used for the requests the app makes with HttpURLConnection.
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * Each entry's key comes from keyOf and its value from encode.
     */
    private static final String COOKIE_PREFS = "CookiePrefsFile";

    private final SharedPreferences cookiePrefs;
    // Keyed by domain, path and name; each value is kept with the time it expires (-1: never).
    private final Map<String, HttpCookie> cookies = new LinkedHashMap<String, HttpCookie>();
    /**
     * Always changed together with cookies. Being a LinkedHashMap, cookies keeps insertion order,
     * and putting an existing key again keeps its first position.
     */
    private final Map<String, Long> expiresAt = new LinkedHashMap<String, Long>();

    public PersistentCookieStore(Context context) {
        cookiePrefs = context.getSharedPreferences(COOKIE_PREFS, Context.MODE_PRIVATE);
        // Only String values are decoded; any other kind of entry in the file is ignored.
        for (Map.Entry<String, ?> entry : cookiePrefs.getAll().entrySet()) {
            Object stored = entry.getValue();
            if (stored instanceof String) {
                decode(entry.getKey(), (String) stored);
            }
        }
        // Drops cookies that expired while the app was not running.
        removeExpired();
    }

    @Override
    public synchronized void add(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            return;
        }
        // Fills in a missing domain from the request host, and a missing path with "/". The
        // caller's cookie object is changed in place.
        if (cookie.getDomain() == null && uri != null && uri.getHost() != null) {
            cookie.setDomain(uri.getHost());
        }
        if (cookie.getPath() == null) {
            cookie.setPath("/");
        }
        String key = keyOf(cookie);
        // A max age of 0 asks for deletion, so the stored cookie with the same domain, path and
        // name is removed and nothing is added.
        if (cookie.getMaxAge() == 0) {
            remove(key);
            return;
        }
        // For example, a max age of 3600 s set at time T gives T + 3,600,000 ms. A negative max
        // age, which is HttpCookie's default, gives -1 and is kept across restarts.
        long expiry = cookie.getMaxAge() > 0 ? System.currentTimeMillis() + cookie.getMaxAge() * 1000L : -1;
        cookies.put(key, cookie);
        expiresAt.put(key, expiry);
        cookiePrefs.edit().putString(key, encode(cookie, expiry)).apply();
    }

    @Override
    public synchronized List<HttpCookie> get(URI uri) {
        removeExpired();
        List<HttpCookie> result = new ArrayList<HttpCookie>();
        String host = uri == null ? null : uri.getHost();
        // A missing or empty URI path counts as "/".
        String path = uri == null || uri.getPath() == null || uri.getPath().isEmpty() ? "/" : uri.getPath();
        for (HttpCookie cookie : cookies.values()) {
            // A cookie matches when its domain domain-matches the host or equals it ignoring case.
            // A cookie with a null domain matches neither test, and a null host matches nothing.
            if (host != null && HttpCookie.domainMatches(cookie.getDomain(), host)
                    || host != null && host.equalsIgnoreCase(cookie.getDomain())) {
                // A prefix test: a cookie with path "/shop" is returned for "/shop/cart".
                if (cookie.getPath() == null || path.startsWith(cookie.getPath())) {
                    result.add(cookie);
                }
            }
        }
        return result;
    }

    @Override
    public synchronized List<HttpCookie> getCookies() {
        removeExpired();
        // A new list, but it holds the same cookie objects that the store keeps.
        return new ArrayList<HttpCookie>(cookies.values());
    }

    @Override
    public synchronized List<URI> getURIs() {
        List<URI> uris = new ArrayList<URI>();
        for (HttpCookie cookie : cookies.values()) {
            String domain = cookie.getDomain();
            if (domain == null) {
                continue;
            }
            if (domain.startsWith(".")) {
                domain = domain.substring(1);
            }
            try {
                // A path that is not absolute makes the URI constructor throw, and that cookie's
                // URI is skipped.
                uris.add(new URI("http", domain, cookie.getPath(), null));
            } catch (Exception ignored) {
            }
        }
        return uris;
    }

    @Override
    public synchronized boolean remove(URI uri, HttpCookie cookie) {
        if (cookie == null) {
            return false;
        }
        // Applies the same defaults as add, so the key matches the one add stored.
        if (cookie.getDomain() == null && uri != null && uri.getHost() != null) {
            cookie.setDomain(uri.getHost());
        }
        if (cookie.getPath() == null) {
            cookie.setPath("/");
        }
        return remove(keyOf(cookie));
    }

    @Override
    public synchronized boolean removeAll() {
        // Reports whether there were cookies in memory. The clear empties the whole preferences
        // file, including entries that never loaded.
        boolean hadCookies = !cookies.isEmpty();
        cookies.clear();
        expiresAt.clear();
        cookiePrefs.edit().clear().apply();
        return hadCookies;
    }

    /**
     * Preferences are touched only when a cookie was held under the key; otherwise the result is
     * false.
     */
    private boolean remove(String key) {
        expiresAt.remove(key);
        if (cookies.remove(key) != null) {
            cookiePrefs.edit().remove(key).apply();
            return true;
        }
        return false;
    }

    private void removeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Long>> iter = expiresAt.entrySet().iterator();
        SharedPreferences.Editor editor = null;
        while (iter.hasNext()) {
            Map.Entry<String, Long> entry = iter.next();
            // -1 never expires. Any expiry at or before now is removed, and all removals share one
            // editor that is applied once.
            if (entry.getValue() >= 0 && entry.getValue() <= now) {
                cookies.remove(entry.getKey());
                iter.remove();
                if (editor == null) {
                    editor = cookiePrefs.edit();
                }
                editor.remove(entry.getKey());
            }
        }
        if (editor != null) {
            editor.apply();
        }
    }

    private static String keyOf(HttpCookie cookie) {
        // For example, "example.com|/|sid". A null domain becomes the text "null".
        return cookie.getDomain() + "|" + cookie.getPath() + "|" + cookie.getName();
    }

    private static String encode(HttpCookie cookie, long expiry) {
        JSONObject json = new JSONObject();
        try {
            json.put("name", cookie.getName());
            json.put("value", cookie.getValue());
            json.put("domain", cookie.getDomain());
            json.put("path", cookie.getPath());
            json.put("secure", cookie.getSecure());
            json.put("version", cookie.getVersion());
            json.put("expires_at", expiry);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }

    /**
     * Uses the preferences key as stored rather than rebuilding it with keyOf.
     */
    private void decode(String key, String stored) {
        try {
            JSONObject json = new JSONObject(stored);
            // The name is required, and a missing one throws into the catch. A missing value
            // becomes "".
            HttpCookie cookie = new HttpCookie(json.getString("name"), json.optString("value"));
            cookie.setDomain(json.optString("domain", null));
            cookie.setPath(json.optString("path", "/"));
            cookie.setSecure(json.optBoolean("secure"));
            cookie.setVersion(json.optInt("version"));
            long expiry = json.optLong("expires_at", -1);
            if (expiry >= 0) {
                // Recomputes the max age from the time left, floored at 0. For example, 90,500 ms
                // left gives 90 s.
                cookie.setMaxAge(Math.max(0, (expiry - System.currentTimeMillis()) / 1000));
            }
            cookies.put(key, cookie);
            expiresAt.put(key, expiry);
        } catch (Exception e) {
            // An entry that cannot be read is dropped.
            cookiePrefs.edit().remove(key).apply();
        }
    }
}
