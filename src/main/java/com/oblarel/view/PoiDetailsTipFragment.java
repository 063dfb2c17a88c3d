/*
 * Shows a paged list of user tips for one place, fetched from the network twenty at a time and
 * rendered by an inner adapter. Creating the view triggers the first load, and each later page
 * comes from the list's load-more callback. Each response is posted to the main thread, parsed
 * into Tip objects, and appended or swapped in by the adapter. Three fields coordinate this:
 * nextStart holds the paging offset, loadingMore stops overlapping requests, and
 * replaceOnNextLoad, set by setIndex and consumed by the adapter, makes the next page replace the
 * list. Tapping an avatar opens that user's profile, and tapping the current user's own tip text
 * opens an editor for it.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.TipsStarLinearLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiDetailsTipFragment extends BaseFragment {

	private String type;
	private String id;
	private String poiCategoryType;
	private String verified;
	private String name;
	private NetDestinationManager netManager;
	private DropDownListView tipListView;
	private LoadAnimationView loadAnimationView;
	private Handler uiHandler;

	/**
	 * Paging offset sent with each request; it starts at "0" and is replaced by the server's
	 * next_start after each parsed page.
	 */
	private String nextStart = "0";
	private MyAdapter adapter;

	/**
	 * Set before a load-more request and cleared when its response arrives, so repeated load-more
	 * callbacks while a request is pending send nothing.
	 */
	private boolean loadingMore = false;

	// when set, the next loaded page replaces the current items instead of being appended
	private boolean replaceOnNextLoad;

	/**
	 * Only load-more is handled; pull-to-refresh is disabled in onCreateView, so onRefresh is left
	 * empty.
	 */
	private DropDownListView.IXListViewListener listViewListener = new DropDownListView.IXListViewListener() {

		@Override
		public void onLoadMore() {
			if (!loadingMore) {
				loadingMore  = true;
				loadTips();
			}
		}

		@Override
		public void onRefresh() {
		}
	};

	private UserCenter userCenter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle arguments = getArguments();
		type = arguments.getString("type");
		id = arguments.getString("id");
		poiCategoryType = arguments.getString("poi_category_type");
		name = arguments.getString("name");
		verified = arguments.getString("verified");
		adapter = new MyAdapter(getActivity());
		netManager = new NetDestinationManager(getActivity());
		userCenter = UserCenter.getInstance(getActivity());
		// Created on the thread running onCreate, so runnables posted from network callbacks
		// execute on that thread's looper.
		uiHandler=new Handler();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.destination_poi_details_trip_fragment, container, false);
		tipListView = (DropDownListView) view.findViewById(R.id.lv_trips);
		// Load-more stays off until parseTips receives a page whose next_start is not "null".
		tipListView.setPullRefreshEnable(false);
		tipListView.setPullLoadEnable(false);
		tipListView.setXListViewListener(listViewListener);
		tipListView.setAdapter(adapter);
		loadTips();  
		loadAnimationView = (LoadAnimationView) view.findViewById(R.id.loadanimation);
		return view;
	}

	/**
	 * Stores every value as a string argument, so the fields survive fragment re-creation through
	 * getArguments() in onCreate.
	 */
	public static PoiDetailsTipFragment newInstance(String type, String id,
			String poiCategoryType,String name,String verified) {
		PoiDetailsTipFragment fragment = new PoiDetailsTipFragment();
		Bundle bundle = new Bundle();
		bundle.putString("type", type);
		bundle.putString("id", id);
		bundle.putString("poi_category_type", poiCategoryType);
		bundle.putString("name", name);
		bundle.putString("verified", verified);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Does not start a request itself. The next loadTips call fetches from this offset, and the
	 * adapter clears the existing items before adding the result.
	 */
	public void setIndex(String nextStart) {
		this.nextStart = nextStart;
		replaceOnNextLoad = true;
	}

	/**
	 * Looks for the tip whose tipId equals the fragment's id parsed as a long. Long.parseLong
	 * throws on a non-numeric id once the list is non-empty. selectedPosition starts at 0, so a
	 * match at index 0 leaves the selection as it is.
	 */
	public void selectCurrentTip() {
		if (!TextUtils.isEmpty(id)) {
			List<DestinationPoiDetailActivity.Tip> tips = adapter.getTips();
			int size = tips.size();
			int position = -1;
			for (int i = 0; i < size; i++) {
				if (Long.parseLong(id) == tips.get(i).tipId) {
					position = i;
					break;
				}
			}

			// The match always differs from selectedPosition here, so setSelectPosition takes its
			// assign branch instead of clearing the selection.
			if (position != -1 && position != adapter.selectedPosition) {
				adapter.setSelectPosition(position);
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Requests a page of up to "20" tips starting at nextStart. Nothing happens when netManager is
	 * null, which is the case before onCreate.
	 */
	public void loadTips() {
		if(netManager!=null){
			netManager.getPlaceTips(type, id, nextStart, "20", 2, new HttpTask.EventListener() {

				@Override
				public void onStart(int reqId) {

				}

				@Override
				public void onReturnValues(final String content, int reqId,
										   final int errCode) {
					
					// Drops responses that arrive after the fragment is detached. In that case
					// loadingMore stays set.
					if(getActivity() == null || !isAdded()){
						return;
					}
					// Cleared before posting, so a new load-more may start while this response is
					// still waiting in the handler queue.
					loadingMore = false;
					uiHandler.post(new Runnable() {
						
						@Override
						public void run() {
							hideLoading();
							// An error code of 0 shows a network toast and ends the load-more
							// state. A code of 200 parses the body, and any other code only hides
							// the loading animation.
							if (errCode == 0) {
								Utility.showToast(getActivity(),	R.string.toast_error_network);
								tipListView.stopLoadMore();
							} else if (errCode == 200) {
								parseTips(content);
							}
						}
					});					
				}

				@Override
				public void onReturnBytes(byte[] content, int errType,
						int errCode) {

				}
			});
		}
	}
	
	private void hideLoading() {
		loadAnimationView.stopLoading();
		loadAnimationView.setVisibility(View.GONE);
	}

	/**
	 * A JSONException anywhere discards the whole page; it is only printed. This includes
	 * liked_count, which uses getInt and so throws when the key is missing.
	 */
	private void parseTips(String response) {
		try {
			JSONObject jsonObj = new JSONObject(response);
			String nextStart;
			if (jsonObj != null) {
				JSONArray tipsJSONArr = jsonObj.optJSONArray("tips");
				if (tipsJSONArr != null) {
					List<DestinationPoiDetailActivity.Tip> listTips = new ArrayList<DestinationPoiDetailActivity.Tip>();
					for (int i = 0; i < tipsJSONArr.length(); i++) {
						JSONObject tipsJSONObj = tipsJSONArr.optJSONObject(i);
						JSONObject userJSONObj = tipsJSONObj.optJSONObject("user");
						// Missing user data becomes an empty object, so the optString and optLong
						// reads below fall back to their defaults instead of failing.
						if (userJSONObj == null) {
							userJSONObj = new JSONObject();
						}

						DestinationPoiDetailActivity.Tip tip = new DestinationPoiDetailActivity.Tip();
						tip.avatarLarge = userJSONObj.optString("avatar_l");
						tip.avatarMedium = userJSONObj.optString("avatar_m");
						tip.avatarSmall = userJSONObj.optString("avatar_s");
						tip.userName = userJSONObj.optString("name");
						tip.userId = userJSONObj.optLong("id");
						tip.content = tipsJSONObj.optString("content");
						tip.datetime = tipsJSONObj.optString("datetime");
						tip.liked = tipsJSONObj.optBoolean("liked");
						tip.likedCount = tipsJSONObj.getInt("liked_count");
						tip.rating = tipsJSONObj.optDouble("rating");
						tip.tipId = tipsJSONObj.optLong("id");
						JSONObject uJSONObject = tipsJSONObj.optJSONObject("user");
						if (uJSONObject != null) {
							JSONObject experienceJSONObj = uJSONObject.optJSONObject("experience");
							if (experienceJSONObj!= null) {
								JSONObject levelJSONObj = experienceJSONObj.optJSONObject("level_info");
								if (levelJSONObj != null) {
									tip.levelValue = levelJSONObj.optString("value");
								}
							}
						}
						JSONObject poiJSONObject = tipsJSONObj.optJSONObject("poi");
						if (poiJSONObject != null) {
							// Copies the embedded place data onto the tip so later code can use it
							// without another request. Missing keys become empty strings or
							// defaults.
							DestinationPoiDetailActivity.DestionationPoiDetailData poiDetailData = new DestinationPoiDetailActivity.DestionationPoiDetailData();
							poiDetailData.address = poiJSONObject.optString("address");
							poiDetailData.description = poiJSONObject.optString("description");
							poiDetailData.name = poiJSONObject.optString("name");
							poiDetailData.category = poiJSONObject.optString("category");
							poiDetailData.poiId = poiJSONObject.optString("id");
							poiDetailData.type = poiJSONObject.optString("type");
							poiDetailData.verified = poiJSONObject.optString("verified");
							poiDetailData.nameEn = poiJSONObject.optString("name_en");
							poiDetailData.fee = poiJSONObject.optString("fee");
							poiDetailData.timeConsuming = poiJSONObject.optString("time_consuming");
							poiDetailData.openingTime = poiJSONObject.optString("opening_time");
							poiDetailData.arrivalType = poiJSONObject.optString("arrival_type");
							poiDetailData.tel = poiJSONObject.optString("tel");
							poiDetailData.photoCount = poiJSONObject.optString("photo_count");
							poiDetailData.rating = poiJSONObject.optDouble("rating"); 
							poiDetailData.recommendedReason = poiJSONObject.optString("recommended_reason"); 
							poiDetailData.tipsCount = poiJSONObject.optInt("tips_count");
							poiDetailData.website = poiJSONObject.optString("website");
							JSONObject locationJSONObj = poiJSONObject.optJSONObject("location");
							if (locationJSONObj != null) {
								poiDetailData.latitude = locationJSONObj.optDouble("lat");
								poiDetailData.longitude = locationJSONObj.optDouble("lng");
							}
							tip.poiData = poiDetailData;
						}
						listTips.add(tip);
					}
					nextStart = jsonObj.optString("next_start");
					hideLoading();
					adapter.setItems(listTips);					
					// Runs after the adapter holds the new page so that a tip matching id in this
					// page can be selected.
					selectCurrentTip();
					// The server signals the last page with the literal string "null". In that
					// case load-more is turned off and nextStart keeps its previous value.
					if ("null".equals(nextStart)) {
						tipListView.setPullLoadEnable(false);
					} else {
						tipListView.setPullLoadEnable(true);
						this.nextStart = nextStart;
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null tip is ignored; otherwise the author's profile is opened by user id.
	 */
	public void startUserInfo(DestinationPoiDetailActivity.Tip tip) {
		if (tip != null) {
			UserInfoActivity.startUserInfo(getActivity(), tip.userId);
		}
	}

	/**
	 * Holds the tips shown by the list. Whether a new page replaces or extends the items depends
	 * on the fragment's replaceOnNextLoad flag.
	 */
	class MyAdapter extends BaseAdapter{

		private List<DestinationPoiDetailActivity.Tip> tips;


		private int itemPadding;
		private int selectedPosition;

		public MyAdapter(Context context) {
			tips = new ArrayList<DestinationPoiDetailActivity.Tip>();
			// Converts 10 dp to pixels once, for the left and right padding of every row.
			itemPadding = Utility.dipToPx(context, 10.0F);
		}

		/**
		 * Clears the list first only when setIndex has armed replaceOnNextLoad. The flag is reset
		 * here, so later pages are appended again.
		 */
		public void setItems(List<DestinationPoiDetailActivity.Tip> obj) {
			if(replaceOnNextLoad) {
				tips.clear();
				replaceOnNextLoad = false;
			}
			tips.addAll(obj);
			notifyDataSetChanged();
		}

		public List<DestinationPoiDetailActivity.Tip> getTips() {
			return tips;
		}

		@Override
		public int getCount() {
			return tips.size();
		}

		@Override
		public Object getItem(int position) {
			return getTip(position);
		}

		public DestinationPoiDetailActivity.Tip getTip(int position) {
			return tips.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id, so ids are not stable across a replace.
			return position;
		}

		// selecting the already selected position clears the selection
		public void setSelectPosition(int position) {
			if (this.selectedPosition != position) {
				this.selectedPosition = position;
			} else {
				this.selectedPosition = -1;
			}
			notifyDataSetChanged();
		}

		/**
		 * Recycles rows through HolderView, so every field a row shows must be set again on each
		 * bind. That is why the star view is rebuilt and the avatar controller is cleared.
		 */
		public View getView(final int position, View mView, ViewGroup parent) {
			HolderView holder;
			if (mView == null) {
				holder = new HolderView();
				mView = View.inflate(getActivity(), R.layout.destination_poi_details_fragment_tips_item, null);
				mView.setPadding(itemPadding, 0, itemPadding, 0);
				holder.starsLayout = (LinearLayout) mView.findViewById(R.id.ll_tips_stars);
				holder.nameView = (TextView) mView.findViewById(R.id.tv_name);
				holder.contentView = (TextView) mView.findViewById(R.id.tv_tip_content);
				holder.avatarView = (SimpleDraweeView) mView.findViewById(R.id.ivAvatars);
				holder.dateView = (TextView) mView.findViewById(R.id.tv_data_time);
				mView.setTag(holder);
			} else {
				holder = (HolderView) mView.getTag();
			}
			final DestinationPoiDetailActivity.Tip tip = tips.get(position);

			TipsStarLinearLayout tipsStarLinearLayout = new TipsStarLinearLayout(
					getActivity());
			tipsStarLinearLayout.setItem(tip.rating);
			holder.starsLayout.removeAllViews();
			holder.starsLayout.addView(tipsStarLinearLayout);
			// Names longer than 10 characters are cut. For example, a 12-character name becomes
			// its first 10 characters plus "...", followed by " Lv." and the level value.
			holder.nameView.setText((tip.userName.length() > 10 ? tip.userName.substring(0, 10) + "..."
							: tip.userName) + " Lv." + tip.levelValue);
			holder.contentView.setText(tip.content);
			if (!TextUtils.isEmpty(tip.datetime)) {
				// A datetime of the form "yyyy-MM-dd HH:mm" splits into two parts, and only the
				// date is shown with dots, giving "yyyy.MM.dd". Any other shape is shown as
				// received.
				String[] stringDateAry = tip.datetime.split(" ");
				if (stringDateAry != null && stringDateAry.length == 2) {
					holder.dateView.setText(stringDateAry[0].replaceAll("-", "."));
				} else {
					holder.dateView.setText(tip.datetime); 
				}
			}
			holder.avatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					startUserInfo(tip);
				}
			});
			if (!TextUtils.isEmpty(tip.avatarLarge)) {
				FrescoManager.load(tip.avatarLarge).circle(true).into(holder.avatarView);
			} else {
				holder.avatarView.setController(null);
			}
			
			holder.contentView.setTag(tip);
			holder.contentView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// Only the tip's author can open the editor. The current user's network id
					// must equal the tip's userId, and taps from anyone else do nothing.
					if (userCenter.getNetUserId() == tip.userId) {
				        Intent intent = new Intent(getActivity(), AddAndEditTipsActivity.class);
				        // Passes the place arguments and the tip's content, id and rating to the
				        // editor, with coordinates fixed at 0 and the editor flag set.
				        intent.putExtra("title", "编辑点评");
				        intent.putExtra("tripId", "");
				        intent.putExtra("id", id);
				        intent.putExtra("poi_category_type", poiCategoryType);
				        intent.putExtra("name", name);
				        intent.putExtra("verified", verified);
				        intent.putExtra("poi_type", type);

				        intent.putExtra("is_edit_tip", true);
				        intent.putExtra("content", tip.content);
				        intent.putExtra("Latitude", 0);
				        intent.putExtra("Longitude",0);
				        intent.putExtra("tipId", tip.tipId + ""); 
				        intent.putExtra("rating", tip.rating); 
				        intent.putExtra("key_from_poi", true);
				        startActivity(intent);
					}
				}
			});

			return mView;
		}

		/**
		 * Caches the row's child views on the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		class HolderView {
			LinearLayout starsLayout;
			TextView nameView;
			TextView contentView;
			SimpleDraweeView avatarView;
			TextView dateView;

		}		
	}
}
