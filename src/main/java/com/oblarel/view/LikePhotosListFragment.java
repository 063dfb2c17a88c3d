/*
 * Shows one user's liked photos as a grid of three per list row and loads them page by page.
 * onCreateView finds the views, sets up load-more, reads the user id and mode from the hosting
 * activity's intent, then requests the first page. Each network reply is packed into a Message and
 * handled by the Handler. arg1 holds the request kind or the error code, arg2 is 1 for a parsed
 * page, and obj holds that page. The handler replaces or extends adapter.photos and keeps
 * last_modified as the cursor for the next page. A thumbnail tap places the list in a shared
 * holder under "net_photos" and opens a gallery, and onActivityResult takes the list back from
 * that key.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUserManager;
import com.oblarel.net.bean.NetLikesPhotos;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.observer.observable.NetPhotosObservable;
import com.oblarel.utility.BigDataHolder;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.DropDownListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

public class LikePhotosListFragment extends BaseFragment {
    private DropDownListView listView;
    private LoadAnimationView loadingView;
    private NetUserManager userManager;
    private LikeAdapter adapter;
    /**
     * Reply codes carried in Message.arg1; errorMessage replaces the request code, so it must
     * differ from firstPageMessage and morePageMessage. optionCode is the request code of the
     * gallery launch.
     */
    private final int errorMessage = -1;
    private final int firstPageMessage = 2;
    private final int morePageMessage = 3;
    private final int optionCode = 4;
    private String lastModified;
    private int mode;

    private final int typeAll = 0;
    private final int typeTrip = 1;

    /**
     * Seven full rows of three per page.
     */
    private final int pageSize = 21;

    private boolean loading = false;

    private int screenWidth;
    private long userId;

    private Activity activity;
    private RelativeLayout emptyLayout;
    private TextView emptyText;

    public LikePhotosListFragment() {

    }

    /**
     * Keeps mode and userId only in fields; loadArguments overwrites both from the activity's
     * intent during onCreateView.
     */
    public static LikePhotosListFragment newInstance(int mode,long userId){
        LikePhotosListFragment fragment = new LikePhotosListFragment();
        fragment.mode = mode;
        fragment.userId = userId;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cached here because bindViews, the adapter and the click handler all use it, and
        // onCreate runs before onCreateView.
        activity = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.like_photos_list_fragment, container, false);

        // bindViews creates userManager and the adapter, and loadArguments sets userId, so both
        // must come before the request below.
        bindViews(view);
        setupListView();
        loadArguments();

        // The first page goes out with a null cursor; later pages send the last_modified of the
        // reply before.
        lastModified = null;
        userManager.getLikedPhotos(userId, lastModified, pageSize, true, eventListener, firstPageMessage);

        return view;
    }

    private void loadArguments() {
        Intent intent = activity.getIntent();
        userId = intent.getLongExtra("userId", -1);
        mode = intent.getIntExtra("mode", -1);
    }

    private void bindViews(View view) {
        listView = (DropDownListView) view.findViewById(R.id.lvPhoto);
        loadingView = (LoadAnimationView) view.findViewById(R.id.loadAnimationView);

        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        adapter = new LikeAdapter();
        userManager = new NetUserManager(activity);


        // Pull-to-refresh stays off, matching the empty onRefresh; pulling up at the end asks for
        // the next page.
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(true);
        listView.setAdapter(adapter);

        emptyLayout = (RelativeLayout) view.findViewById(R.id.rlNoContent);
        emptyText = (TextView) view.findViewById(R.id.tvNoContent);


    }

    private void setupListView() {
        listView.setXListViewListener(new DropDownListView.IXListViewListener() {
            @Override
            public void onRefresh() {

            }

            @Override
            public void onLoadMore() {
                // This flag stops a second load-more request while one is pending. The handler
                // clears it when a more-page result or a network error arrives.
                if (!loading) {
                    loading = true;
                    userManager.getLikedPhotos(userId, lastModified, pageSize, true, eventListener, morePageMessage);
                }
            }
        });
    }

    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int option) {

        }

        @Override
        public void onReturnValues(String returnValue, int option, int errCode) {
            Message msg = new Message();
            msg.arg1 = option;
            // An errCode of 0 counts as a failed request, and arg1 is overwritten with
            // errorMessage whatever the option was. Status 200 is parsed and flagged with arg2 =
            // 1. Any other status sends arg2 = 0 with no obj. Non-error replies for other options
            // are dropped.
            if (errCode == 0) {
                msg.arg1 = errorMessage;
                handler.sendMessage(msg);
            } else if (option == firstPageMessage || option == morePageMessage) {
                NetLikesPhotos netLikesPhotos;
                if (errCode == 200) {
                    msg.arg2 = 1;
                    netLikesPhotos = BeanFactory.parseLikesPhotosWithModified(returnValue);
                    msg.obj = netLikesPhotos;
                } else {
                    msg.arg2 = 0;
                }
                handler.sendMessage(msg);
            }

        }

        @Override
        public void onReturnBytes(byte[] returnValues, int option, int errCode) {

        }
    };

    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            // The tag is the flat index into netTracks set in getView, row times 3 plus column;
            // the middle cell of row 2 carries 7.
            int position = (Integer) view.getTag();

            // The gallery gets the list through the holder rather than the intent;
            // onActivityResult reads back the same key.
            BigDataHolder.getInstance().put("net_photos", adapter.photos);

            Intent intent = new Intent();
            intent.setClass(activity, PhotoWallGalleryModeActivity.class);
            intent.putExtra("userId", userId);
            intent.putExtra("to_location", position);
            intent.putExtra("mode",typeAll);
            startActivityForResult(intent,optionCode);

            TCAgent.onEvent(activity,getString(R.string.talking_data_photo_browse_mode),
                            getString(R.string.talking_data_photo_browse_mode_from_like));
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Takes tracks and cursor from the holder's list so the grid matches what the gallery last
        // held.
        if (requestCode == optionCode) {
            NetLikesPhotos netLikesPhotos = (NetLikesPhotos) BigDataHolder.getInstance().get(
                "net_photos");
            if (netLikesPhotos != null) {
                lastModified = netLikesPhotos.last_modified;
                adapter.photos.netTracks = netLikesPhotos.netTracks;
                adapter.notifyDataSetChanged();
                int position = data.getIntExtra("to_location", -1);
                // Converts the flat photo index to a list row and adds 1; photo 10 gives row 3 and
                // selection 4.
                listView.setSelection(position / 3 + 1);
                // The string "null" in last_modified marks the last page and turns load-more off;
                // any other value keeps it on.
                if (lastModified.equals("null")) {
                    listView.setPullLoadEnable(false);
                } else {
                    listView.setPullLoadEnable(true);
                }
            }
        }
    }

    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Messages that arrive after the fragment has left its activity, or while the activity
            // is finishing, are dropped so no detached view is touched.
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            if (msg.arg1 == errorMessage) {
                Utility.showToast((Context) activity, R.string.toast_error_network);
                // Only a pending load-more needs its flag cleared and footer stopped; otherwise
                // the toast is the only effect.
                if (loading) {
                    loading = false;
                    listView.stopLoadMore();
                }

            } else if (msg.arg1 == firstPageMessage) {
                loadingView.stopLoading();
                loadingView.setVisibility(View.GONE);
                if (msg.arg2 == 1) {
                    adapter.photos = (NetLikesPhotos) msg.obj;
                    lastModified = adapter.photos.last_modified;
                    // An empty first page hides the list and shows the empty layout; mode 0
                    // selects tv_no_likes and any other mode tv_no_likes_other.
                    if (adapter.photos.netTracks.size() == 0) {
                        listView.setPullLoadEnable(false);
                        listView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                        if (mode == 0) {
                            emptyText.setText(R.string.tv_no_likes);
                        } else {
                            emptyText.setText(R.string.tv_no_likes_other);
                        }
                    } else if (adapter.photos.last_modified.equals("null")) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }
                    adapter.notifyDataSetChanged();
                    if (adapter.photos.netTracks.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                    }
                }
            } else if (msg.arg1 == morePageMessage) {
                if (msg.arg2 == 1) {
                    NetLikesPhotos netLikesPhotos = (NetLikesPhotos) msg.obj;
                    lastModified = netLikesPhotos.last_modified;
                    adapter.photos.netTracks.addAll(netLikesPhotos.netTracks);
                    adapter.notifyDataSetChanged();
                    // After appending, the merged list is published through NetPhotosObservable,
                    // then its cursor is set from the new page.
                    NetPhotosObservable.getInstance().setDataAndForceNotify(adapter.photos);
                    adapter.photos.last_modified = netLikesPhotos.last_modified;
                    if (lastModified.equals("null")) {
                        listView.setPullLoadEnable(false);
                    } else {
                        listView.setPullLoadEnable(true);
                    }

                }
                // Also runs for failed pages (arg2 0), so the next pull can ask again.
                loading = false;
                listView.stopLoadMore();
            }
        }

    };


    /**
     * Each list row holds three consecutive tracks, so getCount is the ceiling of size over 3: 22
     * tracks make 8 rows, the last with one photo. Before the first page arrives photos is null
     * and the count is 0.
     */
    public class LikeAdapter extends BaseAdapter {

        private int itemHeight = 0;
        private int bottomPadding;
        private Bitmap placeholderBitmap;

        public LikeAdapter() {
            super();

            placeholderBitmap = BitmapFactory.decodeResource(getResources(),
                R.drawable.photo_placeholder);
        }

        public NetLikesPhotos photos;

        @Override
        public int getCount() {
            return photos != null ? (int) Math.ceil(photos.netTracks.size() / 3f) : 0;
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

            Holder holder = null;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(
                    R.layout.spot_item_listview, null);
                holder = new Holder();
                holder.thumbnails = new SimpleDraweeView[3];
                holder.thumbnails[0] = (SimpleDraweeView) convertView.findViewById(R.id.iv0);
                holder.thumbnails[1] = (SimpleDraweeView) convertView.findViewById(R.id.iv1);
                holder.thumbnails[2] = (SimpleDraweeView) convertView.findViewById(R.id.iv2);

                for (int i = 0; i < holder.thumbnails.length; i++) {
                    holder.thumbnails[i].setOnClickListener(photoClickListener);
                }
                // Cell height is worked out once, from the first inflated row. It is the screen
                // width less the row's side padding and two gaps the size of the middle
                // thumbnail's left margin, split three ways. A 1080 px screen with 12 px padding
                // each side and 6 px margins gives (1080 - 24 - 12) / 3 = 348.
                if (itemHeight == 0) {
                    int margin = ((LinearLayout.LayoutParams) holder.thumbnails[1].getLayoutParams()).leftMargin;
                    margin *= 2;
                    Logger.debug("debug", "margin = " + margin);
                    itemHeight = screenWidth - convertView.getPaddingLeft()
                                 - convertView.getPaddingRight() - margin;
                    itemHeight /= 3;
                }

                for (int i = 0; i < 3; i++) {
                    holder.thumbnails[i].getLayoutParams().height = itemHeight;
                }

                // The row's bottom padding from the layout is kept once, because later setPadding
                // calls change it on recycled rows.
                if (bottomPadding == 0) {
                    bottomPadding = convertView.getPaddingBottom();
                }
                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Number of cells to fill in this row. When no load-more is showing, the last row
            // fills size % 3 cells, with 0 meaning a full row. While loading more, the last row is
            // treated as a middle row, and cells past the end are still hidden because getTrack
            // returns null.
            int count = 3;
            if (position == 0) {
                convertView.setPadding(convertView.getPaddingLeft(),
                    convertView.getPaddingRight(), convertView.getPaddingRight(),bottomPadding);
            } else if (position == getCount() - 1 && !listView.loadingMore) {
                count = photos.netTracks.size() % 3;
                if (count == 0) {
                    count = 3;
                }
                convertView.setPadding(convertView.getPaddingLeft(), 0,
                    convertView.getPaddingRight(), convertView.getPaddingLeft());
            } else {
                convertView.setPadding(convertView.getPaddingLeft(), 0,
                    convertView.getPaddingRight(), bottomPadding);
            }


            for (int i = 0; i < 3; i++) {
                // Every cell gets its flat index, hidden ones too, because photoClickListener
                // reads this tag.
                holder.thumbnails[i].setTag(position * 3 + i);
                if (i < count) {
                    NetTrack track = getTrack(position, i);
                    if (track != null) {
                        String photoSmallUrl = track.photoSmall;
                        if (photoSmallUrl != null && !photoSmallUrl.isEmpty()) {


                            FrescoManager.load(photoSmallUrl)
                                    .placeholder(R.drawable.photo_placeholder)
                                    .resize(holder.thumbnails[i].getLayoutParams().width,holder.thumbnails[i].getLayoutParams().height)
                                    .into(holder.thumbnails[i]);


                        }
                        holder.thumbnails[i].setVisibility(View.VISIBLE);
                    } else {
                        holder.thumbnails[i].setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.thumbnails[i].setVisibility(View.INVISIBLE);
                }

            }

            return convertView;
        }

        /**
         * Flat index is row * 3 + column, and null past the end: with 22 tracks, position 7,
         * column 2 gives index 23 and null.
         */
        public NetTrack getTrack(int position, int i) {
            int index = position * 3 + i;
            return index > photos.netTracks.size() - 1 ? null : photos.netTracks.get(index);
        }

        /**
         * Stored as the row view's tag so recycled rows skip the three view lookups.
         */
        private class Holder {
            public SimpleDraweeView[] thumbnails;
        }
    }
}
