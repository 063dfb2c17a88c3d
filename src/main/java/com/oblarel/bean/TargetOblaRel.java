/*
 * Holds a linked target parsed from a JSON string: title, link, departure place, icon kind, cover,
 * prices, title prefix, numeric type and id. Only title, url and cover can be read back through
 * getters; the other fields can only be set.
 */
package com.oblarel.bean;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class TargetOblaRel implements Serializable {
	private String title;
	private String url;
	private String departPlace;
	private String iconType;
	private String cover;
	private String marketPrice;
	private String minPrice;
	private int type;
	private long id;
	private String titlePreFix;

	public TargetOblaRel(){
	}

	/**
	 * Null or empty text leaves every field at its default. Malformed JSON fails in the JSONObject
	 * constructor before any field is assigned, so every field stays default; the json != null
	 * check always passes.
	 */
	public TargetOblaRel(String targetInfo) {
		if (!TextUtils.isEmpty(targetInfo)) {
			try {
				JSONObject json = new JSONObject(targetInfo);
				if (json != null) {
					title = json.optString("title");
					url = json.optString("url");
					departPlace = json.optString("depart_place");
					iconType = json.optString("icon_type");
					cover = json.optString("cover");
					// Prices are kept as text, as the JSON gives them, or as strings that
					// optString builds from numbers.
					marketPrice = json.optString("market_price");
					minPrice = json.optString("min_price");
					titlePreFix = json.optString("title_prefix");
					type =json.optInt("type");
					id =json.optLong("id");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	/** The target's title, as the share pages show it. */
	public String getText() {
		return title;
	}

	/**
	 * Returns the title, like getTitle and getText.
	 */
	public String getTarget() {
		return title;
	}

	/** The address the target links to. */
	public String getAddress() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setDepartPlace(String departPlace) {
		this.departPlace = departPlace;
	}

	public void setIconType(String iconType) {
		this.iconType = iconType;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public void setMarketPrice(String marketPrice) {
		this.marketPrice = marketPrice;
	}

	public void setMinPrice(String minPrice) {
		this.minPrice = minPrice;
	}
 
	public void setType(int type) {
		this.type = type;
	}

	public void setId(long id) {
		this.id = id;
	}
 
	public void setTitlePreFix(String titlePreFix) {
		this.titlePreFix = titlePreFix;
	}
}
