/*
 * Holder of the server's answer to a single-spot request, filled through setters. getStatus and
 * getMessage return the error code and message, getTrip and getCommentList the trip and the
 * comments; content fields stay null unless their setter ran.
 */
package com.oblarel.bean;

import com.oblarel.view.SpotCommentList;

/**
 * The answer to a single-spot request: the spot, its trip and its comments, or the error status
 * and message of the server.
 */
public class OneSpot {
    /**
     * Stays 0 until setErrorCode is called.
     */
    private int errorCode;
    private String errorMessage;
    private SpotList spotList;
    private TripNew tripNew;
    private SpotCommentList spotCommentList;

    public int getStatus() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public SpotList getSpotList() {
        return spotList;
    }

    public void setSpotList(SpotList spotList) {
        this.spotList = spotList;
    }

    public TripNew getTrip() {
        return tripNew;
    }

    public void setTripNew(TripNew tripNew) {
        this.tripNew = tripNew;
    }

    public SpotCommentList getCommentList() {
        return spotCommentList;
    }

    public void setSpotCommentList(SpotCommentList spotCommentList) {
        this.spotCommentList = spotCommentList;
    }
}
