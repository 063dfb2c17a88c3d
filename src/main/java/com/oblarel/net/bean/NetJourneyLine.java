package com.oblarel.net.bean;

import com.oblarel.bean.Flight;

import java.util.List;

/**
 * One day of a trip's schedule: flights, places with their pois, and pois without a location.
 */
public class NetJourneyLine {
    public NetDay netDay;
    public List<Flight> flight;
    public List<NetPlaces> netPlaces;
    public List<NetPoi> noloc_pois;
}
