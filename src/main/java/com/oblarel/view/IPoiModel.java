package com.oblarel.view;

import java.util.HashMap;

/**
 * Data source of the POI picker: nearby POIs of one or more points, and keyword search.
 */
public interface IPoiModel {

    /**
     * Callback of the POI picker screen, which receives results as onPoiResult / onPoiError.
     */
    interface PoiModelCallback<T> extends com.oblarel.view.PoiModelCallback<T> {
        void onPoiResult(T result, int infoType);

        void onPoiError(int errorCode, String errorMsg, int infoType);

        @Override
        default void onSuccess(T result, int requestType) {
            onPoiResult(result, requestType);
        }

        @Override
        default void onFailure(int errorCode, String errorMsg, int requestType) {
            onPoiError(errorCode, errorMsg, requestType);
        }
    }

    void queryPois(HashMap<Double, Double> coords, PoiModelCallback<Object> callback, int requestType);

    void searchPois(String keyword, int searchType, double latitude, double longitude,
                    int searchRadius, int pageSize, PoiModelCallback<Object> callback, int requestType);

    default void loadNearbyPois(HashMap<Double, Double> coords, PoiModelCallback<Object> callback, int requestType) {
        queryPois(coords, callback, requestType);
    }
}
