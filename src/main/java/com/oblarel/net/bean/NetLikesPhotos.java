package com.oblarel.net.bean;

import java.util.List;

/**
 * A page of liked or explored photos.
 */
public class NetLikesPhotos {
    public List<NetTrack> netTracks;
    public int nextStart;
    public String last_modified;
}
