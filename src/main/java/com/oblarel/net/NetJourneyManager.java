/*
 * Turns Flight and Hotel beans into name-value pairs and queues trip itinerary changes through one
 * HttpCommCenter. Adding an item targets a path under the trip id through addTask with a trailing
 * true. Updating sends the same pairs to the item's own path through addPostTask, and removal
 * hands that same item path to addRequestTask with no pairs. Dates go out as yyyy-MM-dd text from
 * Utility.formatDateWithPattern, and replies reach only the listener, keyed by requestId.
 */
package com.oblarel.net;

import android.content.Context;

import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;
import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;
import com.oblarel.utility.Utility;

import java.util.ArrayList;
import java.util.List;

public class NetJourneyManager {
    private HttpCommCenter commCenter;

    public NetJourneyManager(Context context) {
        this.commCenter = new HttpCommCenter(context);
    }

    /**
     * Only the flight number and departure date are sent. flight is dereferenced at once, so a
     * null flight throws before anything is queued.
     */
    public void addFlight(long tripId, Flight flight, int requestId,
                          HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("flight", flight.flightNo));
        params.add(new BasicNameValuePair("departure_date",
                                          Utility.formatDateWithPattern(flight.flightTime, "yyyy-MM-dd")));
        // tripId goes into the path, so 42 gives trips/42/flights/.
        String url = String.format("http://api.travel-service.example/trips/%s/flights/", tripId);
        this.commCenter.addTask(url, params, null, listener, requestId, true);
    }

    public void addHotel(long tripId, Hotel hotel, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = buildHotelParams(hotel);
        String url = String.format("http://api.travel-service.example/trips/%s/hotels/", tripId);
        // The trailing true matches addFlight and addHaveBeenTo; the update and remove calls use
        // other commCenter methods.
        this.commCenter.addTask(url, params, null, listener, requestId, true);
    }

    /**
     * Uses the same path as updateHotel; the two actions differ only by the commCenter method.
     */
    public void removeHotel(long hotelId, int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/trips/hotels/%s/", hotelId);
        this.commCenter.addRequestTask(url, listener, requestId);
    }

    public void updateHotel(long hotelId, Hotel hotel, int requestId,
                            HttpTask.EventListener listener) {
        List<NameValuePair> params = buildHotelParams(hotel);
        String url = String.format("http://api.travel-service.example/trips/hotels/%s/", hotelId);
        this.commCenter.addPostTask(url, params, null, listener, requestId);
    }

    /**
     * Shared by addHotel and updateHotel so that both send the same six fields in the same order.
     */
    public List<NameValuePair> buildHotelParams(Hotel hotel) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("hotel_id", String.valueOf(hotel.hotelId)));
        // verified is sent as 1 or 0, not as true or false.
        String value = "0";
        if (hotel.verified) {
            value = "1";
        }
        params.add(new BasicNameValuePair("hotel_verified", value));
        params.add(new BasicNameValuePair("check_in_date",
                                          Utility.formatDateWithPattern(hotel.checkInDate, "yyyy-MM-dd")));
        params.add(new BasicNameValuePair("check_out_date",
                                          Utility.formatDateWithPattern(hotel.checkOutDate, "yyyy-MM-dd")));
        // Keeps the text before the first comma: "EUR,Euro" sends EUR, and a value with no comma
        // is sent whole. A null currency throws NullPointerException.
        params.add(new BasicNameValuePair("currency", hotel.currency.split(",")[0]));
        params.add(new BasicNameValuePair("fee", String.valueOf(hotel.fee) + ""));
        return params;
    }

    /**
     * Sends the same two fields as addFlight, but to the flight's own path through addPostTask.
     */
    public void updateFlight(long flightId, Flight flight, int requestId,
                             HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("flight", flight.flightNo));
        params.add(new BasicNameValuePair("departure_date",
                                          Utility.formatDateWithPattern(flight.flightTime, "yyyy-MM-dd")));
        String url = String.format("http://api.travel-service.example/flights/%s/", flightId);
        this.commCenter.addPostTask(url, params, null, listener, requestId);
    }

    public void removeFlight(long flightId, int requestId, HttpTask.EventListener listener) {
        String url = String.format("http://api.travel-service.example/flights/%s/", flightId);
        this.commCenter.addRequestTask(url, listener, requestId);
    }

    /**
     * The two cities travel as pairs through addPostTask, arrival first, rather than in the info
     * path's query.
     */
    public void getFlightInfo(long flightId, String departureCity,
            String arrivalCity, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("arrival_city", arrivalCity));
        params.add(new BasicNameValuePair("departure_city", departureCity));
        String url = String.format("http://api.travel-service.example/flights/%s/info/", flightId);
        this.commCenter.addPostTask(url, params, null, listener, requestId);
    }

    /**
     * Airport ids are longs turned into text by concatenation, so 1234 becomes "1234".
     */
    public void getFlightAirports(long flightId, long departureAirport,
            long arrivalAirport, int requestId, HttpTask.EventListener listener) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("arrival_airport", arrivalAirport + ""));
        params.add(new BasicNameValuePair("departure_airport", departureAirport + ""));
        String url = String.format("http://api.travel-service.example/flights/%s/airports/", flightId);
        this.commCenter.addPostTask(url, params, null, listener, requestId);
    }
}
