/*
 * Holds one page of comments: the total count, the list for this page, and whether more remain.
 */
package com.oblarel.net.bean;

import java.util.ArrayList;

public class UserInfoComments {
	private int totalCount;
	/**
	 * Has no default list, so getCommentList returns null until setCommentList is called.
	 */
	private ArrayList<UserInfoComment> commentList;
	private boolean hasMore;

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public ArrayList<UserInfoComment> getCommentList() {
		return commentList;
	}

	public void setCommentList(ArrayList<UserInfoComment> commentList) {
		this.commentList = commentList;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

}
