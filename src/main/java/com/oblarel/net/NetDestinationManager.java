/*
 * Builds request URLs for the destination, search, route-map and place-list endpoints and hands
 * each one, with the caller's requestId and listener, to a single HttpCommCenter created from the
 * Context. Every method returns at once, and results reach the caller only through the listener,
 * so requestId is what lets one listener tell replies apart. Path and query values go in through
 * String.format's %s, which writes numbers and booleans as their plain text. Only the search
 * keyword passes through encodeQueryValue first. The two point-of-interest lists add coordinates
 * only when neither equals a sentinel.
 */
package com.oblarel.net;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class NetDestinationManager {
    /**
     * Shared by every method in this class; each NetDestinationManager instance creates its own
     * HttpCommCenter.
     */
    private HttpCommCenter commCenter;

    public NetDestinationManager(Context context) {
        this.commCenter = new HttpCommCenter(context);
    }

    /**
     * Wish-to-go add and remove differ only in the last path segment, and both queue through
     * addTask with null for the two middle arguments.
     */
    public void addWishToGo(String type, String id, int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/tinysites/v2/sites/%s/%s/wish_to_go/add/",
                type, id);
        this.commCenter.addTask(url, null, null, listener, requestId);
    }

    public void removeWishToGo(String type, String id, int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/tinysites/v2/sites/%s/%s/wish_to_go/remove/",
                type, id);
        this.commCenter.addTask(url, null, null, listener, requestId);
    }

    /**
     * Example: keyword "new york", start 0, count 20 and dataType "trip" give
     * ?key=new+york&start=0&count=20&data_type=trip, because URLEncoder turns the space into a
     * plus; dataType is inserted as given.
     */
    public void search(String keyword, int start, int count, String dataType, int requestId,
                       HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/v2/search/?key=%s&" +
                "start=%s&count=%s&data_type=%s", encodeQueryValue(keyword), start, count, dataType);
        this.commCenter.addGetTask(url, listener, requestId);
    }

    public void getPlace(String placeType, String placeId, int requestId,
                         HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/destination/place/%s/%s/", placeType,
                placeId);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    public void getPlaceTrips(String placeType, String placeId, int start, int count,
                              int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/v2/destination/place/" +
                "%s/%s/trips/?start=%s&count=%s", placeType, placeId, start, count);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    /**
     * getLocaters is written by %s as true or false, so the query ends in gallery_mode=true or
     * gallery_mode=false.
     */
    public void getPlacePhotos(String placeType, String placeId, int start, int count,
                               boolean getLocaters, int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/destination/place/" +
                "%s/%s/photos/?start=%s&count=%s&gallery_mode=%s", placeType, placeId, start, count,
                getLocaters);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    /**
     * Unlike the point-of-interest lists, this one always sends both coordinates, formatted by %s,
     * so 2000 is passed on like any other value.
     */
    public void getPlaceCities(String placeType, String placeId, long start, String sort,
                               double latitude, double longitude, int count, int requestId,
                               HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/destination/place/%s/%s/" +
                "cities/?start=%s&count=%s&sort=%s&latitude=%s&longitude=%s",
                placeType, placeId, start, count, sort, latitude, longitude);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    /**
     * category becomes a path segment, and trip is sent as shift=true or shift=false.
     */
    public void getPlacePois(String placeType, String placeId, String category, String sort,
                             double latitude, double longitude, long start, int count, boolean trip,
                             int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/destination/place/%s/%s/pois/%s/" +
                "?start=%s&count=%s&sort=%s&shift=%s", placeType, placeId, category, start, count,
                sort, trip);
        // 2000 marks an unknown position
        if (latitude != 2000 && longitude != 2000) {
            // Example: latitude 31.2 and longitude 121.5 append &latitude=31.2&longitude=121.5. If
            // either value equals 2000 the query stops after shift, so a known latitude is never
            // sent on its own.
            url += ("&latitude=" + latitude + "&longitude=" + longitude);
        }
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    public void getNearbyPois(String placeType, String placeId, String category, String sort,
                              double latitude, double longitude, long start, int count, boolean trip,
                              int requestId, HttpTask.EventListener listener) {
        // Same query and coordinate rule as getPlacePois, but the path has nearbypoi before the
        // type, id and category segments.
        String url = String.format("http://api.travel-service.example/destination/place/nearbypoi/%s/%s/%s/" +
                "?start=%s&count=%s&sort=%s&shift=%s", placeType, placeId, category, start, count, sort,
                trip);
        // 2000 marks an unknown position
        if (latitude != 2000 && longitude != 2000) {
            url += ("&latitude=" + latitude + "&longitude=" + longitude);
        }
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    public void getPlaceLocation(String placeType, String placeId, int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/destination/place/%s/%s/location/", placeType,
                placeId);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    public void addHaveBeenTo(String placeType, String placeId, int requestId,
                              HttpTask.EventListener listener) {
        // Add and remove use this exact path. The action is chosen only by the commCenter call:
        // addTask with a trailing true here, and addRequestTask in removeHaveBeenTo.
        String url = String.format("http://api.travel-service.example/tinysites/v2/sites/%s/%s/have_been_to/",
                placeType, placeId);
        this.commCenter.addTask(url, null, null, listener, requestId, true);
    }

    public void removeHaveBeenTo(String placeType, String placeId, int requestId,
                                 HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/tinysites/v2/sites/%s/%s/have_been_to/",
                placeType, placeId);
        this.commCenter.addRequestTask(url, listener, requestId);
    }
    
    public void getLastModified(int requestId, HttpTask.EventListener listener) {
        this.commCenter.addUrlTask("http://api.travel-service.example/destination/last_modified/", listener, requestId);
    }
    
    public void getRouteMapSummary(String id, int requestId, HttpTask.EventListener listener) {
        this.commCenter.addUrlTask(String.format("http://api.travel-service.example/route_maps/%s/summary/", id), 
                listener, requestId);
    }
    
    /**
     * The only method here that takes an EventListenerV2, so addUrlTask has a form that accepts
     * it. The path differs from the summary and info requests by the download=1 query.
     */
    public void downloadRouteMap(String id, int requestId, HttpTask.EventListenerV2 listener) {
        this.commCenter.addUrlTask(String.format("http://api.travel-service.example/route_maps/%s/" +
                "?download=1", id), listener, requestId);
    }
    
    public void getRouteMapInfo(String id, int requestId, HttpTask.EventListener listener) {
        this.commCenter.addUrlTask(String.format(
                "http://api.travel-service.example/route_maps/%s/info/", id), listener, requestId);
    }
    
    /**
     * ids is inserted verbatim, so a caller batching several route maps must already have joined
     * them into one string in the form the endpoint reads.
     */
    public void getRouteMapsLastModified(String ids, int requestId, HttpTask.EventListener listener) {
        this.commCenter.addUrlTask(String.format(
                "http://api.travel-service.example/route_maps/bulk/last_modified/?ids=%s", ids), 
                listener, requestId);
    }
    
    public void getTripsLastModified(String ids, int requestId, HttpTask.EventListener listener) {
        this.commCenter.addUrlTask(String.format("http://api.travel-service.example/trips/" +
                "bulk/last_modified/?ids=%s", ids), listener, requestId);
    }

    public void getPlaceDetail(String placeType, String placeId, int requestId, HttpTask.EventListener
            listener) {
        String url = String.format("http://api.travel-service.example/destination/place/%s/%s/", placeType
                , placeId);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    /**
     * start is a String here and is inserted as given, while count is an int; getPlaceTips takes
     * both as Strings.
     */
    public void getPoiTrips(String poiId, String start, int count, int requestId, HttpTask.EventListener
            listener) {
        String url = String.format("http://api.travel-service.example/v2/destination/poi/%s/trips/?" +
                "start=%s&count=%s", poiId, start, count);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    public void getPlaceTips(String placeType, String placeId, String start, String count, int requestId, HttpTask.EventListener
            listener) {
        String url = String.format("http://api.travel-service.example/destination/place/%s/%s/tips/?" +
                "start=%s&count=%s", placeType, placeId, start, count);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    public void hasExperience(double latitude, double longitude, int requestId,
                              HttpTask.EventListener listener) {
        // Coordinates are formatted by %s, so 31.2 is written as 31.2 and a whole value such as
        // 30.0 as 30.0.
        String url = String.format("http://api.travel-service.example/hasexperience/?&latitude=%s&longitude=%s",
                latitude, longitude);
        this.commCenter.addUrlTask(url, listener, requestId);
    }

    /**
     * Returns null for null, so a null keyword reaches String.format and shows up in the search
     * URL as the text null.
     */
    private static String encodeQueryValue(String value) {
        if (value == null) {
            return null;
        }
        // UTF-8 is a charset every Java platform must support, so the fallback that returns the
        // unencoded text is not expected to run.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
    
    /**
     * The sites around a point; read with BeanFactory.parseSites.
     */
    public void getNearbyDestinations(double latitude, double longitude, int requestId,
                                      HttpTask.EventListener listener) {
        // Both coordinates are always sent here; there is no sentinel check.
        String url = String.format("http://api.travel-service.example/destination/nearby/?latitude=%s&longitude=%s",
                latitude, longitude);
        this.commCenter.addUrlTask(url, listener, requestId);
    }
}
