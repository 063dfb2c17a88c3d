/*
 * Keeps two most-recent-first lists of at most five strings in the "search_history" store, one for
 * search keywords and one for destinations. Each add reads its list back with readValue, moves or
 * inserts the entry at the front, trims to five, and writes the list back as the string from
 * serializeToJson.
 */
package com.oblarel.sharepreferences;

import java.util.ArrayList;
import java.util.List;

public class HomePageSearchHistoryPreferences extends PreferencesWriter {
    private static HomePageSearchHistoryPreferences instance;

    @Override
    protected String getPreferenceName() {
        return "search_history";
    }

    @Override
    protected void onVersionChanged(int aVersionCode) {

    }

    public static HomePageSearchHistoryPreferences getInstance() {
        if (instance == null) {
            synchronized (HomePageSearchHistoryPreferences.class) {
                if (instance == null) {
                    instance = new HomePageSearchHistoryPreferences();
                }
            }
        }
        return instance;
    }

    /**
     * Example: [a,b,c,d,e] plus f gives [f,a,b,c,d,e], then index 5 is dropped, leaving
     * [f,a,b,c,d]; adding c instead moves it to the front, [c,a,b,d,e], with no trim needed.
     */
    public void add(String localKeyword){
        String keyList = "key_list";
        List<String> list = (List<String>) readValue(keyList, new ArrayList<String>());
        if(!list.contains(localKeyword)){
            list.add(0, localKeyword);
            if(list.size() > 5){
                list.remove(5);
            }
        }else {
            list.remove(localKeyword);
            list.add(0, localKeyword);
        }
        writeString(keyList, serializeToJson(list));
    }

    public List<String> getSearchHistory(){
        String keyList = "key_list";
        // The empty ArrayList is the default when nothing has been stored yet.
        return (List<String>) readValue(keyList, new ArrayList<String>());
    }

    public void addDestinationKey(String key) {
        String keyList = "key_destination_list";
        List<String> list = (List<String>) readValue(keyList, new ArrayList<String>());
        if(!list.contains(key)){
            list.add(0, key);
            if(list.size() > 5){
                list.remove(5);
            }
        }else {
            list.remove(key);
            list.add(0, key);
        }
        writeString(keyList, serializeToJson(list));
    }

    public List<String> getDestinationHistory(){
        String destinationList = "key_destination_list";
        return (List<String>) readValue(destinationList, new ArrayList<String>());
    }
}
