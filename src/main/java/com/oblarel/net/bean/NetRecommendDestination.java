package com.oblarel.net.bean;

import java.util.List;

/**
 * The summary of a recommended destination: a sequence of text and image items.
 */
public class NetRecommendDestination {
    public List<Item> items;

    /**
     * One item; mode tells which field holds its content ("image" for image).
     */
    public static class Item {
        public String mode;
        public String text;
        public List<NetDestinationV2.Image> image;
    }
}
