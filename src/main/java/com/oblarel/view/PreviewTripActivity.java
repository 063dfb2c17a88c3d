/*
 * Shows a scrollable preview of a locally stored trip: a header with name, start date, day count,
 * mileage, POI counts, covered cities and passport icons, followed by one row per recorded track
 * grouped by day. onCreate reads the intent, builds the views, binds the listeners and then posts
 * loadTrip. loadTrip takes the trip from CurrentTripCenter, converts its tracks into NetDay and
 * NetTrack beans inside the shared wayPoints object, and hands that object to the adapter.
 * setHeadView fills the header and, when a trip id was passed, asks NetTripManager for covered
 * places; the reply comes back through eventListener, is re-posted to handler and drawn by
 * setTripConverPlace. selectedTrack carries the tapped row to the POI popup and showTrackLocation,
 * and scrollPosition holds the list index to restore.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.Flight;
import com.oblarel.bean.Hotel;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetPassport;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.net.bean.NetTrack;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.utility.Logger;
import com.oblarel.utility.PathUtility;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.oblarel.view.customview.SlidingAroundView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class PreviewTripActivity extends FragmentActivity {
    /**
     * Entry built by buildDayList: the formatted day title and the ListView position of that day's
     * first track. The position is one more than the adapter position because the list carries a
     * header view.
     */
    static class Day {
        public String title;
        public int position;
    }

    /**
     * Cached child views of one track row, stored as the row's tag so that recycled rows skip
     * findViewById.
     */
    static class ViewHolder {
        ImageView headIcon;
        ImageView footerIcon;
        ImageView categoryIcon;
        SimpleDraweeView photoView;
        RelativeLayout photoLayout;
        TextView textView;
        TextView timeView;
        TextView locationView;
        RelativeLayout textInfoLayout;
        ProgressBar downloadProgress;
        TextView commendButton;
        TextView commentButton;
        TextView dateView;
        LinearLayout poiLayout;
        TextView poiNameView;
        TextView currencyView;
        ImageView coverView;
        ImageView lastTimeIcon;
    }

    private ImageButton backButton;
    private BrowseTripAdpter adapter;
    private ListView listView;
    private SlidingAroundView slidingView;
    /**
     * Trip id from the intent, -1 when absent; setHeadView requests covered places and shows the
     * ongoing badge only when it is set.
     */
    private long tripId;
    /**
     * Track to scroll to after loading, -1 when absent; loadTrip matches it against each row's
     * track id.
     */
    private long trackId;
    private NetWayPoints wayPoints;
    private UserCenter userCenter;
    private TextView tripNameView;
    private TextView dateView;
    private TextView cityView;
    private SimpleDraweeView avatarView;
    private LinearLayout journalLayout;
    private ImageView ongoingView;
    private Time time;
    private NetTripManager tripManager;
    private Activity activity;
    private RelativeLayout mapLayout;
    private RelativeLayout countryCityLayout;
    private LinearLayout passportLayout;
    /**
     * Passed to JourneyLineActivity as the "review" extra.
     */
    private int reviewFlag;
    private ProgressDialog progressDialog;
    /**
     * Request id handed to getTripCoveredPlaces; eventListener and handler recognise the reply by
     * this value in arg1.
     */
    private final int tripRequestWhat = 8;
    /**
     * Request code for JourneyLineActivity; onActivityResult uses it to pick the row to scroll to.
     */
    private final int journalRequestCode = 14;
    /**
     * arg1 of the network-error message that eventListener queues.
     */
    private final int errorWhat = 100;
    /**
     * zeroCode and oneCode are the arg2 values that mark a failed or a successful reply.
     */
    private final int zeroCode = 0;
    private final int oneCode = 1;
    private View mapProxy;
    /**
     * Four name lists filled by checkAndAddPoi; convertTrack uses index 0 for sights, 1 for
     * restaurants and 2 for malls, so each named POI is counted once per group.
     */
    private List<List<String>> poiNameLists;
    private AlertDialog alertDialog;

    /**
     * From the intent's isEditTrip: when true the secondary trip is shown and photos are read from
     * the browse cache instead of the trip's photo directory.
     */
    private boolean editTrip;

    /**
     * Adapter over its wayPoints field: getCount is wayPoints.trackCount and each position maps
     * through getTrack into wayPoints.days, so trackCount must equal the total number of tracks
     * held in the days.
     */
    private class BrowseTripAdpter extends BaseAdapter {
        /**
         * Display width read once at construction; photo rows size themselves from it.
         */
        private int screenWidth;
        /**
         * The three paddings and coverHeight are captured from the first inflated row and reused
         * to reset the text block's padding on every bound row.
         */
        private int leftPadding;
        private int rightPadding;
        private int bottomPadding;
        private int coverHeight;
        /**
         * Highest list position added to dayList so far; it stops a repeated buildDayList from
         * adding the same days again.
         */
        private int lastHeaderIndex = -1;
        /**
         * Resource ids used as keys for View.setTag(int, Object), which needs ids from resources:
         * the first key holds the photo path, the second a has-photo flag and the third the track
         * id.
         */
        public final int tagFirstKey = R.id.tag_first;
        public final int tagSecondKey = R.id.tag_second;
        public final int tagThirdKey = R.id.tag_third;
        /**
         * Holder of the row being bound; it is overwritten on every getView call.
         */
        private ViewHolder holder;
        public List<Day> dayList = new ArrayList<Day>();

        public BrowseTripAdpter() {
            screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        }

        public NetWayPoints wayPoints;

        @Override
        public int getCount() {
            // Set from the track list size in loadTrip; with no trip it is 0 and the list shows
            // only its header.
            return wayPoints.trackCount;
        }

        @Override
        public Object getItem(int position) {
            // Rows are reached through getTrack instead of getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New rows get their holder and click listeners once; recycled rows take the holder
            // back from their tag.
            if (null == convertView) {
                convertView = LayoutInflater.from(getApplicationContext())
                        .inflate(R.layout.browse_trip_track_item_listview, null);
                holder = new ViewHolder();
                holder.headIcon = (ImageView) convertView.findViewById(R.id.ivHead);
                holder.footerIcon = (ImageView) convertView.findViewById(R.id.ivfooter);
                holder.categoryIcon = (ImageView) convertView.findViewById(R.id.ivPoiCategory);
                holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.ivPhoto);
                holder.photoLayout = (RelativeLayout) convertView.findViewById(R.id.rlPhoto);
                holder.dateView = (TextView) convertView.findViewById(R.id.tvDate);
                holder.textView = (TextView) convertView.findViewById(R.id.tvText);
                holder.timeView = (TextView) convertView.findViewById(R.id.tvTime);
                holder.locationView = (TextView) convertView.findViewById(R.id.tvLocation);
                holder.commendButton = (TextView) convertView.findViewById(R.id.btnCommend);
                holder.commentButton = (TextView) convertView.findViewById(R.id.btnComment);
                holder.textInfoLayout = (RelativeLayout) convertView.findViewById(R.id.rlTextInfo);
                holder.poiLayout = (LinearLayout) convertView.findViewById(R.id.rlTrackPoi);
                holder.poiNameView = (TextView) convertView.findViewById(R.id.tvPoiName);
                holder.currencyView = (TextView) convertView.findViewById(R.id.tvHotelCurrency);
                holder.coverView = (ImageView) convertView.findViewById(R.id.ivPhotoCover);
                holder.downloadProgress = (ProgressBar) convertView.findViewById(R.id.pbDownloadImg);
                holder.lastTimeIcon = (ImageView) convertView.findViewById(R.id.ivBrowseTripLastTime);
                holder.photoView.setOnClickListener(photoClickListener);
                holder.poiLayout.setOnClickListener(poiClickListener);
                convertView.setTag(holder);
                // Read before any setPadding call on this row, so the values are the layout's own
                // paddings.
                leftPadding = holder.textInfoLayout.getPaddingLeft();
                rightPadding = holder.textInfoLayout.getPaddingRight();
                bottomPadding = holder.textInfoLayout.getPaddingBottom();
                coverHeight = holder.coverView.getBackground().getIntrinsicHeight();
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reset because a recycled row may still show progress from the track it showed
            // before.
            holder.downloadProgress.setProgress(0);
            // getTrack also sets isHeader and day on the track, which the header branch below
            // reads.
            final NetTrack track = getTrack(position);
            // The first track of each day carries the day header.
            if (track.isHeader) {
                holder.headIcon.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);

                // localTime has the form yyyy-MM-dd HH:mm:ss, so dates holds year, month and day;
                // the year is shown only when it differs from the year stored in time when the
                // screen was created.
                String dateStr = track.localTime.split(" ")[0];
                String[] dates = dateStr.split("-");

                int thisYear = time.year;
                int year = Integer.parseInt(dates[0]);

                String dateText = "";
                if (year == thisYear) {
                    dateText = getString(R.string.browse_date_begin, track.day, dates[1], dates[2]);
                } else {
                    dateText = getString(R.string.browse_date_begin_by_year, track.day, dates[0],
                            dates[1], dates[2]);
                }

                holder.dateView.setText(dateText);
            } else {
                holder.headIcon.setVisibility(View.GONE);
                holder.dateView.setVisibility(View.GONE);
            }

            // Commend and comment buttons stay hidden on every row of this preview.
            holder.commendButton.setVisibility(View.GONE);
            holder.commentButton.setVisibility(View.GONE);

            // Only the last row hides its footer icon; both branches are needed because rows are
            // recycled.
            if (position + 1 == getCount()) {
                holder.footerIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.footerIcon.setVisibility(View.VISIBLE);
            }

            // photoClickListener reads the path back from tagFirstKey when the photo is tapped.
            holder.photoView.setTag(tagThirdKey, track.id);
            holder.photoView.setTag(tagFirstKey, track.photo);

            // A photo counts only when the path is non-empty and is not the text "null".
            if (track.photo != null && !track.photo.isEmpty() && !track.photo.equals("null")) {
                // With a photo, the top padding becomes bottomPadding minus the cover height,
                // which can go below zero and moves the text up by the cover's height; the else
                // branch restores the original padding for recycled rows.
                holder.textInfoLayout.setPadding(leftPadding, bottomPadding - coverHeight,
                        rightPadding, bottomPadding);
                holder.photoLayout.setVisibility(View.VISIBLE);
                holder.photoView.setTag(tagSecondKey, true);
                int tripIdTmp = trip.id;
                // The photo path with the trip photo directory removed; outside edit mode the
                // local path is rebuilt from this tail under the photo directory of trip.id.
                String photoNameTail = track.photo.replaceFirst(PathUtility.getTrackPhotoDir(
                        trip.id).getPath(), "");
                String photoLocalPath = null;

                if (editTrip) {
                    // In edit mode the photo is looked up as a cache file named by the MD5 of the
                    // whole photo string.
                    photoLocalPath = new File(PathUtility.getBrowseCacheDir(), Utility.md5(track.photo)).getAbsolutePath();
                } else {
                    photoLocalPath = PathUtility.getTrackPhotoDir(tripIdTmp).getPath()
                            + photoNameTail;
                }

                // Only the image bounds are decoded here, so no pixels are loaded; the ratio keeps
                // the photo's shape at full row width. A 3000 by 4000 image in a 1000 pixel row
                // gives aspectRatio 1.333 and a height of 1333.
                if (new File(photoLocalPath).exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(photoLocalPath, options);
                    double aspectRatio = options.outHeight * 1.0 / options.outWidth;
                    int width = screenWidth - convertView.getPaddingLeft()
                            - convertView.getPaddingRight();
                    int height = (int) (aspectRatio * width);
                    android.widget.RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
                    holder.photoView.setLayoutParams(params);
                    FrescoManager.loadFile(photoLocalPath).resize(width
                            , height).into(holder.photoView);
                } else {
                    // When the file is missing, photoView is sized as a square of row width and
                    // nothing is loaded into it.
                    int width = screenWidth - convertView.getPaddingLeft()
                            - convertView.getPaddingRight();
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                            width, width);
                    holder.photoView.setLayoutParams(params);
                }


            } else {
                holder.textInfoLayout.setPadding(leftPadding, bottomPadding, rightPadding,
                        bottomPadding);
                holder.photoLayout.setVisibility(View.GONE);
            }

            // Null or empty notes hide the text view.
            if (track.text != null && !track.text.isEmpty()) {
                holder.textView.setVisibility(View.VISIBLE);
                holder.textView.setText(track.text);
            } else {
                holder.textView.setVisibility(View.GONE);
            }

            // substring(5) drops the year and the dash replacement turns yyyy-MM-dd HH:mm:ss into
            // MM.dd HH:mm:ss; cutting at the last colon then leaves MM.dd HH:mm.
            String tmpTime = track.localTime.substring(5).replaceAll("-", ".");
            holder.timeView.setText(tmpTime.substring(0, tmpTime.lastIndexOf(":")));

            String loc = Utility.joinAddress(getApplicationContext(), track.country, track.province,
                    track.city);

            NetPoi poi = track.netpoi;

            // The tag is the adapter position, which poiClickListener passes back into getTrack.
            // currencyView is hidden first and shown again only for category 10 with a fee.
            holder.poiLayout.setTag(position);
            holder.currencyView.setVisibility(View.GONE);

            // Three cases: a named POI shows its name and icon, otherwise a joined address shows
            // as a plain location, otherwise the whole POI row is hidden. An address ending in the
            // text "null" counts as none.
            if (poi != null && !poi.name.isEmpty()) {
                holder.poiLayout.setVisibility(View.VISIBLE);
                holder.poiNameView.setVisibility(View.VISIBLE);
                holder.categoryIcon.setVisibility(View.VISIBLE);
                holder.poiNameView.setText(poi.name);
                holder.locationView.setVisibility(View.GONE);

                // A category without an entry in the icon map leaves the icon's background
                // unchanged.
                if (Category.getBrowseCategoryIcons().containsKey(poi.category)) {
                    holder.categoryIcon.setBackgroundResource(Category.getBrowseCategoryIcons().get(
                            poi.category));
                }

                // Category 10 with a non-empty fee shows the currency above the fee on two lines.
                if (poi.category == 10 && !TextUtils.isEmpty(poi.fee)) {
                    holder.currencyView.setVisibility(View.VISIBLE);
                    holder.currencyView.setText(poi.currency + "\n" + poi.fee);
                }
            } else if (loc != null && !loc.isEmpty() && !loc.endsWith("null")) {
                holder.poiLayout.setVisibility(View.VISIBLE);
                holder.locationView.setVisibility(View.VISIBLE);
                holder.poiNameView.setVisibility(View.GONE);
                holder.categoryIcon.setVisibility(View.GONE);
                holder.locationView.setText(loc);
            } else {
                holder.poiLayout.setVisibility(View.GONE);
            }

            // The last-time marker shows once: the flag is cleared here, and after one second the
            // list redraws, so this branch then hides the icon.
            if (track.lastTime) {
                holder.lastTimeIcon.setVisibility(View.VISIBLE);
                track.lastTime = false;
                holder.lastTimeIcon.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                }, 1000);
            } else {
                holder.lastTimeIcon.setVisibility(View.GONE);
            }

            Logger.e("positon:" + position);

            return convertView;
        }

        /**
         * Walks the days adding up their track counts until it reaches the day that holds
         * position, so each call is linear in the number of days. With days of 3 and 2 tracks,
         * position 4 passes day 0 (countSum 3) and lands in day 1 at index 1, not a header;
         * position 3 would be index 0 and a header. Returns null when wayPoints or its days are
         * missing or position is past the last track.
         */
        public NetTrack getTrack(int position) {
            // Positions run through the tracks of all days in order.
            if (wayPoints == null || wayPoints.days == null) {
                return null;
            }

            int days = wayPoints.days.size();
            int tmpPosition = 0;
            int countSum = 0;

            for (int i = 0; i < days; i++) {
                NetDay day = wayPoints.days.get(i);
                int tmpCount = day.tracks.size();

                if (tmpCount + countSum > position) {
                    tmpPosition = position - countSum;
                    NetTrack track = day.tracks.get(tmpPosition);
                    // The flags are written onto the NetTrack object itself, so every later reader
                    // of that track sees them.
                    if (tmpPosition == 0) {
                        track.isHeader = true;
                        track.day = day.day;
                    } else {
                        track.day = day.day;
                        track.isHeader = false;
                    }

                    return track;
                } else {
                    countSum += tmpCount;
                }
            }

            return null;
        }

        /**
         * Adds one Day for each day header, titled with month, day and day number, at the list
         * position offset by one for the header view. dayList is not cleared here, and
         * lastHeaderIndex keeps a repeat call from adding entries again.
         */
        public void buildDayList() {
            int count = getCount();

            for (int position = 0; position < count; position++) {
                NetTrack track = getTrack(position);

                if (track.isHeader) {

                    String dateStr = track.localTime.split(" ")[0];
                    String[] dates = dateStr.split("-");

                    String dateText = getString(R.string.browse_date_begin2, dates[1], dates[2],
                            track.day);

                    if (position + 1 > lastHeaderIndex) {
                        Day day = new Day();
                        day.title = dateText;
                        day.position = position + 1;
                        dayList.add(day);
                        lastHeaderIndex = position + 1;
                    }
                }
            }
        }

        /**
         * A dateComplete of -1 marks an ongoing trip; loadTrip sets -1 in both of its branches, so
         * trips shown here count as ongoing.
         */
        public boolean isTripComplete() {
            return wayPoints.dateComplete != -1;
        }

        /**
         * Null when there is no way-point data or no user.
         */
        public String getAvatarUrl() {
            if (wayPoints != null && wayPoints.user != null) {
                return wayPoints.user.avatarNorm;
            }

            return null;
        }
    }

    /**
     * Trip chosen by loadTrip; getView reads its id to rebuild local photo paths.
     */
    private Trip trip;
    private CurrentTripCenter currentTripCenter;

    private String tripName;


    /**
     * Opens the photo whose path getView stored under tagFirstKey on the tapped view.
     */
    private View.OnClickListener photoClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View arg0) {
            VdsAgent.onClick(this, arg0);

            Object path = arg0.getTag(adapter.tagFirstKey);

            Utility.openPhotoLocal(activity, path.toString(), true);
        }

    };

    private PopDialog popDialog;
    /**
     * ListView index that includes the header view; 0 keeps the list at its top.
     */
    private int scrollPosition = 0;
    /**
     * Set in onDestroy; eventListener drops replies that arrive after that.
     */
    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.preview_trip_activity);

        // readIntent runs first because editTrip, tripId and trackId decide what loadTrip loads;
        // initViews creates headView, the adapter and listView that bindListeners and loadTrip
        // use.
        readIntent();
        initViews();
        bindListeners();
        postLoad();
    }

    @Override
    protected void onStart() {
        // Redraws the rows each time the screen comes back into view.
        adapter.notifyDataSetChanged();
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets late network replies be ignored once the screen is gone.
        destroyed = true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results leave the list as it is.
        if (resultCode == RESULT_OK) {
            // Only the journal request is handled. It finds the first track whose POI id equals
            // poiId and whose day number equals times; day is valid because getTrack sets it. With
            // no match, scrollPosition keeps its earlier value. The adapter is set again and
            // notified before setSelection moves to that row.
            switch (requestCode) {
                case journalRequestCode:
                    long poiId = data.getLongExtra("poiId", -1);
                    int times = data.getIntExtra("times", -1);
                    int len = adapter.getCount();
                    for (int i = 0; i < len; i++) {
                        NetTrack track = adapter.getTrack(i);
                        if (track.netpoi != null) {
                            if (track.netpoi.netId == poiId && times == track.day) {
                                scrollPosition = i + 1;
                                break;
                            }
                        }
                    }
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                    listView.setSelection(scrollPosition);
                    break;

                default:
                    break;
            }
        }
    }

    private void initViews() {
        slidingView = (SlidingAroundView) findViewById(R.id.slidingAroundtView);
        listView = (ListView) findViewById(R.id.lvTracks);
        // The header view is added here, before loadTrip calls setAdapter.
        headView = LayoutInflater.from(this).inflate(R.layout.preview_trip_head_listview, null);
        listView.addHeaderView(headView);
        ongoingView = (ImageView) headView.findViewById(R.id.ivTripOngoing);
        mapLayout = (RelativeLayout) headView.findViewById(R.id.rlMap);
        mapProxy = headView.findViewById(R.id.map_proxy);
        cityView = (TextView) headView.findViewById(R.id.tvCity);
        countryCityLayout = (RelativeLayout) headView.findViewById(R.id.rlCountryCity);
        avatarView = (SimpleDraweeView) headView.findViewById(R.id.ivAvatar);
        journalLayout = (LinearLayout) headView.findViewById(R.id.rlJournal);
        passportLayout = (LinearLayout) headView.findViewById(R.id.llNetPassport);
        // Captured once; getView compares each day header's year with this year.
        time = new Time();
        time.setToNow();
        adapter = new BrowseTripAdpter();
        tripManager = new NetTripManager(this);
        userCenter = UserCenter.getInstance(this);
        backButton = (ImageButton) this.findViewById(R.id.btnPreViewBack);
        activity = this;
        progressDialog = new ProgressDialog(activity);
        poiNameLists = new ArrayList<List<String>>();
		// One list per POI group index for checkAndAddPoi.
		for (int i = 0;i < 4 ; i++) {
			List<String> nameList = new ArrayList<String>();
			poiNameLists.add(nameList);
		}
    }

    private void bindListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View arg0) {
                VdsAgent.onClick(this, arg0);

                finish();
                // Back button, back key and slide-out all finish with the same slide-right exit
                // animation.
                overridePendingTransition(0, R.anim.slide_right_exit);
            }
        });

        mapProxy.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // Tracks come from CurrentTripCenter's current trip; without one the list stays
                // empty and the no-tracks dialog is shown. That dialog is built on first use,
                // reused afterwards, and shown only when it is not already visible.
                ArrayList<Track> tracks = new ArrayList<>();
                CurrentTripCenter currentTripCenter = CurrentTripCenter
                        .getInstance(getApplicationContext());
                if (currentTripCenter.getCurrentTrip() != null) {
                    tracks = (ArrayList<Track>) currentTripCenter.getTracks();
                }
                if (tracks != null) {
                    if (tracks.size() == 0) {
                        if (alertDialog == null) {
                            alertDialog = new AlertDialog.Builder(activity, R.style.OblaRelAlerDialogStyle).create();
                            alertDialog.setMessage(getString(R.string.tv_not_have_play_tracks));
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_got_it), new DialogInterface.OnClickListener() {

                                @Override
                                @Instrumented
                                public void onClick(DialogInterface dialog, int which) {
                                    VdsAgent.onClick(this, dialog, which);

                                    alertDialog.dismiss();

                                }
                            });
                        }
                        if (!alertDialog.isShowing()) {
                            Utility.showDialogWithOblaRelStyle(alertDialog);
                        }
                    } else {
                        // Taps within 200 ms of the last accepted tap are ignored, so the map
                        // opens once; lastClickTime starts at -1 so the first tap always passes,
                        // and Math.abs also accepts a tap after the clock moves backwards.
                        if (lastClickTime == -1 || Math.abs(System.currentTimeMillis() - lastClickTime) > 200) {
                            lastClickTime = System.currentTimeMillis();
                            openMap();
                        }
                    }
                }

            }

            long lastClickTime = -1;
        });

        avatarView.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // Uses the user that loadTrip put on wayPoints.
                UserInfoActivity.startUserInfo(activity, adapter.wayPoints.user.id);
            }
        });

        journalLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);

                // The way points reach JourneyLineActivity through its static field rather than
                // the intent; its result comes back to onActivityResult under journalRequestCode.
                JourneyLineActivity.wayPoints = adapter.wayPoints;
                Intent intent = new Intent();
                intent.setClass(activity, JourneyLineActivity.class);
                intent.putExtra("review", reviewFlag);
                intent.putExtra("trip_id", tripId);
                TCAgent.onEvent(PreviewTripActivity.this,
                        getString(R.string.talking_data_about_browse_trip),
                        getString(R.string.talking_data_browse_trip_journal));
                startActivityForResult(intent, journalRequestCode);
            }
        });

        slidingView.setOnSlidingListener(new SlidingAroundView.SlidingListener() {

            @Override
            public void onSlideOut() {
                finish();
                overridePendingTransition(0, R.anim.slide_right_exit);
            }
        });
    }

    /**
     * Hands the map screen the completion state, trip name, trip id and avatar URL that the
     * adapter holds.
     */
    private void openMap() {
        AMapActivity.launch(this,
                true,
                adapter.isTripComplete(),
                tripName,
                tripId,
                adapter.getAvatarUrl());
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.slide_right_exit);
    }

    private void postLoad() {
        // Posting loadTrip lets onCreate return first; the load then runs later from the main
        // thread's message queue.
        Handler handler = new Handler();

        handler.post(new Runnable() {

            @Override
            public void run() {
                loadTrip();
            }
        });
    }

    private View.OnClickListener poiClickListener = new View.OnClickListener() {
        @Override
        @Instrumented
        public void onClick(View view) {
            VdsAgent.onClick(this, view);

            // The tag is the adapter position set in getView. selectedTrack stays set after this
            // handler returns, because the popup and showTrackLocation read it later.
            int pos = (Integer) view.getTag();
            selectedTrack = adapter.getTrack(pos);

            NetPoi poi = selectedTrack.netpoi;

            if (poi != null && !poi.name.isEmpty()) {
                // Verified POIs with coordinates offer a venue page or a map; verified POIs
                // without coordinates go straight to SpotActivity; unverified ones show the map
                // location by POI name, and rows without a POI show it by joined address.
                if (poi.verified) {
                    if (selectedTrack.latitude != 0 && selectedTrack.longitude != 0) {
                        // The popup is built once; its item listener reads selectedTrack at click
                        // time, so the reused popup always acts on the latest tapped row.
                        if (popDialog == null) {
                            String[] items = new String[] {
                                    getString(R.string.tv_goto_venuepage),
                                    getString(R.string.tv_goto_location)
                            };
                            popDialog = new PopDialog(activity, null, items);
                            popDialog.setOnItemClick(new ListView.OnItemClickListener() {

                                @Override
                                @Instrumented
                                public void onItemClick(AdapterView<?> parent, View view, int position,
                                        long id) {
                                    VdsAgent.onItemClick(this, parent, view, position, id);

                                    if (position == 0) {
                                        Intent intent = new Intent();
                                        intent.setClass(activity, DestinationPoiDetailActivity.class);
                                        intent.putExtra("name", selectedTrack.netpoi.name);
                                        intent.putExtra("type", "5");
                                        intent.putExtra("id", "" + selectedTrack.netpoi.netId);
                                        startActivity(intent);
                                        TCAgent.onEvent(activity,
                                                getString(R.string.talking_data_spot_refer),
                                                getString(R.string.talking_data_spot_browse_trip));
                                    } else {
                                        showTrackLocation(selectedTrack.netpoi.name);
                                    }
                                    popDialog.dismiss();
                                }
                            });
                        }
                        if (!popDialog.isShowing()) {
                            popDialog.show();
                        }

                    } else {
                        Intent intent = new Intent();
                        intent.setClass(activity, SpotActivity.class);
                        intent.putExtra("name", selectedTrack.netpoi.name);
                        intent.putExtra("type", "5");
                        intent.putExtra("id", "" + selectedTrack.netpoi.netId);
                        startActivity(intent);

                        TCAgent.onEvent(activity,
                                getString(R.string.talking_data_spot_refer),
                                getString(R.string.talking_data_spot_browse_trip));
                    }
                } else {
                    showTrackLocation(selectedTrack.netpoi.name);
                }
            } else {
                String loc = Utility.joinAddress(getApplicationContext(), selectedTrack.country,
                        selectedTrack.province, selectedTrack.city);

                showTrackLocation(loc);
            }
        }
    };

    /**
     * Dispatches on arg1, not what, matching how eventListener fills its messages; only a
     * successful trip reply (arg2 oneCode) reaches setTripConverPlace. Built as a field with the
     * no-argument constructor, so it runs on the thread that creates the activity.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.arg1) {
                case tripRequestWhat:
                    if (msg.arg2 == oneCode) {
                        NetWayPoints wayPoints = (NetWayPoints) msg.obj;
                        setTripConverPlace(wayPoints);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {

        @Override
        public void onStart(int arg1) {

        }

        @Override
        public void onReturnValues(String arg0, int arg1, int arg2) {
            // Replies after onDestroy are dropped so no views of a finished screen are touched.
            if (destroyed) {
                return;
            }
            Message msg = new Message();
            msg.arg1 = arg1;
            // The body is parsed before the handoff, and only a status of 200 counts as success.
            if (arg1 == tripRequestWhat) {
                if (arg2 == 200) {
                    msg.arg2 = oneCode;
                    msg.obj = BeanFactory.parseWayPoints(arg0);
                } else {
                    msg.arg2 = zeroCode;
                }
                handler.sendMessage(msg);
            }

            if (arg2 == zeroCode) {
                Message message = new Message();
                message.arg1 = errorWhat;
                message.arg2 = zeroCode;
                message.obj = getString(R.string.toast_error_network);
                handler.sendMessage(message);
            }
        }

        @Override
        public void onReturnBytes(byte[] arg0, int arg1, int arg2) {

        }
    };
    /**
     * Track last tapped in the POI area; read by the popup listener and showTrackLocation.
     */
    private NetTrack selectedTrack;

    private View headView;

    public void loadTrip() {
        // A fresh NetWayPoints is built on each call; convertTrack adds POI counts and mileage to
        // it while buildDays runs.
        wayPoints = new NetWayPoints();

        currentTripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        // Edit mode shows the secondary trip, otherwise the current one.
        if (editTrip) {
            trip = currentTripCenter.getSecondaryTrip();
        } else {
            trip = currentTripCenter.getCurrentTrip();
        }

        if (trip != null) {
            List<Flight> flights = currentTripCenter.getFlightsOfTrip();
            List<Hotel> hotels = currentTripCenter.getHotelsOfTrip();
            List<Track> tracks = currentTripCenter.getMainTracks();
            // buildDays needs at least one track, since it reads the first track's time.
            if (tracks != null && tracks.size() > 0) {
                buildDays(tracks);
            }

            // trackCount must equal the number of tracks placed in days, which getCount and
            // getTrack rely on.
            wayPoints.flightCount = flights.size();
            wayPoints.tripName = trip.name;
            wayPoints.dateAdded = trip.startTime;
            wayPoints.dateComplete = -1;
            wayPoints.trackCount = tracks.size();
            wayPoints.flightCount = flights.size();
            wayPoints.hotelCount = hotels.size();
            wayPoints.user = userCenter.getNetUser();

            adapter.wayPoints = wayPoints;
            // Runs after adapter.wayPoints is set, since buildDayList reads tracks through
            // getTrack.
            adapter.buildDayList();
            listView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
            int len = adapter.getCount();
            // Looks for the intent's trackId; the +1 skips the list header. With no match
            // scrollPosition stays as it was.
            for (int i = 0;i < len; i++) {
                NetTrack track = adapter.getTrack(i);
                if (track.id == trackId) {
                    scrollPosition = i + 1;
                    break;
                }
            }
            listView.setSelection(scrollPosition);
        } else {
            // Without a trip the header still shows: the name comes from the application
            // preferences key trip_name with a resource default, and the list has no rows.
            wayPoints.flightCount = 0;
            String tripName = this.getSharedPreferences("application", MODE_PRIVATE).getString(
                    "trip_name", getString(R.string.trip_name));
            wayPoints.tripName = tripName;
            wayPoints.dateAdded = System.currentTimeMillis();
            wayPoints.dateComplete = -1;
            wayPoints.trackCount = 0;
            wayPoints.hotelCount = 0;
            wayPoints.user = userCenter.getNetUser();

            adapter.wayPoints = wayPoints;
            listView.setAdapter(adapter);
        }
        // Runs in both branches, after wayPoints is complete.
        setHeadView(wayPoints);
    }


    /**
     * Groups tracks in list order into NetDay entries, starting a new day whenever two
     * neighbouring tracks fall on different days per Utility.isSameDay. Each day's number is its
     * distance in days from the first track plus one, so tracks on the first and third day give
     * days 1 and 3; dayCount is that number for the last track. A day is appended when the next
     * day starts and when the last track is reached; a one-track trip appends its only day at
     * once.
     */
    private void buildDays(List<Track> tracks) {
        wayPoints.days = new ArrayList<NetDay>();
        NetDay day = null;
        long firstTime = tracks.get(0).time;
        for (int i = 0; i < tracks.size(); i++) {
            if (i == 0) {
                day = new NetDay();
                day.tracks = new ArrayList<NetTrack>();
                Track track = tracks.get(0);
                // Each Track is marked with its index in the list.
                track.tag = i;
                day.date = Utility.formatDateWithPattern(track.time, "yyyy-MM-dd");
                day.day = Utility.daysBetween(track.time, firstTime) + 1;
                day.tracks.add(convertTrack(track));
                if (tracks.size() == 1) {
                    wayPoints.days.add(day);
                    wayPoints.dayCount = day.day;
                }
            } else {
                Track track = tracks.get(i);
                track.tag = i;
                NetTrack netTrack = convertTrack(track);
                if (!Utility.isSameDay(tracks.get(i - 1).time, track.time)) {
                    wayPoints.days.add(day);
                    day = new NetDay();
                    day.tracks = new ArrayList<NetTrack>();
                    day.date = Utility.formatDateWithPattern(track.time, "yyyy-MM-dd");
                    day.day = Utility.daysBetween(track.time, firstTime) + 1;
                    day.tracks.add(convertTrack(track));
                } else {
                    day.tracks.add(netTrack);
                }

                if (i == tracks.size() - 1) {
                    wayPoints.dayCount = Utility.daysBetween(track.time, firstTime) + 1;
                    wayPoints.days.add(day);
                }
            }
        }
    }


    /**
     * Copies one stored Track into a NetTrack. As side effects it writes the track's mileage_added
     * into wayPoints.mileage, so after buildDays that field holds the last converted track's
     * value, and it counts sights (category 11), restaurants (5) and malls (6) by first-seen name
     * per group.
     */
    public NetTrack convertTrack(Track track) {
        NetTrack netTrack = new NetTrack();

        netTrack.city = track.city;
        netTrack.photo = track.photo;
        netTrack.text = track.notes;
        // getView relies on this exact yyyy-MM-dd HH:mm:ss pattern when it splits and trims the
        // time.
        netTrack.localTime = Utility.formatDateWithPattern(track.time, "yyyy-MM-dd HH:mm:ss");
        netTrack.latitude = track.earthLatitude;
        netTrack.longitude = track.earthLongitude;
        netTrack.marsLatitude = track.marsLatitude;
        netTrack.marsLongitude = track.marsLongitude;
        netTrack.id = track.id;
        netTrack.province = track.province;
        // The country field takes the track's country code.
        netTrack.country = track.countryCode;
        netTrack.city = track.city;
        // A city equal to any entry of the province_filter array is blanked, so joinAddress gets
        // no city for that track.
        String[] items = getResources().getStringArray(R.array.province_filter);
        if (netTrack.city != null && !netTrack.city.isEmpty()) {
            for (String item : items) {
                if (item.equals(netTrack.city)) {
                    netTrack.city = "";
                }
            }
        }
        wayPoints.mileage = track.mileage_added;
        // A poi_id above 0 means the track has a POI; otherwise netpoi is cleared.
        if (track.poi_id > 0) {
            NetPoi poi = track.netPoi;
            netTrack.netpoi = poi;

            if (poi.category == 11) {
                if (!checkAndAddPoi(poi.name, 0)) {
                    wayPoints.sightsCount++;
                }
            } else if (poi.category == 5) {
                if (!checkAndAddPoi(poi.name, 1)) {
                    wayPoints.restaurantCount++;
                }
            } else if (poi.category == 6) {
                if (!checkAndAddPoi(poi.name, 2)) {
                    wayPoints.mallCount++;
                }
            }
        } else {
            netTrack.netpoi = null;
        }
        return netTrack;
    }

	/**
	 * Returns whether poiName was already in the list at index, then appends it regardless, so
	 * duplicates pile up in the list. A null or empty name never counts as seen. An index outside
	 * poiNameLists returns false and stores nothing.
	 */
	private boolean checkAndAddPoi(String poiName,int index){
		boolean isExist = false;
		if (index < poiNameLists.size()) {
			if (!TextUtils.isEmpty(poiName)) {
				for (int i=0;i < poiNameLists.get(index).size();i++) {
					if (poiName.equals(poiNameLists.get(index).get(i))) {
						isExist = true;
					}
				}
			}
			poiNameLists.get(index).add(poiName);
		}
		return isExist;
	}
    /**
     * Missing extras give -1 for both ids and false for edit mode.
     */
    private void readIntent() {
        Intent intent = this.getIntent();
        tripId = intent.getLongExtra("tripId", -1);
        trackId = intent.getLongExtra("trackId", -1);
        editTrip = intent.getBooleanExtra("isEditTrip", false);
    }


    /**
     * Opens the map only when both earth coordinates are non-zero; otherwise the tap does nothing.
     * Both the earth and mars coordinate pairs go along with the label and country code.
     */
    public void showTrackLocation(String loc) {
        if (selectedTrack.latitude != 0 && selectedTrack.longitude != 0) {
            Intent intent = new Intent();
            intent.setClass(activity, AMapShowLocationActivity.class);
            intent.putExtra("cities", loc);
            intent.putExtra("lat", selectedTrack.latitude);
            intent.putExtra("lng", selectedTrack.longitude);
            intent.putExtra("marslat", selectedTrack.marsLatitude);
            intent.putExtra("marslng", selectedTrack.marsLongitude);
            intent.putExtra("country", selectedTrack.country);

            startActivity(intent);
        }
    }

    /**
     * Fills the header from wayPoints and starts the covered-places request; the reply arrives
     * later through eventListener.
     */
    public void setHeadView(NetWayPoints wayPoints) {
        tripNameView = (TextView) headView.findViewById(R.id.tvTripName);
        dateView = (TextView) headView.findViewById(R.id.tvDate);

        tripName = wayPoints.tripName ;
        tripNameView.setText(tripName);

        // Start date in dotted form followed by the day count and the day label.
        String headDate = Utility.formatDateDots(wayPoints.dateAdded) + " " + wayPoints.dayCount
                + getString(R.string.day);
        dateView.setText(headDate);

        // With no trip id from the intent, no request is made and the ongoing badge stays as laid
        // out.
        if (tripId != -1) {
            tripManager.getTripCoveredPlaces(tripId, tripRequestWhat, eventListener);
        }
        if (tripId != -1) {
            if (!adapter.isTripComplete()) {
                ongoingView.setVisibility(View.VISIBLE);
            }
        }
        if (wayPoints.user != null) {
            if (wayPoints.user.avatarNorm != null) {
                FrescoManager.loadUrl(wayPoints.user.avatarNorm).into(avatarView);
            }
        }
        // Mileage of 10000 or more is divided by 10000 and shown with tv_mileage_w, using two
        // decimals below 10, one below 100 and none from 100 up: 123456 becomes 12.3456 and prints
        // 12.3, while 56000 prints 5.60. Smaller values are truncated, so 9876.5 shows 9876.
        double sum = wayPoints.mileage;
        String distance = "";
        if (sum >= 10000) {
            double sum2 = sum/10000.0;
            int pointLen = 2;
            Logger.e("sum = " + sum2);
            if (sum2 >= 100) {
                pointLen = 0;
            } else if (sum2 >= 10){
                pointLen = 1;
            }
            NumberFormat numberFormat = NumberFormat.getInstance();
            numberFormat.setMaximumFractionDigits(pointLen);
            numberFormat.setMinimumFractionDigits(pointLen);
            distance = getString(R.string.tv_mileage_w,numberFormat.format(sum2));
        } else {
            distance = "" + (int) sum;
        }
        TextView tvMileage = (TextView) headView.findViewById(R.id.tvMileage);
        TextView tvMileageUnit = (TextView) headView.findViewById(R.id.tvMileageUnit);
        // A mileage of 1 or less hides both the number and its unit.
        if (wayPoints.mileage > 1) {
            tvMileage.setText(distance);
        } else {
            tvMileageUnit.setVisibility(View.GONE);
            tvMileage.setVisibility(View.GONE);
        }
        // The hotel count comes from the trip's hotel list; the other three come from
        // convertTrack's counters.
        TextView tvPoiThreeCount = (TextView) headView.findViewById(R.id.tvPoiThreeCount);
        TextView tvPoiFourCount = (TextView) headView.findViewById(R.id.tvPoiFourCount);
        TextView tvPoifiveCount = (TextView) headView.findViewById(R.id.tvPoifiveCount);
        TextView tvPoiSixCount = (TextView) headView.findViewById(R.id.tvPoisixCount);
        tvPoiThreeCount.setText(String.valueOf(wayPoints.sightsCount));
        tvPoiFourCount.setText(String.valueOf(wayPoints.restaurantCount));
        tvPoifiveCount.setText(String.valueOf(wayPoints.hotelCount));
        tvPoiSixCount.setText(String.valueOf(wayPoints.mallCount));
    }

    /**
     * Draws the covered-places reply: the joined city names and one icon per passport.
     */
    public void setTripConverPlace(NetWayPoints wayPoints) {
        String city = Utility.joinWithBullet(wayPoints.cities);

        cityView.setText(city);

        // Joined text that is empty or the word "null" hides the city row.
        if (!"".equals(city) && !"null".equals(city)) {
            countryCityLayout.setVisibility(View.VISIBLE);
        } else {
            countryCityLayout.setVisibility(View.GONE);
        }

        List<NetPassport> passportList = wayPoints.netPassport;
        // Old passport views are removed first, so a repeated reply does not stack icons. An empty
        // list leaves passportLayout's visibility as it was; a null list hides it.
        passportLayout.removeAllViews();
        if (passportList != null) {
            for (int i = 0; i < passportList.size(); i++) {
                countryCityLayout.setVisibility(View.VISIBLE);
                passportLayout.setVisibility(View.VISIBLE);
                RelativeLayout itemViewGroup = (RelativeLayout) getLayoutInflater().inflate(
                        R.layout.passport_item, null);
                passportLayout.addView(itemViewGroup);
                SimpleDraweeView icon = (SimpleDraweeView) itemViewGroup
                        .findViewById(R.id.ivPassport);
                // Each icon is tagged with its index in the passport list.
                icon.setTag(i);
                NetPassport passport = passportList.get(i);
                if (!TextUtils.isEmpty(passport.icon)) {
                    FrescoManager.loadUrl(passport.icon).into(icon);
                }
            }
        } else {
            passportLayout.setVisibility(View.GONE);
        }
    }
}
