/*
 * Routes reads and writes of ConfigSharePreference values through this content provider. The
 * static put methods pack a type code, key and value into ContentValues and call update, which
 * writes through ConfigSharePreference. The static get methods send the same shape, with the
 * default as the value, through insert; insert reads the setting and returns configUri plus "/"
 * plus the value as text, and the getter parses the text after prefixLength back into the wanted
 * type. The type codes are 1 boolean, 2 int, 3 long and 4 string, and both sides must agree on
 * them. query and getType return null and delete returns 0.
 */
package com.oblarel.provider;

import android.content.ContentProvider;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.oblarel.CrashApplication;
import com.oblarel.sharepreferences.ConfigSharePreference;

/**
 * 通过 content provider 读写 ConfigSharePreference 中的配置，
 * 读取的结果以 uri 最后一段的形式返回
 */
public class ConfigProvider extends ContentProvider {

    public final static Uri configUri = Uri.parse("content://com.oblarel.trip.provider.config");
    /**
     * Length of configUri plus the "/" separator: 42 + 1 = 43, so substring(43) of ".../true"
     * yields "true".
     */
    private final static int prefixLength = configUri.toString().length() + 1;
    /**
     * These column names are shared by the static helpers and the provider callbacks, so both
     * sides must use the same keys.
     */
    private static String typeColumn = "type";
    private static String keyColumn = "key";
    private static String valueColumn = "value";
    /**
     * Guarded by lock, this flag lets initProviderClient run its body only once.
     */
    private static boolean initialized = false;
    private static Object lock = new Object();
    
    private static ContentProviderClient providerClient = null;

    /**
     * There is nothing to set up, because each call goes straight to ConfigSharePreference.
     */
    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /**
     * Serves reads, not inserts: it returns the stored value, or the default passed in the value
     * column, encoded as the last path segment.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String value = "";
        // Every caller in this class sets the type column; without it, unboxing the null from
        // getAsInteger would throw a NullPointerException.
        int type = values.getAsInteger(typeColumn);
        if (type == 1) {
            // Concatenating onto the empty string turns the stored value into text, so true
            // becomes "true" and 42L becomes "42"; an unknown type code leaves it empty.
            value += ConfigSharePreference.getInstance().getBoolean(values.getAsString(keyColumn),
                    values.getAsBoolean(valueColumn));
        } else if (type == 4) {
            value += ConfigSharePreference.getInstance().getString(values.getAsString(keyColumn),
                    values.getAsString(valueColumn));
        } else if (type == 2) {
            value += ConfigSharePreference.getInstance().getInt(values.getAsString(keyColumn),
                    values.getAsInteger(valueColumn));
        } else if (type == 3) {
            value += ConfigSharePreference.getInstance().getLong(values.getAsString(keyColumn),
                    values.getAsLong(valueColumn));
        }
        return Uri.parse(configUri.toString() + "/" + value);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Uses the same type codes as insert; an unknown code writes nothing.
        int type = values.getAsInteger(typeColumn);
        if (type == 1) {
            ConfigSharePreference.getInstance().putBoolean(values.getAsString(keyColumn),
                    values.getAsBoolean(valueColumn));
        } else if (type == 4) {
            ConfigSharePreference.getInstance().putString(values.getAsString(keyColumn),
                    values.getAsString(valueColumn));
        } else if (type == 2) {
            ConfigSharePreference.getInstance().putInt(values.getAsString(keyColumn),
                    values.getAsInteger(valueColumn));
        } else if (type == 3) {
            ConfigSharePreference.getInstance().putLong(values.getAsString(keyColumn),
                    values.getAsLong(valueColumn));
        }

        // Reports one changed row whether or not the type code matched.
        return 1;
    }

    private static ContentResolver getResolver() {
        return CrashApplication.getInstance().getContentResolver();
    }


    /**
     * The flag is set before the client is acquired, so only the first call does any work, even if
     * acquiring fails.
     */
    private static void initProviderClient() {
        synchronized (lock) {
            if (!initialized) {
                initialized = true;
                //仅在这几个系统版本上预先获取 ContentProviderClient
                if((Build.VERSION.SDK_INT >= 16 && Build.VERSION.SDK_INT <= 18)
                		|| (Build.VERSION.SDK_INT >= 9 && Build.VERSION.SDK_INT <= 10)) {
                	// Only on SDK 9 to 10 and 16 to 18 does the first call acquire a
                	// ContentProviderClient for configUri and keep it in the static field; on
                	// other versions the field stays null.
                	providerClient = getResolver().acquireContentProviderClient(configUri);
                }
            }
        }
    }

    public static void putBoolean(String key, boolean value) {
        ContentValues values = new ContentValues();
        values.put(typeColumn, 1);
        values.put(keyColumn, key);
        values.put(valueColumn, value);
        // Each put and get calls this before the resolver.
        initProviderClient();
        // An IllegalStateException from the resolver is printed and the write is dropped, so the
        // caller gets no sign of failure.
        try {
        	getResolver().update(configUri, values, null, null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void putLong(String key, long value) {
        ContentValues values = new ContentValues();
        values.put(typeColumn, 3);
        values.put(keyColumn, key);
        values.put(valueColumn, value);
        initProviderClient();
        try {
        	getResolver().update(configUri, values, null, null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void putInt(String key, int value) {
        ContentValues values = new ContentValues();
        values.put(typeColumn, 2);
        values.put(keyColumn, key);
        values.put(valueColumn, value);
        initProviderClient();
        try {
        	getResolver().update(configUri, values, null, null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public static void putString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(typeColumn, 4);
        values.put(keyColumn, key);
        values.put(valueColumn, value);
        initProviderClient();
        try {
        	getResolver().update(configUri, values, null, null);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads through insert with the default in the value column, so the provider can return it
     * when the key is absent.
     */
    public static long getLong(String key, long defaultValue) {

        initProviderClient();
        ContentValues values = new ContentValues();
        values.put(typeColumn, 3);
        values.put(keyColumn, key);
        values.put(valueColumn, defaultValue);
        Uri uri = null;
        // An IllegalArgumentException or IllegalStateException from the resolver is swallowed,
        // leaving uri null, and the default is returned.
        try {
        	uri = getResolver().insert(configUri, values);
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
        if (uri != null) {
        	String uriPath = uri.toString();
        	// Parses only when text follows the prefix: a bare configUri plus "/" is 43 characters
        	// long, not more than prefixLength, so the default is kept.
        	if (!TextUtils.isEmpty(uriPath) && uriPath.length() > prefixLength) {
        		// A returned ".../1500" parses to 1500.
        		defaultValue = Long.valueOf(uri.toString().substring(prefixLength));
        	}
        }

        return defaultValue;
    }

    /**
     * Works like getLong but without the length check.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        initProviderClient();
        ContentValues values = new ContentValues();
        values.put(typeColumn, 1);
        values.put(keyColumn, key);
        values.put(valueColumn, defaultValue);
        Uri uri = null;
        try {
        	uri = getResolver().insert(configUri, values);
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
        if (uri != null) {
        	// Boolean.valueOf gives true only for "true" in any letter case, so any other tail,
        	// including an empty one, gives false.
        	defaultValue = Boolean.valueOf(uri.toString().substring(prefixLength));
        }
        return defaultValue;
    }

    /**
     * Works like getLong but without the length check; the default is returned if the resolver
     * throws or returns null.
     */
    public static int getInt(String key, int defaultValue) {
        initProviderClient();
        ContentValues values = new ContentValues();
        values.put(typeColumn, 2);
        values.put(keyColumn, key);
        values.put(valueColumn, defaultValue);
        Uri uri = null;
        try {
        	uri = getResolver().insert(configUri, values);
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
        if (uri != null) {
        	// A returned ".../12" gives 12.
        	defaultValue = Integer.valueOf(uri.toString().substring(prefixLength));
        }
        return defaultValue;
    }

    /**
     * Works like getLong without the length check, returning the raw text after the prefix.
     */
    public static String getString(String key, String defaultValue) {
        initProviderClient();
        ContentValues values = new ContentValues();
        values.put(typeColumn, 4);
        values.put(keyColumn, key);
        values.put(valueColumn, defaultValue);
        Uri uri = null;
        try {
        	uri = getResolver().insert(configUri, values);
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
        if (uri != null) {
        	// The text after prefixLength comes back unchanged as the string value.
        	defaultValue = String.valueOf(uri.toString().substring(prefixLength));
        }
        return defaultValue;
    }
}
