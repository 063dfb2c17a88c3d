/*
 * Builds a spot record from a server JSON object: counters, text, name, share link, centre point,
 * region, a nested place record and an ordered list of detail entries, along with a validity flag.
 * The JSON constructor reads every field with opt calls, so missing keys fall back to defaults
 * instead of failing, and it tags the first and last details in the list. The three-argument
 * constructor adds day-grouping values on top, and copy builds a separate record from an existing
 * one. NetPoi is the plain holder that parsePoi fills from the nested place JSON.
 */
package com.oblarel.bean;

import android.text.TextUtils;

import com.oblarel.utility.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotList implements Serializable {
	private int commentsCount;

	private int viewCount;

	private int favoriteCount;

	private String spot_id;

	private String date_tour;
	
	private boolean isFirst;
	
	private String dayTime;

	private String text;

	private String spot_name;

	private double lat;

	private double lng;

	private String share_url;

	private String primary;

	private String secondary;

	/**
	 * Starts true in both constructors; only the JSON constructor clears it, when parsing throws
	 * or when there are no details and no text.
	 */
	private boolean isValide;

	private boolean isLiked;

	/**
	 * Null until the JSON constructor runs with a non-null object, copy sets a fresh list, or
	 * getDetailList is first called; after that it is a list, possibly empty.
	 */
	private List<SpotDetail> detail_list;

	private NetPoi poi;

	private boolean is_hiding_location;

	private String location_alias;

	private TargetOblaRel target;

	public SpotList(JSONObject jsonObject) {
		// Validity is set before parsing. A null object leaves the spot counted as valid; an
		// exception part-way through marks it invalid.
		isValide = true;
		try {
			if (jsonObject != null) {
				spot_id = jsonObject.optString("spot_id");
				commentsCount = jsonObject.optInt("comments_count");
				favoriteCount = jsonObject.optInt("recommendations_count");
				viewCount = jsonObject.optInt("view_count");
				isLiked = jsonObject.optBoolean("is_liked");
				
				Logger.debug("dis", "parse favoriteCount = " + favoriteCount + " , commentsCount = " + commentsCount);

				date_tour = jsonObject.optString("date_tour");
				text = jsonObject.optString("text");
				spot_name = jsonObject.optString("spot_name");
				// When share_url is absent the result is the bare prefix, not null.
				share_url = "http://web.travel-app.example/" + jsonObject.optString("share_url");
				JSONObject latLngJson = jsonObject.optJSONObject("center_point");
				// Both coordinates must be present and non-null, or neither is read and lat and
				// lng stay 0.
				if (latLngJson != null && !latLngJson.isNull("lat") && !latLngJson.isNull("lng")) {
					lat = latLngJson.optDouble("lat");
					lng = latLngJson.optDouble("lng");
				}

				JSONObject regionJson = jsonObject.optJSONObject("region");
				if (regionJson != null) {
					// optString gives an empty string when a key is absent, so parsing continues.
					primary = regionJson.optString("primary");
					secondary = regionJson.optString("secondary");
				}
				
				// optString turns a nested object into its JSON text, which parsePoi parses again.
				// If that text does not parse, parsePoi still returns a NetPoi with default
				// fields, so poi is not null after this line.
				poi = parsePoi(jsonObject.optString("poi"));

				is_hiding_location = jsonObject.optBoolean("is_hiding_location");
				location_alias = jsonObject.optString("location_alias");

				detail_list = new ArrayList<SpotDetail>();
				JSONArray detailArray = jsonObject.optJSONArray("detail_list");
				if (detailArray != null) {
					JSONObject detailJson;
					SpotDetail spotDetail;
					// A single detail gets both flags, since i == 0 and i + 1 == length both hold.
					// The first entry is also kept as spotDetail. Example: three details get
					// first/last flags (true,false), (false,false), (false,true).
					for (int i = 0; i < detailArray.length(); i++) {
						detailJson = detailArray.optJSONObject(i);
						spotDetail = new SpotDetail(detailJson);
						if (i == 0){
							spotDetail.setFirst(true);
							setSpotDetail(spotDetail);
						}
						else 
							spotDetail.setFirst(false);
						
						if (i + 1 == detailArray.length())
							spotDetail.setLast(true);
						else
							spotDetail.setLast(false);
							
						detail_list.add(spotDetail);
					}
				}
				// detail_list is always non-null here, so the check reduces to this: no details
				// together with empty or null text make the spot invalid. A spot with text but no
				// details stays valid.
				if ((detail_list == null || detail_list.isEmpty()) && TextUtils.isEmpty(text)) {
					isValide = false;
				}
			}

		} catch (Exception e) {
			// Any exception above lands here; fields assigned before it keep their values.
			isValide = false;
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses first, then overlays the grouping values; an empty or null dayTime leaves the field
	 * null rather than storing an empty string.
	 */
	public SpotList(JSONObject jsonObject, String dayTime, boolean isFirst){
		this(jsonObject);
		
		this.isFirst = isFirst;
		if (!TextUtils.isEmpty(dayTime))
			this.dayTime = dayTime;
	}
	
	/**
	 * The detail list is a new list holding the same SpotDetail objects, while poi and target are
	 * shared references, so edits to them show in both records. spotDetail and the three display
	 * fields are not carried over, and validity comes from the no-argument constructor, so the
	 * copy is always valid. Calling getDetailList on the source also gives it an empty list if it
	 * had none.
	 */
	public static SpotList copy(SpotList srcSpotList){
		SpotList dstSpotList = new SpotList();
		dstSpotList.setFavoriteCount(srcSpotList.getFavoriteCount());
		dstSpotList.setCommentsCount(srcSpotList.getCommentsCount());
		dstSpotList.setViewCount(srcSpotList.getViewCount());
		dstSpotList.setLiked(srcSpotList.isLiked());
		
		dstSpotList.spot_id = srcSpotList.getSpotId();
		dstSpotList.date_tour = srcSpotList.getDateTour();
		dstSpotList.text = srcSpotList.getText();
		dstSpotList.spot_name = srcSpotList.getSpotName();
		dstSpotList.lat = srcSpotList.getLat();
		dstSpotList.lng = srcSpotList.getLng();
		dstSpotList.poi = srcSpotList.getPoi();
		dstSpotList.share_url = srcSpotList.getShareUrl();
		
		dstSpotList.isFirst = srcSpotList.isFirst();
		dstSpotList.dayTime = srcSpotList.getDayTime();
		
		dstSpotList.detail_list = new ArrayList<SpotDetail>();
		dstSpotList.detail_list.addAll(srcSpotList.getDetailList());
		
		dstSpotList.primary = srcSpotList.getPrimary();
		dstSpotList.secondary = srcSpotList.getSecondary();
		
		dstSpotList.is_hiding_location = srcSpotList.is_hiding_location;
		dstSpotList.location_alias = srcSpotList.getLocationAlias();
		dstSpotList.setTarget(srcSpotList.getTarget());
		return dstSpotList;
	}

	public SpotList() {
		isValide = true;
	}

	public String getSpotId() {
		return spot_id;
	}

	public void setSpot_id(String spot_id) {
		this.spot_id = spot_id;
	}

	public String getDateTour() {
		return date_tour;
	}

	public void setDourDate(String date_tour) {
		this.date_tour = date_tour;
	}

	public String getText() {
		return text;
	}

	public String getSpotName() {
		return spot_name;
	}

	public String getShareUrl() {
		return share_url;
	}

	public void setShare_url(String share_url) {
		this.share_url = share_url;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public TargetOblaRel getTarget() {
		return target;
	}

	public void setTarget(TargetOblaRel target) {
		this.target = target;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLng(double lng) {
		this.lng = lng;
	}

	/**
	 * Creates the list on first use so callers never receive null, even on a record made with the
	 * no-argument constructor.
	 */
	public List<SpotDetail> getDetailList() {
		if (detail_list == null) {
			detail_list = new ArrayList<SpotDetail>();
		}
		return detail_list;
	}

	/** A spot with a name of its own is an album of that name. */
	public boolean hasAlbum() {
		return !TextUtils.isEmpty(spot_name);
	}

	public NetPoi getPoi() {
		return poi;
	}
	
	public boolean isFirst() {
		return isFirst;
	}

	public String getDayTime() {
		return dayTime;
	}

	public void setFirst(boolean isFirst) {
		this.isFirst = isFirst;
	}

	public void setDayTime(String dayTime) {
		this.dayTime = dayTime;
	}

	/**
	 * Holds the first entry of detail_list after JSON parsing; null when the list was empty or the
	 * record was built another way.
	 */
	public SpotDetail getSpotDetail() {
		return spotDetail;
	}

	public void setSpotDetail(SpotDetail spotDetail) {
		this.spotDetail = spotDetail;
	}

	private SpotDetail spotDetail;
	
	public String getPrimary() {
		return primary;
	}

	public String getSecondary() {
		return secondary;
	}

	private boolean isOnlyShowImage;
	private boolean isDetailFirst;
	private List<SpotDetail> detailThreeList;

	public void setOnlyShowImage(boolean isOnlyShowImage) {
		this.isOnlyShowImage = isOnlyShowImage;
	}

	public void setDetailFirst(boolean isDetailFirst) {
		this.isDetailFirst = isDetailFirst;
	}

	public void setDetailThreeList(List<SpotDetail> detailThreeList) {
		this.detailThreeList = detailThreeList;
	}

	public void setPrimary(String primary) {
		this.primary = primary;
	}

	public void setSecondary(String secondary) {
		this.secondary = secondary;
	}

	public void setPoi(NetPoi poi) {
		this.poi = poi;
	}

	public boolean isHidingLocation() {
		return is_hiding_location;
	}

	public void setIs_hiding_location(boolean is_hiding_location) {
		this.is_hiding_location = is_hiding_location;
	}

	public String getLocationAlias() {
		return location_alias;
	}

	/** The place name the user gave instead of the POI, which is then hidden. */
	public void setLocation_alias(String location_alias) {
		this.location_alias = location_alias;
	}
	
	/**
	 * Only building the JSONObject can throw, so when the text does not parse, every field keeps
	 * its default: null strings, zero numbers, false flags.
	 */
	public NetPoi parsePoi(String poiStr) {
		NetPoi poi = new NetPoi();
		try {
			JSONObject jsonObj = new JSONObject(poiStr);

			// The same id key fills netId as a number and sId as text; the id field itself is
			// never set here. If id is not numeric, optLong yields 0 while sId still holds the
			// text.
			poi.netId = jsonObj.optLong("id");
			poi.province = jsonObj.optString("province");
			poi.category = jsonObj.optInt("category");
			// optDouble without a fallback gives NaN for a missing fee, while distance below falls
			// back to 0.
			poi.fee = jsonObj.optDouble("fee");
			poi.tel = jsonObj.optString("tel");
			poi.description = jsonObj.optString("description");
			poi.city = jsonObj.optString("city");
			poi.country = jsonObj.optString("country");
			poi.spot_region = jsonObj.optString("spot_region");
			poi.time_open = jsonObj.optString("time_open");
			poi.time_closed = jsonObj.optString("time_closed");
			poi.address = jsonObj.optString("address");
			poi.name = jsonObj.optString("name");
			poi.currency = jsonObj.optString("currency");
			poi.verified = jsonObj.optBoolean("verified");
			poi.cover = jsonObj.optString("cover");
			poi.distance = jsonObj.optDouble("distance", 0);
			poi.wishToGoCount = jsonObj.optInt("wish_to_go_count");
			poi.visitedCount = jsonObj.optInt("visited_count");
			poi.sId = jsonObj.optString("id");
			poi.sType = jsonObj.optString("type");

			// Coordinates come only from the nested location object; without it lat and lng keep
			// their declared 0.
			JSONObject locationObj = jsonObj.optJSONObject("location");
			if (locationObj != null) {
				poi.lat = locationObj.optDouble("lat");
				poi.lng = locationObj.optDouble("lng");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return poi;
	}

	/**
	 * Public-field holder for a place; parsePoi fills most fields, while date_added,
	 * is_hiding_location, location_alias, tripId and isChecked are never set by it.
	 */
	public static class NetPoi implements Serializable, Cloneable {
		public long id;
		public String province;
		public int category;
		public double fee;
		public String tel;
		public String description;
		public String city;
		public String country;
		public String spot_region;
		public String time_open;
		public String time_closed;
		public String address;
		public String name;
		public String currency;
		public boolean verified;
		public String cover;
		public double lat = 0;
		public double lng = 0;
		public double distance;
		public int wishToGoCount;
		public int visitedCount;
		public String sId;
		public String sType;

		public long date_added;
		public boolean is_hiding_location;
		public String location_alias;
		public long netId;
		public int tripId;

		private boolean isChecked;

	}

	public int getCommentsCount() {
		return commentsCount;
	}

	public void setCommentsCount(int commentsCount) {
		this.commentsCount = commentsCount;
	}

	public int getFavoriteCount() {
		return favoriteCount;
	}

	public void setFavoriteCount(int favoriteCount) {
		this.favoriteCount = favoriteCount;
	}

	public boolean isLiked() {
		return isLiked;
	}

	public void setLiked(boolean isLiked) {
		this.isLiked = isLiked;
	}

	public void setText(String text) {
		this.text = text;
	}

	public boolean isValid() {
		return isValide;
	}

	public void setValide(boolean isValide) {
		this.isValide = isValide;
	}

	public int getViewCount() {
		return viewCount;
	}

	public void setViewCount(int viewCount) {
		this.viewCount = viewCount;
	}

}
