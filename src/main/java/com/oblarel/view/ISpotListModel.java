package com.oblarel.view;

import android.support.annotation.NonNull;

/**
 * spot list model接口
 */

public interface ISpotListModel {

    /**
     * load spot data
     *
     * @param requestedPage the number of page that you want to load
     */
    void loadSpotsByPage(int requestedPage,SpotListModelCallback<Object> callback,int requestCode);
    /**
     * load spot data
     *
     * @param requestedPage the number of page that you want to load
     */
    void loadSpots(String keyword,int searchType,int requestedPage,SpotListModelCallback<Object> callback,int requestCode);

    /**
     * load spot data
     *
     * @param requestedPage the number of page that you want to load
     */
    void loadSpotsByKeyword(String centerLocation,int requestedPage,SpotListModelCallback<Object> callback,int requestCode);


    /**
     * Shared by all three loaders. Each reply carries back the requestCode given with its call, so
     * replies can be matched to requests.
     */
    interface  SpotListModelCallback<T>{

        /**
         * The result is annotated non-null. Loaders declare T as Object, so callers must cast.
         */
        void onSuccess(@NonNull T mSpotList,int requestCode);

        void onError(int errorCode, String errorMessage,int requestCode);
    }
}
