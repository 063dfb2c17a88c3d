package com.oblarel.net.bean;

/**
 * The envelope of the city hunter service's answers: status 0 means success, data holds the
 * payload and message the server's text on failure.
 */
public class NetCityHunterBase<T> {
    public int status;
    public String message;
    public T data;
}
