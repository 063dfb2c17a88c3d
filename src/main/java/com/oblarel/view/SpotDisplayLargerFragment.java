/*
 * Shows one trip as a large scrolling page: a pull-to-zoom list with the trip cover and author
 * avatar on top, an info header with counts, story and rewards, and one row per spot photo.
 * bindData flattens the trip's days, spots and photo details into one row list for MyAdapter. Row
 * buttons and the SwitchButton pass actions to the host activity through
 * OnFragmentInteractionListener. Like and comment changes are written to the row objects, to the
 * trip's own spot objects and to the trip totals, and the info header is then redrawn. onAttach
 * must run before onCreateView, because building the adapter and the user checks need the context
 * it stores.
 */
package com.oblarel.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotDetail;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.exif.ExifInterfaceImpl;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageManager;
import com.oblarel.http.ImageResponseListener;
import com.oblarel.net.bean.NetUser;
import com.oblarel.trip.wxapi.wxpay.WXPayActivity;
import com.oblarel.utility.OblaRelShare;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.utility.ViewUtils;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.LinkTextView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.PullToZoomListView;
import com.oblarel.view.customview.SwitchButton;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SpotDisplayLargerFragment extends BaseFragment {
	/**
	 * Trip being shown. The like, comment and reward handlers change its counts in place, and it
	 * is passed on to detail screens and listener calls.
	 */
	private TripNew trip;
	/**
	 * Spot to scroll to once the rows are bound. It may be null, and when the page was opened from
	 * Weixin it can be filled from the listener's saved spot id.
	 */
	private SpotList spot;
	private PullToZoomListView listView;
	private MyAdapter adapter;
	private SwitchButton switchButton;
	/**
	 * The attached activity, set in onAttach and cleared in onDetach. MyAdapter casts it to
	 * Activity to read the screen width, so it must be set before initViews runs.
	 */
	private Context context; 
	private TextView titleView;
	private SimpleDraweeView shareImage;
	/**
	 * When true, the spot_display preference is not written, and a missing spot is looked up
	 * through the listener's saved spot id.
	 */
	private boolean fromWeixin;
	private RelativeLayout actionBar;
	private RelativeLayout headContent;
	private SimpleDraweeView  typeIcon;
	private RelativeLayout avatarContainer;
	/**
	 * When true, the switch button closes itself with animation three seconds after the views are
	 * built.
	 */
	private boolean defaultDisplay;
	/**
	 * Bound to the main looper, so work posted from image-fetch callbacks always runs on the UI
	 * thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	private LinearLayout infoLayout;
	private ImageButton editButton;
	private ImageButton lineButton;
	private PopDialog popDialog;
	/**
	 * Adapter index of the row whose photo was long-pressed. -1 means none, and the save-photo
	 * dialog then does nothing.
	 */
	private int selectedPosition = -1;
	private SharedPreferences preferences;
	private View dividerView;
	private LinearLayout payLayout;
	private TextView payText;

	private OnFragmentInteractionListener listener;

	/**
	 * Puts the trip under "param1" and the spot under "param2", which onCreate reads back. The
	 * spot key is skipped when the spot is null, so onCreate then reads null for it.
	 */
	public static SpotDisplayLargerFragment newInstance(TripNew trip,SpotList spot,boolean defaultDisplay,boolean fromWeixin) {
		SpotDisplayLargerFragment fragment = new SpotDisplayLargerFragment();
		Bundle args = new Bundle();
		args.putSerializable("param1", trip);
		args.putBoolean("default_display", defaultDisplay);
		args.putBoolean("is_from_weixin", fromWeixin);
		if (null != spot)
			args.putSerializable("param2", spot);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Sets neither flag, so onCreate's getBoolean calls return false for default_display and
	 * is_from_weixin.
	 */
	public static SpotDisplayLargerFragment newInstance(TripNew trip,SpotList spot) {
		SpotDisplayLargerFragment fragment = new SpotDisplayLargerFragment();
		Bundle args = new Bundle();
		args.putSerializable("param1", trip);
		args.putSerializable("param2", spot);
		fragment.setArguments(args);
		return fragment;
	}

	public SpotDisplayLargerFragment() {
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If no arguments were set, trip stays null and bindData skips all binding.
		if (getArguments() != null) {
			trip = (TripNew) getArguments().getSerializable("param1");
			spot = (SpotList) getArguments().getSerializable("param2");
			defaultDisplay = getArguments().getBoolean("default_display");
			fromWeixin = getArguments().getBoolean("is_from_weixin");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_spot_display_larger,
				container, false);
		// Builds all views and binds the trip before the view is returned, so the list is already
		// filled when it is first laid out.
		initViews(rootView);
		return rootView;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 102 matches the request code passed to SpotDisplaysDetailsActivity from the row photo
		// and comment buttons. 1025 matches the code passed to LifeStoriesCommentsActivity for
		// trip comments.
		final int REQUEST_CODE_FROM_COMMENTS = 102;
		final int REQUEST_CODE_FROM_SHARE = 1025;
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE_FROM_COMMENTS) {
			if (data != null) {
				int likesNum = data.getIntExtra("liked_count", 0);
				int commentNum = data.getIntExtra("comment_count", 0);
				String spotId = data.getStringExtra("spot_id");
				boolean isLiked = data.getBooleanExtra("is_liked", false);
				// One spot can fill several rows, one per photo, so every row with a matching id
				// gets the new counts, not just the first one.
				if (!TextUtils.isEmpty(spotId)) {
					for (int i = 0; i < adapter.getCount(); i++) {
						SpotList item = adapter.getItemAt(i);
						if (item.getSpotId().equals(spotId)) {
							item.setSpot_id(spotId);
							item.setCommentsCount(commentNum);
							item.setFavoriteCount(likesNum);
							item.setLiked(isLiked);
							adapter.notifyDataSetChanged();
						}
					}
					// Next the trip's own spot objects are updated. updateTripCounts must run
					// before the item setters, because it subtracts the spot's old counts from the
					// trip totals.
					for (int i = 0; i < trip.getDayList().size(); i++) {
						List<SpotList> list = trip.getDayList().get(i)
								.getSpots();
						if (list != null && !list.isEmpty()) {
							for (int j = 0; j < list.size(); j++) {
								SpotList item = list.get(j);
								if (item.getSpotId().equals(spotId)) {
									// Example: trip has 10 comments, this spot had 3 and now has
									// 5. The trip total becomes 10 - 3 + 5 = 12.
									updateTripCounts(trip,
											item, likesNum, commentNum);
									updateCommentAndLikeCount(trip);
									item.setCommentsCount(commentNum);
									item.setFavoriteCount(likesNum);
									item.setLiked(isLiked);
									// Stops at the first match within this day, but later days are
									// still searched.
									break;
								}
							}
						}

					}
				}
			}
		} else if (requestCode == REQUEST_CODE_FROM_SHARE) {
			// Result from the trip comments screen, which returns the trip like state and the
			// trip-level comment count.
			if (data != null) {
				boolean isLiked = data.getBooleanExtra("like", false);
				if (isLiked) {
					// The recommendation count only moves when the like state actually changes, so
					// a repeated result does not count twice.
					if (!trip.isLiked()) {
						trip.setRecommendationsCount(trip
								.getRecommendationsCount() + 1);
					}
					trip.setLiked(true);
					switchButton.getImageView(2).setImageResource(
							R.drawable.im_spot_display_liked);
				} else {
					if (trip.isLiked()) {
						trip.setRecommendationsCount(trip
								.getRecommendationsCount() - 1);
					}
					trip.setLiked(false);
					switchButton.getImageView(2).setImageResource(
							R.drawable.im_spot_display_like);

				}

				// -1 means the extra was missing. Otherwise the trip total is the returned count
				// plus spot and photo comments. Example: 4 + (3 + 2) = 9.
				int commentCount = data.getIntExtra("commentCount", -1);
				if (commentCount != -1) {
					trip.setCommentsCount(commentCount
							+ (trip.getSpotCommentsCount() + trip.getPhotoCommentsCount()));
				}

				updateCommentAndLikeCount(this.trip);
			}
		}
	}

	/**
	 * headContent and infoLayout are taken out of their rl_all parent first. A view can have only
	 * one parent, and these are placed into the list as the zoom-header content and as a list
	 * header.
	 */
	private void initViews(View rootView) {
		titleView = (TextView) rootView.findViewById(R.id.tvTitle);
		listView =  (PullToZoomListView) rootView.findViewById(R.id.listview);
		actionBar =  (RelativeLayout) rootView.findViewById(R.id.rl_actionbar);
		headContent = (RelativeLayout) rootView.findViewById(R.id.rl_content);
		headContent.setBackgroundColor(0x33000000);
		ViewGroup vg = (ViewGroup)rootView.findViewById(R.id.rl_all);
		vg.removeView(headContent);
		infoLayout	= (LinearLayout) rootView.findViewById(R.id.ll_content2);
		vg = (ViewGroup)rootView.findViewById(R.id.rl_all);
		vg.removeView(infoLayout);
		// Default cover shown until bindData loads the trip's own cover from its URL.
		listView.setIvCoverResourceBitmap(R.drawable.img_create_trip_default_cover);
		listView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		listView.setTitleView(actionBar);
		listView.setHeadViewContent(headContent);
		// The adapter reads the screen width from context here, so onAttach must already have run.
		adapter = new MyAdapter(context);
		// The header is added before setAdapter, which older ListView versions require.
		listView.addHeaderView(infoLayout);	
		listView.setAdapter(adapter);
		switchButton = (SwitchButton) rootView.findViewById(R.id.swtich_btn);
		switchButton.addImageView(R.drawable.im_spot_display_small);
		switchButton.addImageView(R.drawable.im_spot_display_pay);
		shareImage = (SimpleDraweeView) rootView
				.findViewById(R.id.iv_share_imageView);
		typeIcon = (SimpleDraweeView)headContent.findViewById(R.id.im_type_icon);
		this.avatarContainer =  (RelativeLayout) headContent.findViewById(R.id.rl_avatar_contain);
		editButton = (ImageButton) rootView.findViewById(R.id.display_edit);
		lineButton = (ImageButton) rootView.findViewById(R.id.display_line);
		String[] menus = {getString( R.string.dialog_btn_save_camera)};
		popDialog = new PopDialog(getActivity(), menus);
		dividerView = infoLayout.findViewById(R.id.tv_divider);
		payLayout = (LinearLayout) infoLayout.findViewById(R.id.ll_pay);
		payText = (TextView) infoLayout.findViewById(R.id.tv_pay);
		// The reward area opens the list of rewards for this trip and its author.
		payLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				RewardListActivity.start(getActivity(), Long.parseLong(trip.getId()),
						trip.getUser().id);
			}
		});
		// Listeners are bound before the data. bindData then adds footers, which depend on the
		// adapter count set just before.
		bindListeners(rootView);
		bindData(rootView);
		// Starts the like icon in the liked state if the trip is already liked. The click handler
		// swaps it later.
		if(trip != null && trip.isLiked()){
			switchButton.getImageView(2).setImageResource(R.drawable.im_spot_display_liked);
		}
		// Outside the Weixin entry, marks in the "application" preferences that this screen has
		// been shown.
		if(!fromWeixin){
			preferences = getActivity().getSharedPreferences("application", Context.MODE_PRIVATE);
			preferences.edit().putInt("spot_display", 1).commit();
		}
		// Opens the switch button at once with no animation. With defaultDisplay set, it closes
		// with animation after 3000 ms.
		switchButton.setStatus(SwitchButton.Status.OPENED, false);
		if(defaultDisplay){
			uiHandler.postDelayed(new Runnable(){

				@Override
				public void run() {
					switchButton.setStatus(SwitchButton.Status.CLOSED,true);
				}},3000);
		}
	}

	/**
	 * Fills the headers and rows from trip. With a null trip nothing is bound and the switch
	 * button keeps its layout visibility.
	 */
	private void bindData(View rootView) {
		if (trip != null) {
			switchButton.setVisibility(View.VISIBLE);
			titleView.setText(trip.getName());

			if (null != trip.getUser())
				((TextView) infoLayout.findViewById(R.id.tv_user_name)).setText(trip
						.getUser().name);
			((TextView) infoLayout.findViewById(R.id.tv_user_name_by)).setText("by ");
			((TextView) infoLayout.findViewById(R.id.tv_des))
					.setText(trip.getName());
			((TextView) infoLayout.findViewById(R.id.tv_recommendation_count))
			.setText(String.valueOf(trip.getRecommendationsCount()));
			((TextView) infoLayout.findViewById(R.id.tv_comment_count))
			.setText(String.valueOf(trip.getCommentsCount()));
			// The edit button shows only when the logged-in user wrote the trip. With no logged-in
			// user its visibility is left as the layout set it.
			NetUser user = UserCenter.getInstance(context).getNetUser();
			if(user != null){
				if(user.id == trip.getUser().id){
					editButton.setVisibility(View.VISIBLE);
				} else {
					editButton.setVisibility(View.GONE);
				}
			}
			// Shows or hides the reward area depending on whether any rewards exist.
			showPay(trip.getRewardCount());

			// Flattens the trip into rows. Example: spot A with two photos and spot B with none
			// give three rows: A with photo 0, A with photo 1, and B with no detail.
			List<TripNew.DayList> tripDayList = trip.getDayList();
			List<SpotList> spots = new ArrayList<SpotList>();
			if (tripDayList != null) {
				int size = tripDayList.size();
				for (int i = 0; i < size; i++) {
					List<SpotList> spotList = tripDayList.get(i).getSpots();
					int spotNum = spotList.size();
					for (int j = 0; j < spotNum; j++) {
						SpotList spotItem = spotList.get(j);
						List<SpotDetail> detailList = spotItem.getDetailList();
						int num = detailList.size();
						if(num == 0){
							
							// A spot with no photos still gets one row, with no detail, so its
							// text, location and actions are shown.
							spots.add(SpotList.copy(spotItem));
						}
						for (int k = 0; k < num; k++) {
							// Each photo row is a SpotList.copy carrying one detail. This is why
							// counts are also written back to the trip's spots by syncSpotFavorite
							// and onActivityResult.
							SpotList copy = SpotList.copy(spotItem);
							copy.setSpotDetail(detailList.get(k));
							spots.add(copy);

						}
					}

				}
				// Only called when the day list exists. Otherwise the adapter keeps the empty list
				// from its constructor.
				adapter.setItem(spots);
			}
			
			


			// Must follow setItem, because the choice of footer depends on whether any rows exist.
			addFooterViews(rootView);	
			
			// Opened from Weixin without a spot: the listener's saved spot id, if any, chooses the
			// spot to scroll to.
			if (fromWeixin && spot == null) {
				String spotId = listener.getSavedSpotId();
				if (!TextUtils.isEmpty(spotId)) {
					spot = listener.getSpotById(spotId);
				}

			}
			updatePostion(spot);
			{
				((TextView) infoLayout.findViewById(R.id.tv_story)).setText(trip.getStory());
			}
			// The cover URL is used twice: as a 150x150 share thumbnail and as the zoomable list
			// cover.
			String bgImageUrl = trip.getCoverImage();
			if (!TextUtils.isEmpty(bgImageUrl)) {
				ImageManager.displayImage(shareImage, 0,
						ImageManager.getRemoteUri(bgImageUrl), 150, 150);
				listView.setIvCoverFromUrl(bgImageUrl);	
			}
			
			// Loads the author's avatar into the header icon, which also opens the author's
			// profile when tapped.
			String authorIconUrl = trip.getUser().avatarNorm;
			if (!TextUtils.isEmpty(authorIconUrl)) {
				FrescoManager.loadUrl(authorIconUrl).into(typeIcon);
			}
		}
		
	}

	/**
	 * Both footer layouts are moved out of rl_all and given AbsListView.LayoutParams, which
	 * ListView needs for footer views. A trip with rows gets the back-to-top footer. An empty trip
	 * gets a footer whose variant depends on whether the viewer is the author.
	 */
	private void addFooterViews(View rootView) {
		RelativeLayout backTop = (RelativeLayout) rootView.findViewById(R.id.rl_footview);
		ViewGroup vg = (ViewGroup)rootView.findViewById(R.id.rl_all);
		vg.removeView(backTop);
		AbsListView.LayoutParams params = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				AbsListView.LayoutParams.WRAP_CONTENT);
		backTop.setLayoutParams(params);
		View backTopButton = backTop
				.findViewById(R.id.tv_spot_display_back_top);
		backTopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Position 0 is the first header, so this scrolls the page back to the top.
				listView.setSelection(0);
			}
		});
		RelativeLayout foot = (RelativeLayout) rootView
				.findViewById(R.id.rl_footView2);
		vg = (ViewGroup)rootView.findViewById(R.id.rl_all);
		vg.removeView(foot);
		foot.setLayoutParams(params);
		if (adapter.getCount() > 0) {
			backTop.setVisibility(View.VISIBLE);
			listView.addFooterView(backTop);
		}
		else {
			listView.addFooterView(foot);
			// -1 keeps the author check false when the trip has no user, unless the current user's
			// id is also -1.
			long authorId = -1;
			if(trip != null && trip.getUser() != null){
				authorId = trip.getUser().id;
			}
			
			NetUser currentUser = UserCenter.getInstance(context).getNetUser();
			if (currentUser != null && currentUser.id == authorId) {
				foot.findViewById(R.id.rl_oneself).setVisibility(View.VISIBLE);
				foot.findViewById(R.id.rl_other).setVisibility(View.GONE);
			}
			else {
				foot.findViewById(R.id.rl_oneself).setVisibility(View.GONE);
				foot.findViewById(R.id.rl_other).setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Swaps one spot's old counts in the trip totals for new ones, working on this.trip. Example:
	 * trip likes 20, spot had 4 and now has 6, giving 20 - 4 + 6 = 22.
	 */
	public void updateTripCounts(TripNew trip, SpotList spot, int likes, int comments) {
		int commentNum = this.trip.getCommentsCount() - spot.getCommentsCount()
				+ comments;
		this.trip.setCommentsCount(commentNum);
		int likeNum = this.trip.getRecommendationsCount() - spot.getFavoriteCount()
				+ likes;
		this.trip.setRecommendationsCount(likeNum);
	}

	/**
	 * Redraws both header counts from the given trip. Errors, such as the header not being built
	 * yet, are only printed.
	 */
	public void updateCommentAndLikeCount(TripNew trip) {
		try {
			((TextView) infoLayout
					.findViewById(R.id.tv_recommendation_count)).setText(String
					.valueOf(trip.getRecommendationsCount()));
			((TextView) infoLayout.findViewById(R.id.tv_comment_count))
					.setText(String.valueOf(trip.getCommentsCount()));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Scrolls so the row of the given spot sits just below the action bar. If no row has that spot
	 * id, nothing moves.
	 */
	public void updatePostion(SpotList spot) {
		if (spot == null)
			return;
		if (adapter == null || spot == null)
			return;
		final String spotId = spot.getSpotId();
		List<SpotList> spots = adapter.getItems();
		int size = spots.size();
		int position = -1;
		for (int i = 0; i < size; i++) {
			if (spotId.equals(spots.get(i).getSpotId())) {
				position = i;
				break;
			}
		}

		// Index 0 is not shifted by the header count, so the first spot scrolls to the top header
		// instead. Other indexes are shifted: with 2 headers, row index 3 is list position 5.
		if (position != -1) {
			if (position != 0)
				position += listView.getHeaderViewsCount();
			// The action bar height is the top offset. If the bar has not been laid out yet, its
			// height reads 0, so it is measured by hand first.
			int listheight = actionBar.getMeasuredHeight();
			if(listheight == 0){
				ViewUtils.measureView(actionBar);
				listheight = actionBar.getMeasuredHeight();
			}
			{
				listView.setSelectionFromTop(position, listheight);
			}


		}
	}

	/**
	 * Scrolls to the first row with spotId. With an empty id it scrolls to the last list position
	 * instead.
	 */
	public void scrollToSpot(String spotId, boolean isCollapsed) {
		if (adapter == null)
			return;
		if (!TextUtils.isEmpty(spotId)) {
			List<SpotList> spots = adapter.getItems();
			int size = spots.size();
			int position = -1;
			for (int i = 0; i < size; i++) {
				if (spotId.equals(spots.get(i).getSpotId())) {
					position = i;
					// Any matched row that is not a spot's first row forces collapsed, so only a
					// first row can use the expanded offset.
					if (!spots.get(i).isFirst()) {
						isCollapsed = true;
					}

					break;
				}
			}

			if (position != -1) {
				position += listView
						.getHeaderViewsCount();
				int listheight = actionBar.getMeasuredHeight();
				if(listheight == 0){
					ViewUtils.measureView(actionBar);
					listheight = actionBar.getMeasuredHeight();
				}
				// Collapsed places the row right under the action bar. Expanded uses the bar
				// height minus 80 dp.
				listView.setSelectionFromTop(position, isCollapsed ? listheight :
					(listheight - Utility.dipToPx(getActivity(), 80.0F))
					);
			}
		} else {
			// Last position is rows - 1 + footers + headers. Example: 10 rows, 1 header, 1 footer
			// gives position 11, which is the footer.
			if (adapter.getCount() > 0)
				listView.setSelection(adapter.getCount() - 1 + listView
						.getFooterViewsCount()
						+ listView.getHeaderViewsCount());
		}
	}

	private void bindListeners(View rootView) {
		editButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				if (listener != null) {
					if(adapter!=null&&adapter.getCount()>0){
					// Finds the list position at 48 dp from the top and removes the headers to get
					// a row index. A header there, or no row (-1), gives a negative value, which
					// is clamped to row 0.
					int firstVisiblePos = listView.pointToPosition(0
							, com.oblarel.utility.Utility.dipToPx(context, 48.0f)
							) - listView.getHeaderViewsCount();
					if (firstVisiblePos < 0)
						firstVisiblePos = 0;
					SpotList item = adapter.getItemAt(firstVisiblePos);
					listener.showSmallEdit(item);
					TCAgent.onEvent(getActivity(),
							getString(R.string.tc_event_click_editnewtrip));
					}else{
						listener.onFragmenLarge(null);
					}
				}
			}
		});

		lineButton.setOnClickListener(new View.OnClickListener() {

			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				if (listener != null)
					listener.onOpenTripLine();
			}
		});
		// As the header scrolls, the list reports an alpha, which fades the action bar background
		// and the title in.
		listView.setOnAlphaChangeListener(new PullToZoomListView.OnAlphaChangeListener() {
			
			@Override
			public void change(int alpha) {
				actionBar.getBackground().setAlpha(alpha);	
				titleView.setAlpha(alpha);
			}
		});
		// Scales the avatar area with the zoom of the pulled header.
		listView.setOnScaleScrollListener(new PullToZoomListView.OnScaleScrollListener() {
			
			@Override
			public void onScale(float scale) {
				avatarContainer.setScaleX(scale);
				avatarContainer.setScaleY(scale);
	
				
			}
		});
		// The author avatar opens a profile only when the viewer is logged out or is someone other
		// than the author.
		typeIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				if (trip != null && trip.getUser() != null
						&& (UserCenter.getInstance(context).getNetUser() == null || UserCenter.getInstance(context).getNetUser().id != trip
								.getUser().id)) {
					startUserInfo(trip.getUser());
				}
			}
		});
		rootView.findViewById(R.id.btnBack).setOnClickListener(
				new View.OnClickListener() {
					@Override
					@Instrumented
					public void onClick(View v) {
					    VdsAgent.onClick(this, v);
						if (listener != null)
							listener.onBack();
					}
				});
		switchButton.setOnItemClickListener(new SwitchButton.OnItemClickListener() {
			@Override
			public void onItemClick(int position, View view) {
				// Positions: 1 shares (or tells that a trip of type 2 can't be shared), 2 toggles the
				// trip like, 3 opens trip comments, 4 switches to the small view, 5 starts a
				// reward payment.
				if (position == 1) {
					if (listener != null) {
						if(2==trip.getTripType()){
							listener.onSharePrivateTrip();
						}
						else{
							listener.shareSpot(null, null, SpotDisplaysFragmentActivity.MODE_BIG);

						}
					}
				} else if (position == 2) {
					if (listener != null) {
						// Like and unlike update the icon, the like flag and the count right after
						// the listener call, without waiting for its outcome.
						if (trip.isLiked()) {
							listener.unlikeSpot(
									Long.valueOf(trip.getId()), 0);
							switchButton.getImageView(position).setImageResource(
									R.drawable.im_spot_display_like);
							trip.setLiked(false);
							trip.setRecommendationsCount(trip
									.getRecommendationsCount() - 1);
							updateCommentAndLikeCount(trip);
						} else {
							TCAgent.onEvent(
									getActivity(),
									getString(R.string.tc_event_click_newtriplike),
									getString(R.string.tc_label_intripview));
							listener.likeSpot(
									Long.valueOf(trip.getId()), 0);
							switchButton.getImageView(position).setImageResource(
									R.drawable.im_spot_display_liked);
							trip.setLiked(true);
							trip.setRecommendationsCount(trip
									.getRecommendationsCount() + 1);
							updateCommentAndLikeCount(trip);
						}
					}
				} else if (position == 3) {
					// 1025 sends the result of this screen back to onActivityResult's share
					// branch.
					LifeStoriesCommentsActivity.startForResult(getActivity(), trip.getId(), "",  trip.getName(), trip.isLiked(), trip.getPhotoCommentsCount(), 1025);
				} else if (position == 4) {

					if (listener != null) {
						// Uses the same top-row lookup as the edit button, so the small view opens
						// at the spot now on screen.
						if (adapter != null && adapter.getCount() > 0) {
							int firstVisiblePos = listView.pointToPosition(0
									, com.oblarel.utility.Utility.dipToPx(context, 48.0f)
									) - listView.getHeaderViewsCount();
							if (firstVisiblePos < 0)
								firstVisiblePos = 0;
							SpotList item = adapter.getItemAt(firstVisiblePos);
							listener.onFragmenLarge(item);

						} else
							listener.showSmallView();
					}
				} else if (position == 5) {
					// A local user id of -1 means no one is logged in, so the login screen opens
					// instead of payment.
					if (UserCenter.getInstance(getActivity())
							.getLocalUserId() == -1) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), LoginActivity.class);
						startActivity(intent);
					} else {
						WXPayActivity.start(getActivity(), Long.parseLong(trip.getId()));
					}
				}

			}

		});
		// Only menu item 0, save photo, acts, and only after a long-press has set
		// selectedPosition. The dialog is dismissed in every case.
		popDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
			    VdsAgent.onItemClick(this, parent, view, position, id);
				if (position == 0 && selectedPosition != -1) {
					SpotDetail detail = adapter
							.getItemAt(selectedPosition).getSpotDetail();
					// Created on the click thread and handed to the download helpers, which choose
					// a helper by whether the photo is a local file.
					Handler handler = new Handler();
					if (detail.isLocal()) {
						Utility.downloadAndSaveLocalPhoto(
								detail.getPhotoUrl(),
								getActivity(), handler);
					} else {
						Utility.downloadAndSavePhoto(detail.getPhotoUrl(),
								getActivity(), handler);
					}

				}
				popDialog.dismiss();
			}
		});

	}

	/**
	 * Holds the row's child views so a recycled row does not search for them again.
	 */
	class ViewHolder {
		TextView dayText;
		LinkTextView contentText;
		TextView commentCount;
		ImageView commentIcon;
		TextView collectionCount;
		ImageView collectionIcon;
		ImageView shareIcon;
		Button shareButton;
		Button commentButton;
		Button likeButton;
		SimpleDraweeView image;
		ImageView imageFlag;
		LinkTextView tuzhuText;
		SimpleDraweeView shareImageView;
		LinearLayout pinnedLayout;
		TextView locationText;
	}

	/**
	 * Row source for the list. items is replaced as a whole by setItem. itemWidth is the screen
	 * width minus 10 dp on each side.
	 */
	public class MyAdapter extends BaseAdapter {
		private List<SpotList> items;
		private int spacing;
		private int halfSpacing;
		private float itemWidth;

		public MyAdapter(Context context) {
			spacing = Utility.dipToPx(context, 10.0F);
			halfSpacing = spacing / 2;
			// Example: a 1080 px screen at density 3 gives spacing 30 and itemWidth 1080 - 60 =
			// 1020.
			itemWidth = ((Activity) context).getWindowManager()
					.getDefaultDisplay().getWidth()
					- 2 * spacing;
			items = new ArrayList<SpotList>();
		}

		public void setItem(List<SpotList> items) {
			// A null list is ignored and the current rows stay. Otherwise the list is kept by
			// reference and the view is refreshed.
			if (null == items)
				return;
			this.items = items;
			notifyDataSetChanged();
		}
		
		public List<SpotList> getItems(){
			return items;
		}

		@Override
		public int getCount() {
			Logger.debug("broad", "total count = " + items.size());
			return items.size();
		}

		public SpotList getItemAt(int position) {
			return items.get(position);
		}
		
		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}
		

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Because rows are recycled, every branch sets the visibility of the date, line, content,
		 * image and action areas itself. spotItemFirstCheck decides whether the date and spot text
		 * show: for a photo row it ends true only when the spot is first and this is its first
		 * photo, and for a row with no photo it is always true.
		 */
		@SuppressLint("SimpleDateFormat") 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(context,
						R.layout.spot_display_larger_fragment_item, null);
				holder = new ViewHolder();
				holder.dayText = (TextView) convertView
						.findViewById(R.id.tempt_spot_type_day);
				holder.commentCount = (TextView) convertView
						.findViewById(R.id.tv_comment_count);
				holder.contentText = (LinkTextView) convertView
						.findViewById(R.id.tv_content);
				holder.contentText.setMovementMethod(LinkTextView.LocalLinkMovementMethod.getInstance());
				holder.collectionCount = (TextView) convertView
						.findViewById(R.id.tv_collection_count);
				holder.commentIcon = (ImageView) convertView
						.findViewById(R.id.iv_comment);
				holder.shareIcon = (ImageView) convertView
						.findViewById(R.id.iv_share);
				holder.collectionIcon = (ImageView) convertView
						.findViewById(R.id.iv_collection);
				holder.image = (SimpleDraweeView) convertView
						.findViewById(R.id.iv_image);
				holder.shareButton = (Button) convertView
						.findViewById(R.id.btn_share);
				holder.likeButton = (Button) convertView
						.findViewById(R.id.btn_like);
				holder.commentButton = (Button) convertView
						.findViewById(R.id.btn_comment);
				holder.imageFlag = (ImageView) convertView
						.findViewById(R.id.iv_image_flag);
				holder.tuzhuText = (LinkTextView) convertView
						.findViewById(R.id.tv_tuzhu);
				holder.tuzhuText.setMovementMethod(LinkTextView.LocalLinkMovementMethod.getInstance());
				holder.shareImageView = (SimpleDraweeView) convertView
						.findViewById(R.id.iv_share_imageView);
				holder.pinnedLayout = (LinearLayout) convertView
						.findViewById(R.id.ll_pinned);
				holder.locationText = (TextView) convertView
						.findViewById(R.id.tv_location_content);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			SpotList item = getItemAt(position);
			SpotDetail detail = item.getSpotDetail();
			boolean spotItemFirstCheck=false;
			if (detail != null) {
				convertView.findViewById(R.id.rl_images).setVisibility(View.VISIBLE);
				spotItemFirstCheck=true;

				if (item.isFirst()) {
					if (detail.isFirstDetail()) {
						spotItemFirstCheck=true;
					} else {
						convertView.findViewById(R.id.rl_date).setVisibility(View.GONE);
						convertView.findViewById(R.id.tv_line).setVisibility(View.GONE);
						spotItemFirstCheck=false;
					}
				} else {
					convertView.findViewById(R.id.rl_date).setVisibility(View.GONE);
					convertView.findViewById(R.id.tv_line).setVisibility(View.GONE);
					spotItemFirstCheck=false;
				}
				String currentUrl = detail.getPhotoUrl();
				// Height keeps the photo's aspect ratio at the row width. Example: itemWidth 1020
				// and an 800x600 photo give 1020 * 600 / 800 = 765. With no URL the image is
				// square.
				float height = TextUtils.isEmpty(currentUrl) ? itemWidth : itemWidth
						* detail.getPhotoHeight() / detail.getPhotoWidth();
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.image
						.getLayoutParams();
				params.width = (int) itemWidth;
				params.height = (int) height;
				holder.image.setLayoutParams(params);

				if (!TextUtils.isEmpty(currentUrl)) {
					
					if (!detail.isLocal()) {
						ImageManager.displayImage(holder.image,
								R.drawable.place_holder_big, ImageManager
										.getRemoteUri(currentUrl), holder.image
										.getLayoutParams().width,
								holder.image.getLayoutParams().height);
					} else {
						// A local photo is only shown if its file exists. The EXIF orientation
						// defaults to 1 when it cannot be read.
						if (new File(currentUrl).exists()) {
							int degree = 1;
							try {
								ExifInterfaceImpl exifInterface = new ExifInterfaceImpl(
										detail.getPhotoUrl());
								degree = exifInterface.getAttributeInt(
										"Orientation",
										1);
							} catch (IOException e) {
								e.printStackTrace();
							}
							BitmapFactory.Options options = new BitmapFactory.Options();
							// With inJustDecodeBounds, decodeFile fills only outWidth and
							// outHeight without loading pixels, which is enough to size the view.
							options.inJustDecodeBounds = true;
							BitmapFactory
									.decodeFile(detail.getPhotoUrl(), options);
							float newWidth = itemWidth;
							float scale;
							// EXIF orientations 6 and 8 are rotated by 90 and 270 degrees
							if (degree == 6
									|| degree == 8) {
								// Rotated photos swap width and height. Example: a 4000x3000 file
								// with orientation 6 gives 1020 * 4000 / 3000 = 1360. A zero
								// dimension gives height 0.
								scale = options.outHeight == 0 ? 0 : newWidth
										* options.outWidth / options.outHeight;
								params.width = (int) newWidth;
								params.height = (int) scale;
								holder.image.setLayoutParams(params);
								ImageManager
										.displayImage(holder.image,
												R.drawable.place_holder_big,
												ImageManager
														.getFileUri(currentUrl),
												holder.image
														.getLayoutParams().width,
												holder.image
														.getLayoutParams().height,
												true);
							} else {
								scale = options.outWidth == 0 ? 0 : newWidth
										* options.outHeight / options.outWidth;
								params.width = (int) newWidth;
								params.height = (int) scale;
								holder.image.setLayoutParams(params);
								ImageManager
										.displayImage(holder.image,
												R.drawable.place_holder_big,
												ImageManager
														.getFileUri(currentUrl),
												holder.image
														.getLayoutParams().width,
												holder.image
														.getLayoutParams().height,
												true);
							}
						}
					}

				} else {
					// A detail with no photo URL shows the placeholder as a square image.
					Uri uri = ImageManager.getFileUri("oblarel");
					ImageManager
							.displayImage(holder.image, R.drawable.place_holder_big,
									uri, (int) itemWidth,
									(int) itemWidth);
					convertView.findViewById(R.id.rl_images).setVisibility(
							View.VISIBLE);
				
				}
				
				// The caption and its flag icon show only when the detail has a caption.
				if (TextUtils.isEmpty(detail.getCaption())) {
					holder.imageFlag.setVisibility(View.GONE);
					holder.tuzhuText.setVisibility(View.GONE);
				} else {
					holder.imageFlag.setVisibility(View.VISIBLE);
					holder.tuzhuText.setVisibility(View.VISIBLE);
					holder.tuzhuText.setText(Utility.linkifyOblaRelUrls(detail.getCaption(), context));
				}
				
				// Only a spot's last photo row shows the share, comment and like bar and the
				// location, so these appear once per spot, below its last photo.
				if (detail.isLastDetail()) {
					convertView.findViewById(R.id.rl_share_comment).setVisibility(
							View.VISIBLE);
					convertView.findViewById(R.id.tv_line3).setVisibility(View.VISIBLE);
					bindLocation(holder, item);
				} else {
					convertView.findViewById(R.id.rl_share_comment).setVisibility(
							View.GONE);
					convertView.findViewById(R.id.tv_line3).setVisibility(View.GONE);
					holder.locationText.setVisibility(View.GONE);
				}
				// Only a spot's first photo row shows the spot text. Later photo rows of the same
				// spot hide it.
				if (detail.isFirstDetail()) {
					convertView.findViewById(R.id.tv_content).setVisibility(
							View.VISIBLE);
					if (TextUtils.isEmpty(item.getText())) {
						holder.contentText.setVisibility(View.GONE);
					} else {
						holder.contentText.setVisibility(View.VISIBLE);
						holder.contentText.setText(Utility.linkifyOblaRelUrls(item.getText(), context));
					}

				} else {
					convertView.findViewById(R.id.tv_content).setVisibility(View.GONE);
				}

			} else {
				// A spot with no photos is a single row, so it gets the date, text, location and
				// action bar, but no image area.
				spotItemFirstCheck=true;
				bindLocation(holder, item);
				convertView.findViewById(R.id.rl_share_comment).setVisibility(
						View.VISIBLE);
				convertView.findViewById(R.id.tv_line3).setVisibility(
						View.VISIBLE);
				convertView.findViewById(R.id.rl_images)
						.setVisibility(View.GONE);
			}

			if (spotItemFirstCheck) {

				convertView.findViewById(R.id.rl_date).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.tv_line).setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(item.getDayTime())) {
					convertView.findViewById(R.id.rl_date).setVisibility(View.GONE);
				} else {
					convertView.findViewById(R.id.rl_date).setVisibility(View.VISIBLE);
					// The ISO day time is shown as "yyyy.MM.dd HH:mm" followed by the weekday name
					// from "EEEE" in the default locale.
					Date date = ISODateUtils.parse(item
							.getDayTime());
					SimpleDateFormat formatter = new SimpleDateFormat(
							"EEEE");
					String dateStr = Utility.formatDate(date.getTime(),
							"yyyy.MM.dd HH:mm")
							+ " " + formatter.format(date);
					holder.dayText.setText(dateStr);
				}
				if (TextUtils.isEmpty(item.getText())) {
					holder.contentText.setVisibility(View.GONE);
				} else {
					holder.contentText.setVisibility(View.VISIBLE);
					holder.contentText.setText(Utility.linkifyOblaRelUrls(item.getText(), context));
				}
			}

			if (item.isLiked()) {
				holder.collectionIcon
						.setImageResource(R.drawable.im_spot_display_liked_pressed);
			} else {
				holder.collectionIcon
						.setImageResource(R.drawable.im_spot_display_liked_normal);
			}

			holder.commentCount.setText(item.getCommentsCount() + "");
			holder.collectionCount.setText(item.getFavoriteCount() + "");
			// The image keeps the row item for the edit click and its position under tag_second
			// for the long-press save dialog.
			holder.image.setTag(item);
			holder.image.setOnClickListener(editSpotClickListener);
			holder.image.setTag(R.id.tag_second, position);
			holder.image.setOnLongClickListener(longClickListener);
			final ViewHolder viewHolder = holder;
			
			// Swaps the share icon to pressed on touch-down and back on release or cancel.
			// Returning false lets the click listener still fire.
			holder.shareButton.setOnTouchListener(new View.OnTouchListener() {
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						viewHolder.shareIcon
								.setImageResource(R.drawable.im_spot_display_share_pressed);
						break;
					case MotionEvent.ACTION_UP:
					case MotionEvent.ACTION_CANCEL:
					case MotionEvent.ACTION_OUTSIDE:
						viewHolder.shareIcon
								.setImageResource(R.drawable.im_spot_display_share_normal);
						break;
					}
					return false;
				}
			});
			holder.shareButton.setTag(item);
			holder.shareButton.setOnClickListener(shareClickListener);
			holder.commentButton.setTag(item);
			holder.commentButton.setOnClickListener(detailClickListener);
			holder.likeButton.setTag(item);
			holder.likeButton.setOnClickListener(likeClickListener);
			return convertView;
		}
		
		/**
		 * Checked in order: a hidden location with an alias shows the alias in grey; hidden
		 * without an alias shows nothing; a named POI shows its name plus any secondary text, and
		 * is clickable and coloured only if verified; anything else shows nothing. The click
		 * listener is cleared first because the view may be recycled.
		 */
		private void bindLocation(ViewHolder holder,SpotList info) {
				holder.locationText.setOnClickListener(null);
				if (info.isHidingLocation() && !TextUtils.isEmpty(info.getLocationAlias())) {
					holder.locationText.setText(info.getLocationAlias());
					holder.locationText.setTextColor(context.getResources().getColor(R.color.color_5c5c5c));
					holder.locationText.setVisibility(View.VISIBLE);
				}else if (info.isHidingLocation()) {
					holder.locationText.setVisibility(View.GONE);
				}else if (info.getPoi() != null && !TextUtils.isEmpty(info.getPoi().name)) {
					StringBuilder sb = new StringBuilder();
					if(TextUtils.isEmpty(info.getSecondary())){
						sb.append(info.getPoi().name);
					}else{
						sb.append(info.getPoi().name).append(", ").append(info.getSecondary());
					}
					
					holder.locationText.setVisibility(View.VISIBLE);
					holder.locationText.setText(sb.toString());
					if (info.getPoi().verified) {
						holder.locationText.setTag(info);
						holder.locationText.setOnClickListener(poiClickListener);
						holder.locationText.setTextColor(context.getResources().getColor(R.color.bread_color));
					}else{
						holder.locationText.setTextColor(context.getResources().getColor(R.color.color_5c5c5c));
					}
				}else{
					holder.locationText.setVisibility(View.GONE);
				}
	    }
		

		/**
		 * Opens the destination detail screen for a verified, named POI, passing its id, name and
		 * the type string "5".
		 */
		private View.OnClickListener poiClickListener = new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				SpotList tag = (SpotList) v.getTag();
				if (!tag.isHidingLocation() && tag != null) {
					SpotList.NetPoi poi = tag.getPoi();
					if (poi != null && !TextUtils.isEmpty(poi.name)
							&& poi.verified) {
						Intent intent = new Intent();
						intent.setClass(context, DestinationPoiDetailActivity.class);
						intent.putExtra("id", poi.netId + "");
						intent.putExtra("type", "5");
						intent.putExtra("name", poi.name);
						startActivity(intent);
					}
				}
			}
		};

		/**
		 * Tapping a photo opens the spot detail for that row's photo with request code 102, so new
		 * counts come back through onActivityResult.
		 */
		private View.OnClickListener editSpotClickListener = new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				SpotList tag = (SpotList) v.getTag();
				TCAgent.onEvent(getActivity(),getString(R.string.tc_event_click_triptospot),getString(R.string.tc_label_bigtospot) );
				SpotDisplaysDetailsActivity.launchFromTrip(context, tag, trip,tag.getSpotDetail(),
						102);
			}

		};

		/**
		 * True while a share bitmap is being fetched, so taps during that time are ignored. Both
		 * fetch callbacks reset it.
		 */
		boolean sharing = false;

		private View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if (!sharing) {
                    final SpotList item = (SpotList) v.getTag();
                    // Only the spot's first photo is shared. A path that exists as a file is
                    // loaded from disk, and anything else is loaded as a URL.
                    String bitmapUrl = "";
                    if (item.getDetailList() != null
                            && item.getDetailList().size() > 0) {
                        SpotDetail detail = item.getDetailList().get(0);
                        if (detail != null) {
                            bitmapUrl = !TextUtils.isEmpty(detail
                                    .getPhotoUrl()) ? detail.getPhotoUrl() : "";

                        }
                    }
                    if (!TextUtils.isEmpty(bitmapUrl)) {
                        sharing = true;
                        if (new File(bitmapUrl).exists()) {
                            FrescoManager.loadFile(bitmapUrl).fetchBitmap(getActivity(), new ImageResponseListener() {
                                        @Override
                                        public void onSuccess(final Bitmap bitmap) {
                                            sharing = false;
                                            // Skips sharing if the activity is gone or finishing.
                                            // The scaled bitmap is shared through uiHandler, so it
                                            // runs on the main thread whatever thread the callback
                                            // uses.
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                final Bitmap bm = OblaRelShare.scaleBitmap(bitmap);
                                                uiHandler
                                                        .post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                shareSpotImage(
                                                                        item,
                                                                        bm);
                                                            }

                                                        });
                                            }

                                        }

                                        @Override
                                        public void onFailure() {
                                            // If the fetch fails, the spot is still shared, with
                                            // no image.
                                            sharing = false;
                                            if (getActivity() != null && !getActivity().isFinishing()) {
                                                uiHandler
                                                        .post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                shareSpotImage(item, null);
                                                            }
                                                        });
                                            }
                                        }
                                    });
                        } else {
                            FrescoManager.loadUrl(bitmapUrl).fetchBitmap(getActivity(), new ImageResponseListener() {
                                @Override
                                public void onSuccess(Bitmap bitmap) {
                                    sharing = false;
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        final Bitmap bm = OblaRelShare.scaleBitmap(bitmap);
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareSpotImage(item, bm);
                                            }

                                        });
                                    }
                                }

                                @Override
                                public void onFailure() {
                                    sharing = false;
                                    if (getActivity() != null && !getActivity().isFinishing()) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                shareSpotImage(item, null);
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    } else {
                        // With no photo the share starts at once without an image, and sharing is
                        // never set.
                        shareSpotImage(item, null);
                    }
                    Logger.debug("test", "bitmap url = " + bitmapUrl);

                }
            }
        };

		/**
		 * The comment button opens the spot detail in comment mode with request code 102, handled
		 * in onActivityResult.
		 */
		private View.OnClickListener detailClickListener = new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				final SpotList tag = (SpotList) v.getTag();
				SpotDisplaysDetailsActivity.launchForComment(context, tag,
						trip, true, 102);
			}

		};
		/**
		 * Like and unlike are applied at once: the row's count and flag change, the trip's own
		 * spot gets the same values, and the trip recommendation total moves by one. 8 is the spot
		 * type passed to the listener.
		 */
		private View.OnClickListener likeClickListener = new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
			    VdsAgent.onClick(this, v);
				SpotList item = (SpotList) v.getTag();
				if (null != item) {
					int likes = item.getFavoriteCount();
					if (item.isLiked()) {
						listener.unlikeSpot(Long.valueOf(item.getSpotId()), 8);
						likes--;
						item.setFavoriteCount(likes);
						item.setLiked(false);
						adapter.notifyDataSetChanged();
						syncSpotFavorite(item);
						trip.setRecommendationsCount(trip
								.getRecommendationsCount() - 1);
						updateCommentAndLikeCount(trip);
					} else {
						TCAgent.onEvent(getActivity(),
								getString(R.string.tc_event_click_spotlike), getString(R.string.tc_label_intripview));
						listener.likeSpot(Long.valueOf(item.getSpotId()), 8);
						likes++;
						item.setFavoriteCount(likes);
						item.setLiked(true);
						adapter.notifyDataSetChanged();
						syncSpotFavorite(item);
						trip.setRecommendationsCount(trip
								.getRecommendationsCount() + 1);
						updateCommentAndLikeCount(trip);
					}
				}

			}
		};

		/**
		 * Records the row only when the save dialog is not already open. Returning true consumes
		 * the press, so no click follows.
		 */
		private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				int position = -1;
				if (v.getTag(R.id.tag_second) instanceof Integer) {
					position = (Integer) v.getTag(R.id.tag_second);
					if (!popDialog.isShowing()) {
						selectedPosition = position;
						popDialog.show();
					}
				}
				return true;
			}
		};

	}
	
	/**
	 * Copies the row's like count and flag onto the first spot in the trip with the same id.
	 * Nothing happens if the trip or its day list is missing.
	 */
	private void syncSpotFavorite(SpotList item) {
		if (trip != null) {
			List<TripNew.DayList> tripDayList = trip.getDayList();
			if (tripDayList != null && tripDayList.size() > 0) {
				int size = tripDayList.size();
				for (int i = 0; i < size; i++) {
					List<SpotList> spotList = tripDayList.get(i).getSpots();
					int spotNum = spotList.size();
					for (int j = 0; j < spotNum; j++) {
						SpotList spotItem = spotList.get(j);
						if (spotItem.getSpotId().equals(item.getSpotId())) {
							spotItem.setFavoriteCount(item
									.getFavoriteCount());
							spotItem.setLiked(item.isLiked());
							return;
						}
					}
				}
			}
		}
	}


	/**
	 * Opens the user's profile. A null user is ignored.
	 */
	public void startUserInfo(TripNew.NetUser user) {
		if (user != null) {
			UserInfoActivity.startUserInfo(context, user.id);
		}
	}

	/**
	 * A trip of type 2 goes to onSharePrivateTrip instead of sharing the spot. Nothing happens
	 * after detach, when listener is null.
	 */
	private void shareSpotImage(SpotList item,Bitmap bitmap){
		if (listener != null) {
            if(2==trip.getTripType()){
                listener.onSharePrivateTrip();
            }else{
                listener.shareSpot(item, bitmap, SpotDisplaysFragmentActivity.MODE_BIG);
            }
		}
	}
	
	/**
	 * The host activity must implement OnFragmentInteractionListener, or attaching fails with a
	 * ClassCastException naming the activity. The context stored here is used by the adapter and
	 * the user lookups.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (OnFragmentInteractionListener) activity;
			context = activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * After detach, the listener-guarded handlers stop calling out. Code that reads context
	 * directly is not guarded.
	 */
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
		context = null;
	}

	/**
	 * Does nothing until initViews has found the reward views. A count of zero or less hides the
	 * reward area and its divider.
	 */
	public void showPay(int rewardCount) {
		if(payText != null){
			if (rewardCount > 0) {
				dividerView.setVisibility(View.VISIBLE);
				payLayout.setVisibility(View.VISIBLE);
				payText.setText(String.valueOf(rewardCount));
			} else {
				dividerView.setVisibility(View.GONE);
				payLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Stores the new reward count on the trip and redraws the reward area from it.
	 */
	public void updateWhenPaySuccess(int rewardCount) {
		trip.setRewardCount(rewardCount);
		showPay(trip.getRewardCount());
	}

	/**
	 * Callbacks the host activity provides: navigation between the large and small views, sharing,
	 * like and unlike by id and spot type, and lookup of saved spots.
	 */
	public interface OnFragmentInteractionListener {
		void onBack();

		void onSharePrivateTrip();

		void onDeleteTrip();

		void onFragmentSmall(SpotList spotList);
		
		void onEditTrip() ;
		
		void onChangeCover();
		
		void shareSpot(SpotList spot,Bitmap bitmap,int mode);
		void showSmallView();
		SpotList getSpotById(String spotId);
		void unlikeSpot(long id, int spotType);
		void likeSpot(long id, int spotType);
		void showSmallEdit(SpotList spotList);
		void deleteSpot(String spotId);
		void onFragmenLarge(SpotList spot);
		String getSavedSpotId();
		void onOpenTripLine();

		void showLargerView();
	}

}
