/*
 * Thin front over OkHttpRequest.Builder: each method sets the URL, an optional tag, parameters or
 * upload files and a numeric method code, then runs the request with the listener and request
 * type. The shorter addTask and addPostTask overloads pass false for encryption and a null tag.
 * With encryption on, signParams changes the caller's list in place: it sorts the list, drops
 * pairs with an empty name or value and appends a "sign" pair, and that changed list is then sent.
 */
package com.oblarel.net;

import android.content.Context;
import android.text.TextUtils;

import com.oblarel.net.apache.BasicNameValuePair;
import com.oblarel.net.apache.NameValuePair;
import com.oblarel.net.okhttp.OkHttpRequest;
import com.oblarel.utility.EncodeUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PackageUtils;
import com.oblarel.utility.UrlUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class HttpCommCenter {
	public Context context;
	public HttpCommCenter(Context context){
		this.context = context;
	}
	public void addTask(String url, List<NameValuePair> stringParams, List<NameValuePair> file, HttpTask.EventListener listener, int type){
		addTask(url, stringParams, file, listener, type, false);
	}
	public void addTask(String url, List<NameValuePair> stringParams, List<NameValuePair> file, HttpTask.EventListener listener, int type, boolean encryption){
		addTask(url, stringParams, file, listener, type, encryption, null);
	}
	public void addTask(String url, List<NameValuePair> stringParams, List<NameValuePair> file, HttpTask.EventListener listener, int type, boolean encryption, String tag){
		Logger.i("SyncLog", "addTask"+" file = "+file+"; string = "+stringParams);
		if(encryption){
			if (Logger.isDebug()) {
				Logger.debug("TAG", "加密url = "+url);
			}
			signParams(stringParams);
		}
		// A non-empty file list selects method code 7 with upload params; a null or empty one
		// selects code 2 with string params only.
		if(file != null && file.size() > 0) {
			new OkHttpRequest.Builder().setUrl(url)
					.setTag(tag)
					.setUploadParams(file)
					.setParams(stringParams)
					.setMethod(7)
					.build().execute(listener, type);

		}else {
			new OkHttpRequest.Builder().setUrl(url)
					.setTag(tag)
					.setParams(stringParams)
					.setMethod(2)
					.build().execute(listener, type);
		}
	}


	public void addUrlTask(String url,HttpTask.EventListener listener,int type){
		// "%" must be escaped first, or the "%" in the later "%7c" would be escaped again; "a
		// b|50%" becomes "a b|50%25", then "a+b|50%25", then "a+b%7c50%25". replaceAll takes a
		// regex, hence "\\|".
		url = url.replaceAll("%", "%25");
		url = url.replaceAll(" ", "+");
		url = url.replaceAll("\\|", "%7c");
		new OkHttpRequest.Builder().setUrl(url)
				.setMethod(1)
				.build().execute(listener, type);
	}

	/**
	 * Unlike addUrlTask, the URL is sent without any escaping.
	 */
	public void addGetTask(String url, HttpTask.EventListener listener, int type){
		new OkHttpRequest.Builder().setUrl(url)
				.setMethod(1)
				.build().execute(listener, type);
	}

	public void addRequestTask(String url, HttpTask.EventListener listener, int type){
		new OkHttpRequest.Builder().setUrl(url)
				.setMethod(3)
				.build().execute(listener, type);
	}

	public void addPostTask(String url, List<NameValuePair> stringParams, List<NameValuePair> file, HttpTask.EventListener listener, int type){
		addPostTask(url, stringParams, file, listener, type, false);
	}
	
	public void addPostTask(String url, List<NameValuePair> stringParams, List<NameValuePair> file, HttpTask.EventListener listener, int type, boolean encryption){
		Logger.i("SyncLog", "addTask"+" file = "+file+"; string = "+stringParams);
		if(encryption){
			signParams(stringParams);
		}
		new OkHttpRequest.Builder().setUrl(url)
				.setParams(stringParams)
				.setMethod(4)
				.build().execute(listener, type);
	}

	public void addGetTaskWithParams(String url, List<NameValuePair> nameValuePairs, HttpTask.EventListener listener, int type){
		// Pairs with empty values are left out of the query string, yet the whole list, including
		// them, is still given to setParams; a null list leaves the URL unchanged.
		if (nameValuePairs != null && nameValuePairs.size() > 0) {
			for(NameValuePair valuePair: nameValuePairs) {
				if (!TextUtils.isEmpty(valuePair.getValue())) {
					url = UrlUtils.appendParam(url, valuePair.getName(), valuePair.getValue());
				}
			}
		}

		new OkHttpRequest.Builder().setUrl(url)
				.setMethod(1)
				.setParams(nameValuePairs)
				.build().execute(listener, type);
	}
	
	
	public void addTaskWithoutExtra(String url, HttpTask.EventListener listener, int type){
		addTaskWithExtra(url, listener, type, null);
	}
	
	public void addTaskWithExtra(String url, HttpTask.EventListener listener, int type, String extra){
		new OkHttpRequest.Builder().setUrl(url)
				.setTag(extra)
				.setMethod(5)
				.build().execute(listener, type);
	}
	
	public void addLongIdTask(long id, String url, HttpTask.EventListener listener, int type){
		// The id is passed to the request through setOffset.
		new OkHttpRequest.Builder().setUrl(url)
				.setOffset(id)
				.setMethod(6)
				.build().execute(listener, type);
	}
	
	/**
	 * Orders pairs by name alone using String.compareTo, so case matters; Collections.sort is
	 * stable, so pairs with equal names keep their input order.
	 */
	Comparator<NameValuePair> paramComparator = new  Comparator<NameValuePair>() {
		@Override
		public int compare(NameValuePair lhs, NameValuePair rhs) {
			return compareNameValuePairs(lhs, rhs);
		}
		
		public int compareNameValuePairs(NameValuePair pair1, NameValuePair pair2) {
			String key1 = pair1.getName();
			String key2 = pair2.getName();
			return key1.compareTo(key2);
		}
		
	};
	
	/**
	 * Builds "k1=v1&k2=v2" from the sorted, non-empty pairs with encoded values, appends the
	 * package sign salt and a fixed string with no separator, hashes the result through
	 * EncodeUtils.hash and appends it as "sign". Example: b=2, a=1, c="" leaves c out and signs
	 * "a=1&b=2" plus the suffix. A null or empty list returns with no sign added; the list must be
	 * mutable.
	 */
	private void signParams(List<NameValuePair> paramsList) {
		StringBuilder assembledParam = new StringBuilder();
		
		if(paramsList == null || paramsList.size() == 0) {
			return;
		}

		Collections.sort(paramsList, paramComparator);
		Iterator<NameValuePair> iter = paramsList.iterator();
		while(iter.hasNext()) {
			NameValuePair pair = iter.next();
			String key = pair.getName();
			String value = pair.getValue();
			if(TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
                // Removing through the iterator avoids a ConcurrentModificationException, and the
                // dropped pairs are also absent from the request because the same list is sent.
                iter.remove();
			}else{
				if(assembledParam.length()!=0){
					assembledParam.append("&");
				}
				value = EncodeUtils.encode(value);
				assembledParam.append(key).append("=").append(value);
			}
		}

        assembledParam.append(PackageUtils.getSignSalt(context))
                .append("YOUR_SIGN_SECRET");
		String md5Sign = EncodeUtils.hash(assembledParam.toString());
		// Added after hashing, so the sign pair is not part of the signed text.
		paramsList.add(new BasicNameValuePair("sign", md5Sign));
		if (Logger.isDebug()) {
			Logger.debug("TAG", "加密开始===========");
			for (NameValuePair pair : paramsList) {
				Logger.debug("TAG", pair.getName()+" = "+pair.getValue());
			}
			Logger.debug("TAG", "加密结束===========");
		}
	}
}
