package com.oblarel.utility;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Local storage of work that has not reached the server: story drafts as JSON files in a
 * per-user draft folder, and the pending upload of a story save kept by namespace.
 */
public class LocalCache {

    /** Draft folder; a user's drafts live in this path followed by the user id. */
    public static final String DRAFT_DIR = Environment.getExternalStorageDirectory()
            + "/breadtravel/.draft/";
    public static final String CACHE_DIR = DRAFT_DIR;
    public static final String basePath = DRAFT_DIR;

    private static final String DATA_NAMESPACE = "spot_upload_data";
    private static final String IMAGE_NAMESPACE = "spot_upload_images";

    private static LocalCache instance;

    private final File cacheDir;

    private LocalCache(Context context) {
        cacheDir = new File(context.getFilesDir(), "local_cache");
    }

    public static synchronized LocalCache getInstance(Context context) {
        if (instance == null) {
            instance = new LocalCache(context.getApplicationContext());
        }
        return instance;
    }

    /** Namespace of the trip save waiting for upload. */
    public String getDataNamespace() {
        return DATA_NAMESPACE;
    }

    /** Namespace of the photos waiting for upload. */
    public String getImageNamespace() {
        return IMAGE_NAMESPACE;
    }

    /**
     * Stores value under namespace, replacing what was there.
     */
    public synchronized void put(String namespace, Serializable value) {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }
        FileUtil.saveObject(value, new File(cacheDir, namespace).getPath());
    }

    /**
     * The value stored under namespace, or null.
     */
    public synchronized Object get(String namespace) {
        return FileUtil.readObject(new File(cacheDir, namespace).getPath());
    }

    public synchronized void clear(String namespace) {
        new File(cacheDir, namespace).delete();
    }

    /**
     * Writes array as JSON to fileName in dir, or to a new file named by the current time when
     * fileName is empty. Returns the file written; a file that fails to write is deleted.
     */
    public static File saveToFile(JSONArray array, File dir, String fileName) {
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name = TextUtils.isEmpty(fileName) ? System.currentTimeMillis() + ".json" : fileName;
        File file = new File(dir, name);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(array.toJSONString().getBytes("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            file.delete();
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        return file;
    }

    /**
     * Reads a file written by saveToFile; null when it cannot be read or parsed.
     */
    public static JSONArray readJsonArray(File file) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            while (read < data.length) {
                int n = in.read(data, read, data.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return JSON.parseArray(new String(data, 0, read, "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
