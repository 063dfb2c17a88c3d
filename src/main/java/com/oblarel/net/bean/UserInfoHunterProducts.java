/*
 * Holds one page of products: the total count, the list for this page, and whether more remain.
 */
package com.oblarel.net.bean;

import java.util.ArrayList;

public class UserInfoHunterProducts {
	private int totalCount;
	/**
	 * Has no default list, so getProductList returns null until setProductList is called.
	 */
	private ArrayList<UserInfoHunterProduct> productList;
	private boolean hasMore;
	
	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public ArrayList<UserInfoHunterProduct> getProductList() {
		return productList;
	}

	public void setProductList(ArrayList<UserInfoHunterProduct> productList) {
		this.productList = productList;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}


}
