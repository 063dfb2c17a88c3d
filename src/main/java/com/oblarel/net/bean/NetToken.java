package com.oblarel.net.bean;

import java.io.Serializable;

/**
 * An API access token; requests send it as "type token".
 */
public class NetToken implements Serializable {
    public String token;
    public String type;
    public long expiresIn;
}
