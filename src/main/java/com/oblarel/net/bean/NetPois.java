/*
 * Holds one page of pois with a more-results flag and tracks which single poi is selected.
 */
package com.oblarel.net.bean;

import java.util.List;

public class NetPois {
	public boolean hasMore;
	public List<NetPoi> pois;
	private NetPoi mSelectedPoi;
	
	public NetPoi getmSelectedPoi() {
		return mSelectedPoi;
	}

	public void setmSelectedPoi(NetPoi mSelectedPoi) {
		this.mSelectedPoi = mSelectedPoi;
	}

	/**
	 * Matches on netId; with duplicates, the last match becomes mSelectedPoi. A null list changes
	 * nothing.
	 */
	public void checkPoi(NetPoi poi){
		if (pois != null) {
			for (NetPoi netPoi : pois) {
				if (netPoi.netId == poi.netId) {
					netPoi.setChecked(true);
					mSelectedPoi = netPoi;
				} else {
					netPoi.setChecked(false);
				}
			}
		}
		
	}
}
