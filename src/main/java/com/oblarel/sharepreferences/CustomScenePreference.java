/*
 * Keeps a history of SceneStore objects in the "scene_description_history" store, each
 * Java-serialized, Base64-encoded and saved as a string value. saveScene stamps the object with
 * the current time, drops the oldest entry once 15 or more are stored, then commits; loadScenes
 * decodes every value and returns them newest first via SceneStoreComparator. The static
 * removeObjectPre uses the handle a constructor has set.
 */
package com.oblarel.sharepreferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 场景存储
 */
public class CustomScenePreference {
    private Context context;
    /**
     * Static: each construction replaces it, so the last Context passed decides the store used by
     * every instance.
     */
    private static SharedPreferences preferences;

    public CustomScenePreference(final Context aContext) {
        context = aContext;

        // API 11 and up opens the file private with MODE_MULTI_PROCESS added; older releases open
        // it MODE_WORLD_READABLE.
        if (Build.VERSION.SDK_INT >= 11) {
            preferences = context.getSharedPreferences("scene_description_history", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
        } else {
            preferences = context.getSharedPreferences("scene_description_history", Context.MODE_WORLD_READABLE);
        }
    }

    /**
     * 取出存在SharePreference的数据
     */
    public <T> List<T> loadScenes(final String preName) {
        Map<String, ?> mp = preferences.getAll();
        List<T> list = new ArrayList<T>();
        for (Object value : mp.values()) {
            // Every value is cast to String; a value that fails to decode or deserialize is
            // printed and skipped, not returned.
            String str = (String) value;
            byte[] b = Base64.decode(str.getBytes(), Base64.DEFAULT);
            ByteArrayInputStream bis = new ByteArrayInputStream(b);
            ObjectInputStream ois;
            try {
                ois = new ObjectInputStream(bis);
                T object = (T) ois.readObject();
                list.add(object);
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

        ArrayList<T> listHistory = new ArrayList<T>();
        listHistory.addAll(list);
        // The comparator casts each element to SceneStore, so T must be SceneStore for the sort to
        // succeed.
        Collections.sort(listHistory, new SceneStoreComparator());
        list.clear();
        list.addAll(listHistory);

        return list;
    }

    /**
     * 存入一个对象里
     */
    public void saveScene(final String preName, final Object obj) {
        SharedPreferences.Editor editor = null;
        if (preferences != null) {
            editor = preferences.edit();
        }

        List<SceneStore> list = loadScenes("scene_description_history");
        // Example: with 15 stored, the last and oldest is removed before the new one is written,
        // leaving 15; the key is built as id + "_scene_description", so it matches only entries
        // saved under that form of preName.
        if (list.size() > 14) {
            removeObjectPre(list.get(list.size() - 1).getId() + "_scene_description");
        }
        if (editor != null) {
            if (obj != null) {
                SceneStore sceneStore = (SceneStore) obj;
                sceneStore.setSaveTime(getCurrentTime());
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos;
                try {
                    oos = new ObjectOutputStream(baos);
                    oos.writeObject(sceneStore);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                editor.putString(preName, new String(Base64.encode(baos
                        .toByteArray(), Base64.DEFAULT)));
            }

            editor.commit();
        }
    }

    /**
     * 删除sharedPreference里的文本
     */
    public static void removeObjectPre(final String preName) {
        SharedPreferences.Editor editor = null;

        if (preferences != null) {
            editor = preferences.edit();
        }

        editor.remove(preName);
        editor.commit();
    }

    private long getCurrentTime() {
        return (new Date()).getTime();
    }
}
