/*
 * Shows the photos of one place in a grid of three per row and loads them from the network one
 * page at a time. onCreate reads the place id, type and name from the launching intent and
 * requests the first page with request code 1; pulling at the bottom of the list requests the next
 * page from nextStart with code 2. The HTTP listener turns each reply into a Message, parsing the
 * JSON when the status is 200. The handler applies that Message on the main thread, replacing or
 * extending the adapter's photo set. Tapping a cell passes the whole set through BigDataHolder to
 * a gallery activity, and onActivityResult reads the set back and scrolls to the row of the
 * returned photo.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetDestinationManager;
import com.oblarel.net.bean.NetLikesPhotos;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.observer.observable.NetPhotosObservable;
import com.oblarel.utility.BigDataHolder;
import com.oblarel.utility.Logger;
import com.oblarel.view.base.BaseFragmentActivity;
import com.oblarel.view.customview.DropDownNoHeaderListView;
import com.oblarel.view.customview.LoadAnimationView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

public class ExplorePhotoFragment extends BaseFragmentActivity {
    /**
     * getView sets each cell's tag to its flat index into netTracks (row * 3 + column), and that
     * index is sent as to_location so the gallery opens at the tapped photo. Request code 4 is the
     * value onActivityResult checks for.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);
            int location = (Integer) view.getTag();
            // The photo set goes through the shared holder under "net_photos" rather than through
            // the intent, and onActivityResult reads it back under the same key.
            BigDataHolder.getInstance().put("net_photos", adapter.photos);
            Intent intent = new Intent();
            intent.setClass(activity, PhotoWallGalleryModeActivity.class);
            intent.putExtra("id", placeId);
            intent.putExtra("type", type);
            intent.putExtra("to_location", location);
            intent.putExtra("mode", 1);
            startActivityForResult(intent, 4);
            TCAgent.onEvent(activity, getString(R.string.talking_data_photo_browse_mode), getString(R.string.talking_data_photo_browse_mode_from_destination));
        }
    };
    private DropDownNoHeaderListView listView;
    private LoadAnimationView loadAnimationView;
    private ImageView noContentView;
    //顶部导航
    private ImageButton backButton;
    private TextView titleView;
    private Activity activity;
    /**
     * Server-given offset of the next page; 0 means there are no more pages, so pull-to-load is
     * turned off.
     */
    private int nextStart;
    private SpotAdapter adapter;
    private int screenWidth;
    private boolean firstLoad;
    /**
     * valueOne (1) is the request code for the first page and valueTwo (2) for later pages;
     * valueOne is also the arg2 flag meaning the reply parsed. noneValue (-1) tags the extra
     * message sent for status 0. pageSize 21 fills seven rows of three.
     */
    private final int noneValue = -1, valueOne = 1, valueTwo = 2, pageSize = 21, pageStart = 0, valueOneAlt = 1;
    private String placeId, type, placeName;
    /**
     * Keeps onLoadMore to one next-page request at a time; it is cleared when the handler gets a
     * code-2 reply, whether or not that reply succeeded.
     */
    private boolean loading = false;
    private NetDestinationManager destinationManager;

    //是否获取在最新数据
    private boolean isNewest = true;
    /**
     * arg1 holds the request code, arg2 is 1 only when the status was 200, and obj holds the
     * parsed photos. A message with any other arg1, such as the -1 one, matches no case and
     * changes nothing.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.arg1) {
                case valueOne:
                    if (msg.arg2 == valueOne) {
                        NetLikesPhotos netLikesPhotos = (NetLikesPhotos) msg.obj;
                        // An empty first page hides the list and shows the no-photo image in its
                        // place.
                        if (netLikesPhotos.netTracks.size() == 0) {
                            listView.setVisibility(View.GONE);
                            noContentView.setVisibility(View.VISIBLE);
                        } else {
                            listView.setVisibility(View.VISIBLE);
                            noContentView.setVisibility(View.GONE);
                        }

                        if (netLikesPhotos.nextStart == 0)
                            listView.setPullLoadEnable(false);
                        else {
                            listView.setPullLoadEnable(true);
                            nextStart = netLikesPhotos.nextStart;
                        }
                        // The first page replaces the whole set, so tracks shown before are
                        // dropped.
                        adapter.photos = netLikesPhotos;
                        adapter.photos.nextStart = netLikesPhotos.nextStart;
                        adapter.notifyDataSetChanged();
                    }
                    // The loading animation stops whether the first request succeeded or failed.
                    loadAnimationView.stopLoading();
                    loadAnimationView.setVisibility(View.GONE);
                    break;
                case valueTwo:
                    if (msg.arg2 == valueOne) {
                        NetLikesPhotos netLikesPhotos = (NetLikesPhotos) msg.obj;
                        if (netLikesPhotos != null) {
                            if (netLikesPhotos.nextStart == 0)
                                listView.setPullLoadEnable(false);
                            else {
                                listView.setPullLoadEnable(true);
                                nextStart = netLikesPhotos.nextStart;
                            }
                            // Later pages are appended to the set that the first-page reply put in
                            // adapter.photos.
                            adapter.photos.netTracks.addAll(netLikesPhotos.netTracks);

                            // The grown set is published to the photos observable so its observers
                            // get the appended tracks.
                            NetPhotosObservable.getInstance().setDataAndForceNotify(adapter.photos);

                            adapter.photos.nextStart = netLikesPhotos.nextStart;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // The footer spinner stops and the flag clears even on failure, so pulling
                    // again retries from the same nextStart.
                    listView.stopLoadMore();
                    loading = false;
                    break;
            }
        }
    };

    private HttpTask.EventListener listener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {
        }

        @Override
        public void onReturnValues(String json, int requestCode, int statusCode) {
            Message message = new Message();
            if (statusCode == 0) {
                message.arg1 = noneValue;
                handler.sendMessage(message);
                message = new Message();
            }
            message.arg1 = requestCode;
            switch (requestCode) {
                case valueTwo:
                case valueOne:
                    if (statusCode == 200) {
                        message.arg2 = valueOne;
                        // The JSON is parsed here, before posting, so the handler receives a ready
                        // object.
                        message.obj = BeanFactory.parseLikesPhotos(json);
                    } else {
                        message.arg2 = 0;
                    }
                    break;
            }
            handler.sendMessage(message);

        }

        @Override
        public void onReturnBytes(byte[] byteArray, int requestCode, int statusCode) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.explore_trips_fragment);

        activity = this;

        readIntentExtras();

        backButton = (ImageButton) findViewById(R.id.btnBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        // If the name extra is missing, concatenation produces the text "null" followed by the
        // button label; the replace removes it, leaving just the label.
        titleView.setText((placeName + getString(R.string.btn_photo)).replace("null", ""));

        listView = (DropDownNoHeaderListView) findViewById(R.id.lvTrips);
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        noContentView = (ImageView) findViewById(R.id.ivNoContent);
        noContentView.setImageResource(R.drawable.img_explore_no_photo);

        adapter = new SpotAdapter();

        destinationManager = new NetDestinationManager(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Screen width is kept so the adapter can size each photo cell to a third of the usable
        // width.
        screenWidth = dm.widthPixels;
        firstLoad = true;

        if (firstLoad) {
            loadAnimationView.setVisibility(View.VISIBLE);
            firstLoad = false;
            // The first page is requested from offset 0 with code 1, and its reply reaches the
            // handler's first case.
            destinationManager.getPlacePhotos(type, placeId, pageStart, pageSize, isNewest, valueOne, listener);
        } else if (adapter.photos != null) {
            if (adapter.photos.netTracks.size() == 0) {
                noContentView.setVisibility(View.VISIBLE);
            } else {
                noContentView.setVisibility(View.GONE);
            }
        } else {
            loadAnimationView.setVisibility(View.VISIBLE);
        }

        // Only the offset survives recreation. The photos themselves are fetched again by the
        // request above, and that reply then overwrites nextStart.
        if (null != savedInstanceState) {
            nextStart = savedInstanceState.getInt("nextStart", 0);
        }

        listView.setAdapter(adapter);

        if (nextStart == 0)
            listView.setPullLoadEnable(false);
        else
            listView.setPullLoadEnable(true);

        adapter.notifyDataSetChanged();

        initListeners();
    }

    /**
     * The launching intent is expected to carry extras; "id" and "type" feed every page request,
     * and "name" feeds only the title.
     */
    private void readIntentExtras() {

        Bundle bundle = getIntent().getExtras();
        placeId = bundle.getString("id");
        type = bundle.getString("type");
        placeName = bundle.getString("name");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug("debug", "photo onActivityResult = " + requestCode);
        if (requestCode == 4) {
            // With no returned data the index is -1, and -1 / 3 is 0 in integer division, so the
            // list goes back to the first row.
            int backPositon = data == null ? -1 : data.getIntExtra("to_location", -1);
            NetLikesPhotos netLikesPhotos = (NetLikesPhotos) BigDataHolder.getInstance().get("net_photos");
            // The set read back from the holder replaces the adapter's tracks and nextStart, and
            // nextStart then decides below whether pull-to-load stays on.
            if (adapter != null && adapter.photos != null && netLikesPhotos != null) {
                nextStart = netLikesPhotos.nextStart;
                adapter.photos.netTracks = netLikesPhotos.netTracks;
                adapter.photos.nextStart = nextStart;
                adapter.notifyDataSetChanged();
            }
            if (listView != null) {
                // Converts the photo index to its row; for example photo 10 is in row 10 / 3 = 3.
                listView.setSelection(backPositon / 3);
                if (nextStart == 0) {
                    listView.setPullLoadEnable(false);
                } else {
                    listView.setPullLoadEnable(true);
                }
            }
        }
    }

    private void initListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });

        listView.setXListViewListener(new DropDownNoHeaderListView.IXListViewListener() {
            @Override
            public void onLoadMore() {
                if (!loading) {
                    loading = true;
                    // The next page starts at the offset from the last reply and uses code 2, so
                    // the handler appends rather than replaces.
                    destinationManager.getPlacePhotos(type, placeId, nextStart, pageSize, isNewest, valueTwo, listener);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the paging offset is saved; the photo list is not put in the bundle.
        outState.putInt("nextStart", this.nextStart);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each list row shows three photos, so row position p covers tracks 3p to 3p + 2. photos is
     * assigned directly by the handler and by onActivityResult.
     */
    public class SpotAdapter extends BaseAdapter {

        public NetLikesPhotos photos;
        private Holder holder;
        private int itemHeight = 0, paddingLeft, paddingRight, paddingTop, paddingBottom;

        @Override
        public int getCount() {

            // Rows are the track count divided by three, rounded up; for example 22 tracks give
            // ceil(7.33) = 8 rows, the last holding one photo.
            return photos != null ? (int) Math.ceil(photos.netTracks.size() / 3.0f) : 0;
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

            int number = 3;
            if (convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.spot_item_listview, null);
                holder = new Holder();
                holder.photoViews = new SimpleDraweeView[number];
                holder.photoViews[0] = (SimpleDraweeView) convertView.findViewById(R.id.iv0);
                holder.photoViews[1] = (SimpleDraweeView) convertView.findViewById(R.id.iv1);
                holder.photoViews[2] = (SimpleDraweeView) convertView.findViewById(R.id.iv2);

                for (int i = 0; i < holder.photoViews.length; i++) {
                    holder.photoViews[i].setOnClickListener(itemClickListener);
                }

                // Cell height is worked out once, from the first row inflated: screen width minus
                // the row's side padding and twice the middle cell's left margin, divided by
                // three. For example 1080 - 12 - 12 - 12 = 1044, and 1044 / 3 = 348.
                if (itemHeight == 0) {
                    int margin = 0;
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) holder.photoViews[1].getLayoutParams();

                    margin = lp.leftMargin * 2;//左右两边的margin
                    Logger.debug("debug", "margin = " + margin);
                    itemHeight = screenWidth - convertView.getPaddingLeft() - convertView.getPaddingRight() - margin;
                    itemHeight = itemHeight / 3;
                }
                for (int i = 0; i < 3; i++) {
                    holder.photoViews[i].getLayoutParams().height = itemHeight;
                }

                // The row's original paddings are recorded once so that recycled rows can have the
                // normal bottom padding put back after being used as the last row.
                if (paddingBottom == 0) {
                    paddingLeft = convertView.getPaddingLeft();
                    paddingRight = convertView.getPaddingRight();
                    paddingTop = convertView.getPaddingTop();
                    paddingBottom = convertView.getPaddingBottom();
                }

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            int columnTotal = number;

            // When the last row is shown and no more pages exist, only size % 3 cells are filled,
            // with 0 meaning a full row; for example 22 tracks fill one cell. That row also takes
            // paddingLeft as its bottom padding.
            if (position == getCount() - 1 && !listView.pullLoadEnabled) {
                columnTotal = photos.netTracks.size() % number;
                if (columnTotal == 0) {
                    columnTotal = number;
                }
                convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingLeft);
            } else {
                convertView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            }

            Logger.debug("debug", "size = " + photos.netTracks.size());
            for (int i = 0; i < number; i++) {
                // Every cell is tagged, including hidden ones, so the click listener always gets
                // the flat index.
                holder.photoViews[i].setTag(position * 3 + i);
                if (i < columnTotal) {
                    NetTrack track = getTrack(position, i);
                    if (track != null) {
                        String url = track.photoSmall;

                        Logger.debug("debug", "url = " + url);
                        // The image is requested at the cell's layout size, so a blank or missing
                        // URL skips loading but the cell stays visible.
                        if (url != null && !url.isEmpty())
                            FrescoManager.load(url).resize(holder.photoViews[i].getLayoutParams().width, holder.photoViews[i].getLayoutParams().height).into(holder.photoViews[i]);
                        holder.photoViews[i].setVisibility(View.VISIBLE);
                    } else {
                        holder.photoViews[i].setVisibility(View.INVISIBLE);
                    }
                } else {
                    holder.photoViews[i].setVisibility(View.INVISIBLE);
                }
            }
            return convertView;
        }

        /**
         * Maps a row and column to its track in the flat list.
         */
        public NetTrack getTrack(int position, int i) {

            // Returns null past the end of the list, and getView then hides that cell.
            int location = position * 3 + i;
            if (location < photos.netTracks.size()) {
                return photos.netTracks.get(location);
            } else {
                return null;
            }
        }

        /**
         * Caches the row's three cells and is stored as the row's tag, so recycled rows skip
         * findViewById.
         */
        private class Holder {
            public SimpleDraweeView[] photoViews;
        }
    }

}
