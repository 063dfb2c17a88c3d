/*
 * Shows one trip's comments and lets a signed-in user post a comment, reply to a commenter, or
 * delete a comment. The trip id comes from the launching intent, and all comments are fetched in
 * one request. Every network call goes through NetTripManager with netListener as the callback.
 * netListener packs the request code into arg1, success or failure into arg2 and the parsed
 * payload into obj, then posts to handler, which updates the adapter and views. Item clicks set
 * shared reply and selection state, which sendComment and deleteClickListener then consume.
 * Leaving through back reports the current comment count as the activity result.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetTripComment;
import com.oblarel.net.bean.NetTripComments;
import com.oblarel.net.bean.NetUser;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

public class TripCommentsActivity extends BaseActivity {	
	/**
	 * Request codes travel as Message.arg1 from netListener to handler; -1 marks a transport
	 * failure so it can never match a request code.
	 */
	private final int networkErrorCode = -1;
	private final int loadCommentsCode = 0;
	private final int addCommentCode = 1;
	private final int deleteCommentCode = 2;
	private final int refreshCommentsCode = 4;
	/**
	 * Passed as the page size with offset 0, so one request returns the whole comment list.
	 */
	private final int maxPageSize = Integer.MAX_VALUE;
	private final int defaultPageSize = 20;
	/**
	 * These two values travel as Message.arg2 and tell handler whether the request identified by
	 * arg1 succeeded.
	 */
	private final int failureCode = 0;
	private final int successCode = 1;
	
	private ImageButton backButton;
	private ImageButton homeButton;
	private ImageButton okButton;
	private TextView titleView;
	private LoadAnimationView loadAnimationView;
	private DropDownListView listView;
	private TripCommentsAdapter adapter;
	private TextView emptyView;
	private EditText commentEdit;
	private Button sendButton;
	/**
	 * Reply text built from reply_people and the replied user's name; it is prepended to the
	 * outgoing comment when replying.
	 */
	private String replyPrefix;

	private NetTripManager tripManager;
	private long tripId;
	private String tripName;
	private String commentText;
	private AlertDialog deleteConfirmDialog;
	private Activity activity;
	private PopDialog popDialog;
	/**
	 * When true, the title bar shows the trip button in place of the home button.
	 */
	private boolean inrush;
	private UserCenter userCenter;
	private NetUser currentUser;
	private ProgressDialog progressDialog;
	/**
	 * -1 means no reply is pending; it is reset after each send and on any scroll state change.
	 */
	private long replyUserId = -1;
	/**
	 * Index into adapter.tripComments.comments, set on long press. The delete confirmation reads
	 * it, and so does the delete success branch, which removes that index.
	 */
	private int selectedPosition = -1;
	// 1 when replying to a comment attached to a waypoint, 0 otherwise; also sent as the comment type
	private int replyHasWayPoint = 0;
	/**
	 * Waypoint id of the comment being replied to, or 0 when it has none; sent in place of tripId
	 * when replyHasWayPoint is 1.
	 */
	private long replyWayPointId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_comments_activity);
		readIntentExtras();
		initViews();
		bindListeners();
		loadComments();
	}
	
	@Override
	public void onBackPressed() {
		// Reports the count as a Long extra, so the caller sees the total after any adds or
		// deletes here; the back button does the same.
		Intent intent = new Intent();
		intent.putExtra("commentCount", Long.valueOf(adapter.getCount()));
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	private void readIntentExtras() {
		Intent intent = getIntent();
		// tripId falls back to 0 when the extra is absent.
		tripId = intent.getLongExtra("tripId", 0);
		tripName = intent.getStringExtra("tripName");
		inrush = intent.getBooleanExtra("inrush", false);
	}

	private void initViews() {
		backButton = (ImageButton) findViewById(R.id.btnBack);
		homeButton = (ImageButton) findViewById(R.id.btnHome);
		okButton = (ImageButton) findViewById(R.id.btnOK);
		titleView = (TextView) findViewById(R.id.tvTitle);

		titleView.setText(R.string.tv_trip_comment);

		loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
		emptyView = (TextView) findViewById(R.id.tvNoTripComment);

		commentEdit = (EditText) findViewById(R.id.tvComment);		
		sendButton = (Button) findViewById(R.id.btnSend);
		
		listView = (DropDownListView) findViewById(R.id.lvTripComments);
		tripManager = new NetTripManager(this);
		adapter = new TripCommentsAdapter();
		// Pull-to-refresh is off; after a successful post the list reloads itself under
		// refreshCommentsCode.
		listView.setPullRefreshEnable(false);
		listView.setAdapter(adapter);

		userCenter = UserCenter.getInstance(getApplicationContext());
		currentUser = userCenter.getNetUser();
		// Single menu entry, so position 0 in popDialog's click listener means delete.
		String[] strDrawer = { getString(R.string.tv_delete_comment) };
		popDialog = new PopDialog(this, strDrawer);
		deleteConfirmDialog = new AlertDialog.Builder(this,
				R.style.OblaRelAlerDialogStyle).create();
		deleteConfirmDialog.setTitle(R.string.tv_prompt);
		deleteConfirmDialog.setMessage(getString(R.string.tv_confirm_del_comment));

		if (inrush) {
			okButton.setImageResource(R.drawable.btn_trip);
			okButton.setVisibility(View.VISIBLE);
			homeButton.setVisibility(View.GONE);
		} else {
			okButton.setVisibility(View.GONE);
			homeButton.setVisibility(View.VISIBLE);
		}
		
		// Empty view uses a generic prompt without a trip name, otherwise the prompt formatted
		// with it.
		if (tripName == null || tripName.isEmpty()) {
			emptyView.setText(R.string.tv_first_trip_comment);
		} else {
			emptyView.setText(getString(R.string.tv_first_tripname_comment, tripName));
		}
		
		// Kept so anonymous listeners and the handler have a Context.
		activity = this;
	}

	private void bindListeners() {
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				intent.putExtra("commentCount", Long.valueOf(adapter.getCount()));
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Utility.toHomePage(activity);
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				Intent intent = new Intent();
				intent.setClass(activity, BrowseTripActivity.class);
				intent.putExtra("tripId", tripId);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);
				TCAgent.onEvent(TripCommentsActivity.this,
						getString(R.string.talking_data_browse_trip),
						getString(R.string.talking_data_from_trip_comments));
			}
		});
		
		commentEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down events are acted on. D-pad center sends, and Alt+Enter inserts a
				// newline. Plain Enter and other keys return false, leaving them to the EditText.
				if (event.getAction() != KeyEvent.ACTION_DOWN) {
		            return false;
		        }
		        switch (keyCode) {
		            case KeyEvent.KEYCODE_DPAD_CENTER:
		            	sendComment();
		                return true;
		            case KeyEvent.KEYCODE_ENTER:
		                if (event.isAltPressed()) {
		                    commentEdit.append("\n");
		                    return true;
		                }
		                break;
		            default:
		            	break;
		        }
		        return false;
			}
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				sendComment();
			}
		});
		
		commentEdit.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// For a signed-out user (local id -1), a touch on the field hides the keyboard and
				// opens login. It also returns true, so the field never handles that touch.
				if (event.getAction() == MotionEvent.ACTION_DOWN	&& userCenter.getLocalUserId() == -1) {
					Utility.hideInput(activity);
					gotoLogin();
					return true;
				} else {
					return false;
				}
			}
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any scroll state change cancels a pending reply by clearing the reply flags,
				// text and hint. The next send then takes the plain-comment branch of sendComment.
				listView.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
				replyUserId = -1;
				replyHasWayPoint = 0;
				commentEdit.setText("");
				commentEdit.setHint(R.string.et_hint_add_comment);
			}						

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				return;
			}
		});

		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> adapetr, View view,
					int position, long id) {
				if (userCenter.getLocalUserId() != -1) {
					// List positions are one ahead of comment indexes, so subtract one; the first
					// comment arrives as position 1 and maps to index 0.
					selectedPosition = position - 1;					
					// Delete menu appears only for the trip owner or the comment's author.
					// Returning false leaves the long press unconsumed.
					if (currentUser.id == adapter.tripComments.ownerId || currentUser.id == adapter.tripComments.comments.get(selectedPosition).user.id) {
						popDialog.show();
					}
				}
				return false;
			}
		});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);

				// Signed-out users are sent to login; signed-in users start a reply to the tapped
				// comment.
				if (userCenter.getLocalUserId() == -1) {
					gotoLogin();
				} else {
					int temPosition = position - 1;
					NetTripComment netTripComment = adapter.tripComments.comments.get(temPosition);
					if (netTripComment != null) {
						replyPrefix = getString(R.string.reply_people, netTripComment.user.name);
						commentEdit.setHint(getString(R.string.reply_people, netTripComment.user.name));
						replyUserId = adapter.tripComments.comments.get(temPosition).user.id;
						// Replying to a waypoint comment sets the flag to 1 and stores that
						// waypoint's id; otherwise both become 0.
						replyHasWayPoint = adapter.tripComments.comments.get(temPosition).netWayPoint != null ? 1 : 0;
						replyWayPointId = adapter.tripComments.comments.get(temPosition).netWayPoint != null ? adapter.tripComments.comments.get(temPosition).netWayPoint.waypointId : 0;
					}
				}
			}
		});

		popDialog.setOnItemClick(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// Entry 0 is delete, which opens the confirmation dialog; the menu is dismissed
				// for any entry.
				if (position == 0) {
					Utility.showDialogWithOblaRelStyle(deleteConfirmDialog);
				}

				popDialog.dismiss();
			}
		});

		// Both go to one listener, which acts only on the positive one.
		deleteConfirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm),
				deleteClickListener);
		deleteConfirmDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel),
				deleteClickListener);
	}

	/**
	 * Reads the text through VdsAgent's tracking wrapper, and blank or whitespace-only input sends
	 * nothing. The send button stays disabled and progress stays visible until handler's
	 * addCommentCode branch runs. Example: an empty reply state (replyUserId -1, flag 0) takes the
	 * last branch and posts the raw text under tripId.
	 */
	public void sendComment() {
		commentText = VdsAgent.trackEditTextSilent(commentEdit).toString();
		if (!TextUtils.isEmpty(commentText.trim())) {
			sendButton.setEnabled(false);
			showProgress();			
			// A waypoint reply posts the prefixed text with type 1 and the waypoint id as the
			// target. A user reply posts the prefixed text under tripId with replyUserId.
			if (replyHasWayPoint == 1) {
				tripManager.addComment(replyHasWayPoint, replyWayPointId, replyPrefix + commentText,
						replyUserId, addCommentCode, netListener);
			} else if (replyUserId != -1) {
				commentText = replyPrefix + commentText;
				tripManager.addComment(replyHasWayPoint, tripId, commentText, replyUserId,
						addCommentCode, netListener);
			} else {
				tripManager.addComment(replyHasWayPoint, tripId, commentText, -1,
						addCommentCode, netListener);
			}
			// Reply state is cleared as soon as the request is issued, so the next send is plain
			// unless another comment is tapped.
			replyUserId = -1;
			replyHasWayPoint = 0;
		}
	}
	
	/**
	 * Shared by both confirmation buttons; only the positive one acts. selectedPosition is left as
	 * is, so the success branch in handler removes the same index.
	 */
	private DialogInterface.OnClickListener deleteClickListener = new DialogInterface.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(DialogInterface dialog, int which) {
			VdsAgent.onClick(this, dialog, which);
			if (which == DialogInterface.BUTTON_POSITIVE) {
				if (selectedPosition != -1) {
					long commentId = adapter.tripComments.comments.get(selectedPosition).id;					
					showProgress();
					tripManager.deleteComment(commentId, deleteCommentCode, netListener);
				}
				
				if (deleteConfirmDialog.isShowing()) {
					deleteConfirmDialog.dismiss();
				}
			}
		}
	};
	
	/**
	 * The avatar tag holds the comment index set in getView; the click opens that commenter's
	 * profile.
	 */
	private View.OnClickListener avatarClickListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			int position = (Integer) v.getTag();
			NetUser user = adapter.tripComments.comments.get(position).user;
			UserInfoActivity.startUserInfo(activity, user.id);
		}
	};
	
	/**
	 * Opens the trip browser at the waypoint, passing its id as "trackId". The view is visible
	 * only for comments whose waypoint has a photo URL.
	 */
	private View.OnClickListener wayPointClickListener = new View.OnClickListener() {
		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this, v);
			int position = (Integer) v.getTag();
			com.oblarel.net.bean.NetTripComment.NetWayPoint netWayPoint = adapter.tripComments.comments.get(position).netWayPoint;
			Intent intent = new Intent();
			intent.setClass(activity, BrowseTripActivity.class);
			intent.putExtra("tripId", tripId);
			intent.putExtra("trackId", netWayPoint.waypointId);
			startActivity(intent);
		}
	};

	/**
	 * Result arrives under loadCommentsCode, whose handler branch also stops and hides the loading
	 * animation.
	 */
	private void loadComments() {
		tripManager.getTripComments(tripId, 0, maxPageSize, loadCommentsCode,
				netListener);
	}

	/**
	 * Renders adapter.tripComments, which handler replaces wholesale after each load or refresh.
	 * getItem and getItemId return null and 0 because listeners index tripComments.comments
	 * directly.
	 */
	private class TripCommentsAdapter extends BaseAdapter {
		/**
		 * Key under which each row's root layout stores its position.
		 */
		public int tagKey = R.id.tag_first;
		public NetTripComments tripComments = new NetTripComments();
		/**
		 * Top padding of the first inflated row, captured once and used as the spacing unit.
		 * Example: 8px gives the first row 16 top and 8 bottom. In a one-row list the first-row
		 * branch wins, so only the top is doubled.
		 */
		private int paddingUnit;
		private ViewHolder holder;
		private int nameMarginRight = getResources().getDimensionPixelSize(
				R.dimen.tripNameMarginRight);
		
		public TripCommentsAdapter() {
			
		}
		
		@Override
		public int getCount() {
			// Returns 0 before any response arrives or when the parsed list is null, so the list
			// can be bound early.
			if (tripComments == null || tripComments.comments == null) {
				return 0;
			}
			return tripComments.comments.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.trip_comments_item_listview, null);
				holder = new ViewHolder();
				holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rlComments);
				holder.avatarView = (SimpleDraweeView) convertView.findViewById(R.id.ivAvatar);
				holder.wayPointView = (SimpleDraweeView) convertView.findViewById(R.id.ivWayPoint);
				holder.contentView = (TextView) convertView.findViewById(R.id.tvComment);
				holder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
				holder.avatarView.setOnClickListener(avatarClickListener);
				holder.wayPointView.setOnClickListener(wayPointClickListener);
				convertView.setTag(holder);
				
				if (paddingUnit == 0) {
					paddingUnit = convertView.getPaddingTop();
				}
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// First and last rows get double outer padding so the list has extra space at both
			// ends.
			if (position == 0) {
				convertView.setPadding(convertView.getPaddingLeft(), paddingUnit * 2, convertView.getPaddingRight(), paddingUnit);
			} else if (position == getCount() - 1) {
				convertView.setPadding(convertView.getPaddingLeft(), paddingUnit, convertView.getPaddingRight(), paddingUnit * 2);
			} else {
				convertView.setPadding(convertView.getPaddingLeft(), paddingUnit, convertView.getPaddingRight(), paddingUnit);
			}
			
			
			NetTripComment comment = tripComments.comments.get(position);
			String avatarUrl = comment.user.avatarNorm;
			String wayPointUrl = null;
			// A thumbnail appears only when the comment has a waypoint with a non-empty small
			// photo URL. The text then gets right padding nameMarginRight to leave room. Bottom
			// padding is always borrowed from commentEdit.
			if (comment.netWayPoint != null) {
				wayPointUrl = comment.netWayPoint.smallPhoto;
				if (!TextUtils.isEmpty(wayPointUrl)) {
					holder.contentView.setPadding(0, 0, nameMarginRight, commentEdit.getPaddingBottom());
					holder.wayPointView.setVisibility(View.VISIBLE);
				} else {
					holder.contentView.setPadding(0, 0, 0, commentEdit.getPaddingBottom());
					holder.wayPointView.setVisibility(View.GONE);
				}
			} else {
				holder.contentView.setPadding(0, 0, 0, commentEdit.getPaddingBottom());
				holder.wayPointView.setVisibility(View.GONE);
			}
			// Tags are reset on every bind because recycled views may carry another row's index.
			holder.avatarView.setTag(Integer.valueOf(position));
			holder.wayPointView.setTag(Integer.valueOf(position));
            holder.rootLayout.setTag(tagKey, position);
			
			if (!TextUtils.isEmpty(avatarUrl)) {
				FrescoManager.loadUrl(avatarUrl).into(holder.avatarView);
			} else {
				// A null URI clears any avatar left from a recycled row.
				holder.avatarView.setImageURI((android.net.Uri) null);
			}
			
			// No load is needed without a URL, because the view was already hidden above.
			if (!TextUtils.isEmpty(wayPointUrl)) {
				FrescoManager.loadUrl(wayPointUrl).into(holder.wayPointView);
			}
			
			// The name and ": " get comments_user_name, and the rest gets comments_content.
			// Example: name "abc" and comment "hi" give "abc: hi", with the name span at 0–5 and
			// the content span at 5–7.
			String userName = comment.user.name + ": ";
			String userComment = userName + comment.comment;
			
			SpannableStringBuilder spanBuilder = new SpannableStringBuilder(userComment);
			spanBuilder.setSpan(new TextAppearanceSpan(activity, R.style.comments_user_name), 0, userName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanBuilder.setSpan(new TextAppearanceSpan(activity, R.style.comments_content), userName.length(), userComment.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.contentView.setText(spanBuilder);
			
			holder.timeView.setText(Utility.formatRelativeTime(activity, comment.addDataTime));
			return convertView;
		}
        private class ViewHolder {
            RelativeLayout rootLayout;
            SimpleDraweeView avatarView;
            TextView contentView;
            TextView timeView;
            SimpleDraweeView wayPointView;
        }
	}

	/**
	 * The handler field is created with the activity and bound to its looper, so results handed to
	 * it reach the views on that thread.
	 */
	private HttpTask.EventListener netListener = new HttpTask.EventListener() {
		@Override
		public void onStart(int requestCode) {
		}

		@Override
		public void onReturnValues(String values, int requestCode, int returnCode) {
			// returnCode 0 posts a separate network-error message for the toast. Processing still
			// continues, so a second message carrying the request code and failureCode is posted
			// too.
			if (returnCode == 0) {
				Message msg = new Message();
				msg.arg1 = networkErrorCode;
				handler.sendMessage(msg);
			}

			Logger.debug("netTripComment", "requestCode = " + requestCode
					+ "; returnCode = " + returnCode + "; values = " + values);

			Message msg = new Message();
			msg.arg1 = requestCode;

			// Per-code payloads: a 200 on load or refresh carries NetTripComments, and a 200 on
			// add carries parseIdOnly's result. A 200 on delete carries nothing. Any other code
			// carries the prompt parsed from the body.
			if (requestCode == loadCommentsCode
					|| requestCode == refreshCommentsCode) {
				if (returnCode == 200) {
					msg.arg2 = successCode;
					msg.obj = BeanFactory.parseTripComments(values);
				} else {
					msg.arg2 = failureCode;
					msg.obj = Utility.parsePrompt(values);
				}
			}

			if (requestCode == addCommentCode) {
				if (returnCode == 200) {
					msg.arg2 = successCode;
					msg.obj = BeanFactory.parseIdOnly(values);
				} else {
					msg.arg2 = failureCode;
					msg.obj = Utility.parsePrompt(values);
				}
			}
			
			if (requestCode == deleteCommentCode) {
				if (returnCode == 200) {
					msg.arg2 = successCode;
				} else {
					msg.arg2 = failureCode;
					msg.obj = Utility.parsePrompt(values);
				}
			}

			handler.sendMessage(msg);
		}

		@Override
		public void onReturnBytes(byte[] bytes, int requestCode, int returnCode) {
		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == networkErrorCode) {
				Utility.showToast(activity, R.string.toast_error_network);
			}

			// The loading animation stops whatever the outcome. On success the data is swapped and
			// the empty view toggled, and pull-to-load follows hasMore.
			if (msg.arg1 == loadCommentsCode) {
				loadAnimationView.stopLoading();
				loadAnimationView.setVisibility(View.GONE);
				if (msg.arg2 == successCode) {
					NetTripComments tripComments = (NetTripComments) msg.obj;
					adapter.tripComments = tripComments;

					if (tripComments.comments.size() < 1) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					} else {
						listView.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
					}

					if (tripComments.hasMore) {
						listView.setPullLoadEnable(true);
					} else {
						listView.setPullLoadEnable(false);
					}

					adapter.notifyDataSetChanged();
				} else if (msg.obj != null) {
					// A failure with a non-empty prompt shows a non-cancelable dialog with
					// hard-coded labels; both of its buttons close the activity.
					String prompt = msg.obj.toString();
					if (!TextUtils.isEmpty(prompt)) {
						AlertDialog dialog = new AlertDialog.Builder(activity,
								R.style.OblaRelAlerDialogStyle).create();
						dialog.setCancelable(false);
						dialog.setTitle("提示");
						dialog.setMessage(prompt);
						dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定",
								new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int id) {
										VdsAgent.onClick(this, dialog, id);
										dialog.cancel();
										finish();
									}
								});
						dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
								new DialogInterface.OnClickListener() {
									@Override
									@Instrumented
									public void onClick(DialogInterface dialog, int id) {
										VdsAgent.onClick(this, dialog, id);
										dialog.cancel();
										finish();
									}
								});
						Utility.showDialogWithOblaRelStyle(dialog);
					}
				}
			}

			// Only successful refreshes are handled; the list is replaced and scrolled back to the
			// top.
			if (msg.arg1 == refreshCommentsCode && msg.arg2 == successCode) {
				NetTripComments tripComments = (NetTripComments) msg.obj;
				adapter.tripComments = tripComments;
				adapter.notifyDataSetChanged();

				listView.setSelection(0);

				if (tripComments.comments.size() < 1) {
					listView.setVisibility(View.GONE);
					emptyView.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					emptyView.setVisibility(View.GONE);
				}
			}

			// On success the whole list is refetched and the input cleared; on failure any server
			// prompt is toasted. In both cases the send button is re-enabled and progress hidden.
			if (msg.arg1 == addCommentCode) {
				if (msg.arg2 == successCode) {
					Utility.showToast(activity, R.string.toast_add_comment_succeed);
					tripManager.getTripComments(tripId, 0, maxPageSize,
							refreshCommentsCode, netListener);
					commentEdit.setText("");
					commentEdit.setHint(R.string.et_hint_add_comment);
				} else {
					String prompt = (String) msg.obj;
					if (prompt != null && !prompt.trim().isEmpty()) {
						Utility.showToastText(activity, prompt);
					}
				}
				sendButton.setEnabled(true);
				hideProgress();
			}
			
			// Removes the item locally instead of reloading, so selectedPosition must not change
			// between the request and this reply. The empty view appears when the last comment
			// goes.
			if (msg.arg1 == deleteCommentCode) {
				if (msg.arg2 == successCode) {
					adapter.tripComments.comments.remove(selectedPosition);
					adapter.notifyDataSetChanged();
					if (adapter.getCount() == 0) {
						listView.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
					}
				} else {
					String prompt = (String) msg.obj;
					if (prompt != null && !prompt.trim().isEmpty()) {
						Utility.showToastText(activity, prompt);
					}
				}
				
				hideProgress();
			}
		}
	};
	
	/**
	 * One progress dialog is created lazily and reused for every request.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(activity);
		}
		progressDialog.show();
	}
	
	/**
	 * Also re-enables send, but only when the dialog was showing.
	 */
	private void hideProgress() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			sendButton.setEnabled(true);			
		}
	}
	
	/**
	 * Starts login from the application context; this screen stays open underneath.
	 */
	private void gotoLogin() {
		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
	}
}
