package com.oblarel.net.bean;

/**
 * Payload of the city hunter answer to a post. No fields are read.
 */
public class NetPostReturn {
}
