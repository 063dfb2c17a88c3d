package com.oblarel.net.bean;

import java.util.List;

/**
 * A page of users.
 */
public class NetUsers {
    public boolean hasMore;
    public List<NetUser> netUsers;
}
