package com.oblarel.net.bean;

/**
 * An entry of the app document list returned by the city hunter service. No fields are read.
 */
public class NetAppDocument {
}
