package com.oblarel.net.apache;

/**
 * A request parameter: a form field or query parameter, or for uploads a part name and the path
 * of the file to send.
 */
public interface NameValuePair {

    String getName();

    String getValue();
}
