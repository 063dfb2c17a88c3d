/*
 * Shows every tip for one place in a scrolling list that loads page by page, and lets the user
 * like, add or edit tips. onResume resets the paging cursor and asks NetDestinationManager for 20
 * tips. netListener turns each network reply into a Message whose arg1 is the request type, and
 * messageHandler routes it on the UI thread: type 1 goes to parseTips, type 3 to toggleLike.
 * parseTips appends to the tips list, which AllTipsAdapter holds by reference, stores the next
 * cursor and lets refreshList turn load-more on or off. A like tap records clickedIndex so the
 * later type-3 reply can update that row.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.HttpTask.EventListener;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.NetTipsManager;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.DestinationPoiDetailActivity.DestionationPoiDetailData;
import com.oblarel.view.DestinationPoiDetailActivity.Tip;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.DropDownListView.IXListViewListener;
import com.oblarel.view.customview.DropDownListView.OnStateClickListener;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.TipsStarLinearLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DestinationAllTipsActivity extends Activity {
	private RelativeLayout rootLayout;
	private	DropDownListView tipsList;
	private AllTipsAdapter adapter;
	private RelativeLayout titleBar;
	private NetDestinationManager destinationManager;
	private NetTipsManager tipsManager;
	private List<Tip> tips;
	private String poiType;
	/**
	 * Stays 1 in this file; its only use is as the title bar's view id, which the list's BELOW
	 * rule refers to.
	 */
	private int page = 1;
	/**
	 * Passed as the type argument of every getPlaceTips call.
	 */
	private final int defaultType = 1;
	private LoadAnimationView loadingView;
	private ImageButton addButton;
	private String poiId;
	/**
	 * Adapter position of the last tapped like button, read by toggleLike when the like reply
	 * arrives; -1 until a like button is tapped.
	 */
	private int clickedIndex = -1;
	private Handler handler;
	private UserCenter userCenter;
	/** 用于自动选中指定的那个tip */
	private long tipIdToSelect = -1;
	/** 用于设置分页 */
	private String nextStart = "0";
	private int doublePadding = 0;
	private int padding = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rootLayout = new RelativeLayout(this);
		setContentView(rootLayout);
		readIntent();
		initViews();
		bindListeners();
		
	}
	@Override
	protected void onResume() {
		// Every return to this screen, for example after the add or edit screen closes, reloads
		// from the first page. Clearing tips also empties the adapter, because the adapter holds
		// this same List.
		nextStart = "0";
		tips.clear();
		loadTips();
		super.onResume();
	}
	private void initViews(){
		handler = new Handler();
		titleBar = (RelativeLayout) View.inflate(DestinationAllTipsActivity.this, R.layout.oblarel_titlebar, null);
		// RelativeLayout.BELOW needs a view id, so the title bar gets the value 1 here.
		titleBar.setId(page);
		((TextView)titleBar.findViewById(R.id.tvTitle)).setText("全部点评");
		tips = new ArrayList<Tip>();
		tipsList = new DropDownListView(this);
		tipsList.setBackgroundColor(0x00000000);
		tipsList.setCacheColorHint(0x00000000);		
		tipsList.setSelector(R.drawable.transparent);
		tipsList.setDividerHeight(0);
		// Load-more stays off until refreshList sees a first page whose cursor says more exist.
		tipsList.setPullRefreshEnable(false);
		tipsList.setPullLoadEnable(false);
		adapter = new AllTipsAdapter();
		tipsList.setAdapter(adapter);
		LayoutParams listParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		titleBar.setLayoutParams(titleParams);
		listParams.addRule(RelativeLayout.BELOW, titleBar.getId());
		tipsList.setLayoutParams(listParams);
		loadingView = new LoadAnimationView(this);
		loadingView.setGravity(Gravity.CENTER_HORIZONTAL);
		LayoutParams loadParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		loadParams.addRule(RelativeLayout.CENTER_VERTICAL);
		loadingView.setLayoutParams(loadParams);
		
		addButton = new ImageButton(this);
		LayoutParams addBtnParams = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		addBtnParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		addBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		int marginRight = Utility.dipToPx(getApplicationContext(), 15f);
		addBtnParams.setMargins(0, 0, marginRight, marginRight);
		addButton.setImageResource(R.drawable.btn_add_tips_new);
		addButton.setBackgroundColor(0x00000000);
		addButton.setLayoutParams(addBtnParams);
		
		rootLayout.setBackgroundResource(R.color.activity_bg);
		
		// RelativeLayout draws later children on top, so adding addButton last keeps it floating
		// over the list.
		rootLayout.addView(titleBar);
		rootLayout.addView(tipsList);
		rootLayout.addView(loadingView);
		rootLayout.addView(addButton);
		
		destinationManager = new NetDestinationManager(this);
		tipsManager = new NetTipsManager(this);
		userCenter = UserCenter.getInstance(this);
		padding = Utility.dipToPx(this, 12f);
		doublePadding = padding * 2;
	}
	private void bindListeners(){
		findViewById(R.id.btnBack).setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				DestinationAllTipsActivity.this.onBackPressed();
			}
		});
		// Load-more fetches the page that starts at the nextStart cursor stored by the previous
		// parseTips.
		tipsList.setXListViewListener(new IXListViewListener() {
			@Override
			public void onRefresh() {
				
			}
			@Override
			public void onLoadMore() {
				loadTips();
			}
		});
		addButton.setOnClickListener(new OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				//点击添加点评前判断是否登录
				if (userCenter.getLocalUserId() == -1) {
					goToLogin();
				}else{
					Intent intent = new Intent(DestinationAllTipsActivity.this, AddAndEditTipsActivity.class);				
					intent.putExtra("title", "添加点评");
					intent.putExtra("tripId", "");
					intent.putExtra("id", poiId);
					intent.putExtra("poi_category_type", getIntent().getStringExtra("poi_category_type"));
					intent.putExtra("name", getIntent().getStringExtra("name"));
					intent.putExtra("verified", getIntent().getStringExtra("verified"));
					intent.putExtra("poi_type", poiType);
					intent.putExtra("key_from_poi", true);
					DestinationAllTipsActivity.this.startActivity(intent);
					TCAgent.onEvent(DestinationAllTipsActivity.this, getString(R.string.talking_data_destination_poi_add_comment), getString(R.string.talking_data_destination_poi_add_comment_top));
				}
			}
		});
		
		tipsList.setOnStareClickListener(new OnStateClickListener() {                  
                          
			@Override
			public void onScrollUp() {
			    addButton.setVisibility(View.VISIBLE); 
			}
			@Override
			public void onScrollDown() {
                    // The button hides only once the first visible row is scrolled past the list's
                    // top edge. A first child top of -30 hides it; a top of 0 keeps it shown.
                    if (tipsList.getChildAt(0) != null) {
                        Logger.debug("test", "mScroll.getChildAt(0).getTop()" + tipsList.getChildAt(0).getTop());
                        if (tipsList.getChildAt(0).getTop() < 0) {
                            addButton.setVisibility(View.GONE);
                        }
                    }
			}
		});
	}
	
	private void readIntent(){
		Intent intent = getIntent();
		if (intent != null) {
			poiType = intent.getStringExtra("type");
			poiId = intent.getStringExtra("poiId");
			// -1 means no tip should be scrolled to after loading.
			tipIdToSelect = intent.getLongExtra("tip_id", -1);
		}
	}

	private EventListener netListener = new EventListener() {
		
		@Override
		public void onStart(int type) {
		}
		
		@Override
		public void onReturnValues(String result, int type, int flag) {
			// Converts a reply into a Message for messageHandler, so parsing and view updates run
			// on the thread that owns that Handler rather than the caller's.
			Message message = new Message();
			// When flag is 0, a message with arg1 -1 is sent for the network toast, and a second
			// one with arg1 0 follows. That second message matches no branch and only reaches the
			// loading-view hiding.
			if (flag == 0) {
				message.arg1 = -1;
				messageHandler.sendMessage(message);
				message = new Message();
			}else{
				message.arg1 = type;

				// Only flag 200 sets arg2 to 1 and attaches the body. Any other flag leaves arg2
				// at 0, so the handler skips the payload but still stops the loading animation.
				if (flag == 200) {
					message.arg2 = 1;
					message.obj = result;
				}
			}
			messageHandler.sendMessage(message);
		}

		@Override
		public void onReturnBytes(byte[] result, int type, int flag) {
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			// arg1 carries the request type: -1 for a network error, 1 for a tips page, 3 for a
			// like or unlike reply, 2 for an avatar bitmap.
			if (msg.arg1 == -1) {
				Utility.showToast(getApplicationContext(), R.string.toast_error_network);
			}else if(msg.arg1 == 1){
				if (msg.arg2 == 1) {
					String result = (String)msg.obj;
					parseTips(result);
				}
			}else if (msg.arg1 == 3){
				if (msg.arg2 == 1) {
					toggleLike();
				}
			}else if (msg.arg1 == 2) {
				// The avatar view is found by the tag arg2 minus 10000. For example, arg2 10005
				// looks up a view tagged with the Integer 5.
				ImageView imAvatars = (ImageView) tipsList.findViewWithTag(msg.arg2 - 10000);
				if (imAvatars != null) {
					Bitmap roundedCornerBitmap = (Bitmap) msg.obj;
					if (roundedCornerBitmap != null) {
						imAvatars.setImageBitmap(ImageUtility.toCircleBitmap(roundedCornerBitmap
								));
					}
				}
			}
			// Every message, whatever its branch, ends the loading animation.
			loadingView.stopLoading();
			loadingView.setVisibility(View.GONE);

		}
	};
	
	private void loadTips(){
		// Asks for 20 tips starting at the nextStart cursor. The reply comes back through
		// netListener as type 1.
		destinationManager.getPlaceTips(poiType, poiId, nextStart, "20", defaultType, netListener);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	/**
	 * Builds a Tip for each element of the "tips" array and appends it to the shared list, then
	 * stores the next cursor and refreshes the list.
	 */
	private void parseTips(String result){
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject != null) {
				JSONArray jsonArray = jsonObject.optJSONArray("tips");
				if (jsonArray != null) {
					for (int i = 0; i < jsonArray.length(); i++) {
						JSONObject  itemJsonObject = jsonArray.optJSONObject(i);
						// A missing user object is replaced by an empty one, so the user fields
						// read as empty strings and id 0 instead of failing.
						JSONObject userJson = itemJsonObject.optJSONObject("user");
						if (userJson == null) {
							userJson = new JSONObject();
						}
						Tip tip = new Tip();
						tip.avatarLarge = userJson.optString("avatar_l");
						tip.avatarMedium = userJson.optString("avatar_m");
						tip.avatarSmall = userJson.optString("avatar_s");
						tip.userName = userJson.optString("name");
						tip.userId = userJson.optLong("id");
						tip.content = itemJsonObject.optString("content");
						tip.datetime = itemJsonObject.optString("datetime");
						tip.liked = itemJsonObject.optBoolean("liked");
						// Unlike the opt reads, getInt throws when liked_count is missing or not a
						// number. The catch below then ends the whole parse: tips added so far
						// stay in the list, but nextStart and the list view are not updated.
						tip.likedCount = itemJsonObject.getInt("liked_count");
						tip.rating = itemJsonObject.optDouble("rating");
						tip.tipId = itemJsonObject.optLong("id");
						// The level shown after the user name comes from
						// user.experience.level_info.value. It is left unset when any level along
						// that path is missing.
						JSONObject userJsonObject = itemJsonObject.optJSONObject("user");
						if (userJsonObject != null) {
							JSONObject experienceJsonObject = userJsonObject.optJSONObject("experience");
							if (experienceJsonObject != null) {
								JSONObject level_infoJsonObject = experienceJsonObject.optJSONObject("level_info");
								if (level_infoJsonObject != null) {
									tip.levelValue = level_infoJsonObject.optString("value");
								}
							}
						}
						
						// The poi object is optional. Without it, tip.poiData keeps whatever the
						// Tip class gives it.
						JSONObject poiJsonObject = itemJsonObject.optJSONObject("poi");
						if (poiJsonObject != null) {
							DestionationPoiDetailData detailData = new DestionationPoiDetailData();
							detailData.address = poiJsonObject.optString("address");
							detailData.description = poiJsonObject.optString("description");
							detailData.name = poiJsonObject.optString("name");
							detailData.category = poiJsonObject.optString("category");
							detailData.poiId = poiJsonObject.optString("id");
							detailData.type = poiJsonObject.optString("type");
							detailData.verified = poiJsonObject.optString("verified");
							detailData.nameEn = poiJsonObject.optString("name_en");							
							detailData.fee = poiJsonObject.optString("fee");
							detailData.timeConsuming = poiJsonObject.optString("time_consuming");
							detailData.openingTime = poiJsonObject.optString("opening_time");
							detailData.arrivalType = poiJsonObject.optString("arrival_type");
							detailData.tel = poiJsonObject.optString("tel");
							detailData.photoCount = poiJsonObject.optString("photo_count");
							detailData.rating = poiJsonObject.optDouble("rating");
							detailData.recommendedReason = poiJsonObject.optString("recommended_reason");
							detailData.tipsCount = poiJsonObject.optInt("tips_count");
							detailData.website = poiJsonObject.optString("website");
							JSONObject locationJsonObject = poiJsonObject.optJSONObject("location");
							if (locationJsonObject != null) {
								detailData.latitude = locationJsonObject.optDouble("lat");
								detailData.longitude = locationJsonObject.optDouble("lng");															
							}
							tip.poiData = detailData;						
						}
						tips.add(tip);
					}
				}
				// optString returns "" for a missing key and "null" for a JSON null. refreshList
				// treats only "null" as the end of the data.
				nextStart = jsonObject.optString("next_start");
				refreshList();
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	private void refreshList(){
		// For example, a reply with "next_start": null stores "null" here, and load-more is turned
		// off.
		if ("null".equals(nextStart)) {
			//没有更多的数据
			tipsList.setPullLoadEnable(false);
		}else{
			tipsList.setPullLoadEnable(true);
		}
		adapter.setItems(tips);
		selectTargetTip();
	}

	public void selectTargetTip() {
		// Runs on each refresh, but only while a tip id from the intent is pending. A tip not
		// found in the loaded list falls back to index 0, the top.
		if (tipIdToSelect != -1) {
			// 选中某条tip
			int index = 0;
			for (int i = 0; i < tips.size(); i++) {
				if (tipIdToSelect == tips.get(i).tipId) {
					index = i;
					break;
				}
			}
			tipsList.setSelection(index);
			// Cleared after one use, so later pages and reloads on resume keep the user's scroll
			// position.
			tipIdToSelect = -1;
		}
	}
    
	public class AllTipsAdapter extends BaseAdapter{
		/**
		 * Set by setItems to the activity's own list, so changes made to that list show after
		 * notifyDataSetChanged.
		 */
		public List<Tip> tips ;
		
		
		@Override
		public Object getItem(int position) {
			return getTip(position);
		}
		public void setItems(List<Tip> tips){
			this.tips = tips;
			this.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			// Returns 0 before the first setItems, when the list is still null.
			return tips == null ? 0 : tips.size();
		}
		public Tip getTip(int position){
			return tips.get(position);
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {	
			// The holder caches only the avatar view; every other child is looked up again with
			// findViewById on each bind.
			Holder holder;
			if (convertView == null) {
				convertView = View.inflate(getApplicationContext(), R.layout.destination_poi_details_fragment_tips_item, null);
				holder = new Holder();
				holder.avatar = (SimpleDraweeView) convertView.findViewById(R.id.ivAvatars);
				convertView.setTag(holder);
			}else{
				holder = (Holder) convertView.getTag();
			}
			convertView.setPadding(padding, 0, padding, 0);
            final Tip tip = getTip(position);
            // The star row is rebuilt on each bind, and the old one is removed first, so a
            // recycled row never shows two. Below it, names longer than 10 characters are cut to
            // 10 plus "...": a 13-character name shows its first 10 and then "...".
            TipsStarLinearLayout linearLayout = new TipsStarLinearLayout(getApplicationContext());
            linearLayout.setItem(tip.rating); 
            ((LinearLayout)convertView.findViewById(R.id.ll_tips_stars)).removeAllViews();
            ((LinearLayout)convertView.findViewById(R.id.ll_tips_stars)).addView(linearLayout);
    		((TextView)convertView.findViewById(R.id.tv_name)).setText("by "+ (tip.userName.length() > 10 ? (tip.userName.substring(0, 10) + "...") : tip.userName) + " Lv."+tip.levelValue);
    		((TextView)convertView.findViewById(R.id.tv_tip_content)).setText(tip.content);
    		((TextView)convertView.findViewById(R.id.tv_data_time)).setText(tip.datetime);
    		
    	    // A datetime with exactly one space keeps only the date part, with '-' replaced by
    	    // '.', so "YYYY-MM-DD hh:mm" shows "YYYY.MM.DD". Any other shape is shown unchanged.
    	    if (!TextUtils.isEmpty(tip.datetime)) {
    	    	String[] strings = tip.datetime.split(" ");
    			if (strings != null && strings.length == 2) {
    				((TextView)convertView.findViewById(R.id.tv_data_time)).setText(strings[0].replaceAll("-", "."));
    			}else{
    				((TextView)convertView.findViewById(R.id.tv_data_time)).setText(tip.datetime);	
    			}
    	
    		}
			
    		((TextView)convertView.findViewById(R.id.tv_zan_count)).setText(tip.likedCount + "");	
    		// The like button carries its Tip and its position as tags, which zanClickListener
    		// reads. One shared listener therefore serves every row.
    		convertView.findViewById(R.id.rl_zan_bg).setTag(tip);
    		convertView.findViewById(R.id.rl_zan_bg).setTag(R.id.tag_second, position);

    		convertView.findViewById(R.id.rl_zan_bg).setOnClickListener(zanClickListener);
    		// Both branches set the background, icon and text colour, because a recycled row may
    		// still show the other state.
    		if (tip.liked) {
    			convertView.findViewById(R.id.rl_zan_bg).setBackgroundResource(R.drawable.im_zan_press_bg);
    			((ImageView)convertView.findViewById(R.id.im_zan)).setImageResource(R.drawable.im_zan_press);
    			((TextView)convertView.findViewById(R.id.tv_zan_count)).setTextColor(0xFFFFFFFF);
    		}else{
    			convertView.findViewById(R.id.rl_zan_bg).setBackgroundResource(R.drawable.im_zan_normal_bg);
    			((ImageView)convertView.findViewById(R.id.im_zan)).setImageResource(R.drawable.im_zan_normal);
    			((TextView)convertView.findViewById(R.id.tv_zan_count)).setTextColor(0xFF999999);
    		}
    		
    		holder.avatar.setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View arg0) {
					VdsAgent.onClick(this, arg0);
					startUserInfo(tip);
				}
			});
    		// Clearing the controller keeps a recycled row from showing the previous user's avatar
    		// when this tip has none.
    		if(!TextUtils.isEmpty(tip.avatarLarge)) {
                FrescoManager.load(tip.avatarLarge).into(holder.avatar);
            } else {
                holder.avatar.setController(null);
            }
    		convertView.setOnClickListener(new OnClickListener() {
				@Override
				@Instrumented
				public void onClick(View v) {
					VdsAgent.onClick(this, v);
					// A row click opens the edit form only when the tip's author id equals the
					// current network user id; other rows ignore the click.
					if (userCenter.getNetUserId() == tip.userId) {
						//去编辑点评
						Intent intent = new Intent(DestinationAllTipsActivity.this, AddAndEditTipsActivity.class);				
						intent.putExtra("title", "编辑点评");
						intent.putExtra("tripId", "");
						intent.putExtra("id", poiId);
						intent.putExtra("poi_category_type", getIntent().getStringExtra("poi_category_type"));
						intent.putExtra("name", getIntent().getStringExtra("name"));
						intent.putExtra("verified", getIntent().getStringExtra("verified"));
						intent.putExtra("poi_type", poiType);
						intent.putExtra("is_edit_tip", true);
						intent.putExtra("content", tip.content);			
						// The edit form is given latitude and longitude 0 instead of a real
						// position.
						intent.putExtra("Latitude", 0);
						intent.putExtra("Longitude", 0);
						intent.putExtra("tipId", tip.tipId + "");
						intent.putExtra("rating", tip.rating);
						intent.putExtra("key_from_poi", true);
						DestinationAllTipsActivity.this.startActivity(intent);
					}
				}
			});
    		return convertView;
		}
		
		
		class Holder{
			SimpleDraweeView avatar;
		}
	}
	public void startUserInfo(Tip tip){
		UserInfoActivity.startUserInfo(this, tip.userId);
	}
	private void goToLogin(){
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
	}
	
	private OnClickListener zanClickListener = new OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			// As with the add button, a local user id of -1 routes to login instead of sending the
			// request.
			if (userCenter.getLocalUserId() == -1) {
				goToLogin();
			}else{
				Tip tip = (Tip) v.getTag();
				// The position is stored before the request so that toggleLike, run on the type-3
				// reply, knows which row to change.
				clickedIndex = (Integer) v.getTag(R.id.tag_second);
				// The request is chosen from the row's current liked flag. Both requests pass type
				// 3, which routes their replies to toggleLike.
				if (tip.liked) {
					tipsManager.unlikeTip(tip.tipId, 3, netListener);
				}else{
					tipsManager.likeTip(tip.tipId, 3, netListener);
				}
			}
			
		}
	};
	private void toggleLike(){
		// Returns without change when no like tap has been recorded or the stored position is
		// outside the current list.
		if (clickedIndex == -1 || clickedIndex >= tips.size() || clickedIndex < 0) {
			return ;
		}
		if (tips == null || clickedIndex >= tips.size()) {
			return;
		}
		// The flag and the count change only after a 200 reply. For example, liked false with
		// count 4 becomes liked true with count 5, and unliking reverses it.
		boolean liked = tips.get(clickedIndex).liked;
		tips.get(clickedIndex).liked = !liked;
		int likedCount = tips.get(clickedIndex).likedCount;
		if (!liked) {
			tips.get(clickedIndex).likedCount = likedCount + 1;
		}else{
			tips.get(clickedIndex).likedCount = likedCount - 1;
		}
		adapter.notifyDataSetChanged();
	}
	
}
