package com.oblarel.bean;

import com.oblarel.net.bean.ProductData;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of products in the destination search result (two per row, the last may hold one).
 */
public class DestinationSearchResultProduct {
    private final List<ProductData> products = new ArrayList<ProductData>();

    public void add(ProductData product) {
        products.add(product);
    }

    public List<ProductData> getProducts() {
        return products;
    }
}
