package com.oblarel.view;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.database.OffLineDBManager;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetTripManager;
import com.oblarel.net.bean.NetDay;
import com.oblarel.net.bean.NetJourneyLine;
import com.oblarel.net.bean.NetWayPoints;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;

import java.util.ArrayList;
import java.util.List;

/**
 * The journey line of a trip, day by day: the day's flights, the cities it passed with their
 * places and hotels, and the places without a city. The caller sets wayPoints before starting it;
 * their days tell which places have tracks. Choosing such a place returns "poiId" and "times" (its
 * day) so the caller can scroll to that track. The trip owner ("mode_self") can complete flight
 * details, which sends them to the server and reloads the journey.
 */
public class JourneyLineActivity extends BaseActivity {

    /**
     * The way points of the trip, handed over by the caller instead of through the intent.
     */
    public static NetWayPoints wayPoints;

    private static final int REQUEST_SCHEDULE = 1;
    /**
     * The flight dialogs opened by JouneryFlightAdapter answer with this request code.
     */
    private static final int REQUEST_FLIGHT = 13;
    private static final int MSG_LOADED = 1;
    private static final int MSG_FAILED = 2;

    private long tripId;
    private boolean offline;
    private boolean editable;
    private int reviewFlag;

    private ListView journeyList;
    private TextView titleText;
    private TextView emptyText;
    private LoadAnimationView loadAnimationView;
    private JourneyLineAdapter adapter;

    private NetTripManager tripManager;
    private OffLineDBManager offLineDBManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.journey_line_activity);
        // Called after setContentView so the base class wires the back button.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        tripId = intent.getLongExtra("trip_id", 0);
        offline = intent.getBooleanExtra("offline", false);
        editable = intent.getBooleanExtra("mode_self", false);
        reviewFlag = intent.getIntExtra("review", 0);

        titleText = (TextView) findViewById(R.id.tvTitle);
        journeyList = (ListView) findViewById(R.id.lvJourney);
        emptyText = (TextView) findViewById(R.id.tvEmpty);
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);

        if (wayPoints != null && !TextUtils.isEmpty(wayPoints.tripName)) {
            titleText.setText(wayPoints.tripName);
        } else {
            titleText.setText(R.string.journey_line_title);
        }

        adapter = new JourneyLineAdapter();
        journeyList.setAdapter(adapter);
        tripManager = new NetTripManager(this);
        offLineDBManager = new OffLineDBManager(this);
        loadJourney();
    }

    /**
     * An offline trip reads the schedule cached with its download and asks the server only when
     * none was cached.
     */
    private void loadJourney() {
        emptyText.setVisibility(View.GONE);
        loadAnimationView.setVisibility(View.VISIBLE);
        loadAnimationView.startLoading();
        if (offline) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String json = offLineDBManager.getScheduleJson(tripId);
                    if (!TextUtils.isEmpty(json)) {
                        scheduleListener.onReturnValues(json, REQUEST_SCHEDULE, 200);
                    } else {
                        tripManager.getTripSchedule(tripId, false, REQUEST_SCHEDULE, scheduleListener);
                    }
                }
            }).start();
        } else {
            tripManager.getTripSchedule(tripId, false, REQUEST_SCHEDULE, scheduleListener);
        }
    }

    private HttpTask.EventListener scheduleListener = new HttpTask.EventListener() {
        @Override
        public void onStart(int requestCode) {
        }

        @Override
        public void onReturnValues(String value, int requestCode, int statusCode) {
            if (requestCode != REQUEST_SCHEDULE) {
                return;
            }
            Message message = handler.obtainMessage();
            List<NetJourneyLine> lines = null;
            if (statusCode == 200) {
                lines = BeanFactory.parseJourneyLines(value);
            }
            if (lines != null) {
                attachTracks(lines);
                message.what = MSG_LOADED;
                message.obj = lines;
            } else {
                message.what = MSG_FAILED;
                // Status 0 means no connection; anything else carries the server's message.
                message.obj = statusCode == 0 ? null : Utility.parsePrompt(value);
            }
            handler.sendMessage(message);
        }

        @Override
        public void onReturnBytes(byte[] value, int requestCode, int statusCode) {
        }
    };

    /**
     * The schedule's days carry no tracks. They are taken from the way point day with the same
     * number, so the place rows can tell which places were visited.
     */
    private void attachTracks(List<NetJourneyLine> lines) {
        if (wayPoints == null || wayPoints.days == null) {
            return;
        }
        for (NetJourneyLine line : lines) {
            if (line.netDay == null) {
                continue;
            }
            for (NetDay day : wayPoints.days) {
                if (day.day == line.netDay.day) {
                    line.netDay.tracks = day.tracks;
                    break;
                }
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (isFinishing()) {
                return;
            }
            loadAnimationView.stopLoading();
            loadAnimationView.setVisibility(View.GONE);
            if (msg.what == MSG_LOADED) {
                adapter.setLines((List<NetJourneyLine>) msg.obj);
                emptyText.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            } else {
                String error = (String) msg.obj;
                if (TextUtils.isEmpty(error)) {
                    Utility.showToast(JourneyLineActivity.this, R.string.toast_error_network);
                } else {
                    Utility.showToastText(JourneyLineActivity.this, error);
                }
                emptyText.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A completed flight was sent to the server; the journey is fetched again to show it.
        if (requestCode == REQUEST_FLIGHT && resultCode == RESULT_OK) {
            offline = false;
            loadJourney();
        }
    }

    /**
     * One row per day. A day's flights, cities and city-less places are laid out one under another
     * from their own adapters, so the rows are rebuilt on every bind; CityPoiAdapter calls
     * notifyDataSetChanged here when a city is folded or unfolded.
     */
    public class JourneyLineAdapter extends BaseAdapter {

        private List<NetJourneyLine> lines = new ArrayList<NetJourneyLine>();

        public void setLines(List<NetJourneyLine> lines) {
            this.lines = lines;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(JourneyLineActivity.this).inflate(
                        R.layout.journey_line_item_listview, parent, false);
                holder = new ViewHolder();
                holder.dayText = (TextView) convertView.findViewById(R.id.tvDay);
                holder.dateText = (TextView) convertView.findViewById(R.id.tvDate);
                holder.flightLayout = (LinearLayout) convertView.findViewById(R.id.llFlights);
                holder.cityLayout = (LinearLayout) convertView.findViewById(R.id.llCities);
                holder.poiLayout = (LinearLayout) convertView.findViewById(R.id.llPois);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NetJourneyLine line = lines.get(position);
            NetDay day = line.netDay;
            if (day != null) {
                holder.dayText.setText(getString(R.string.journey_day_index, day.day));
                holder.dateText.setText(day.date);
            }

            fill(holder.flightLayout, line.flight == null || line.flight.isEmpty() ? null
                    : new JouneryFlightAdapter(line.flight, JourneyLineActivity.this, editable));
            fill(holder.cityLayout, line.netPlaces == null || line.netPlaces.isEmpty() ? null
                    : new CityPoiAdapter(line.netPlaces, JourneyLineActivity.this, this, day,
                    reviewFlag));
            fill(holder.poiLayout, line.noloc_pois == null || line.noloc_pois.isEmpty() ? null
                    : new PoiAdapter(line.noloc_pois, JourneyLineActivity.this, day, reviewFlag));
            return convertView;
        }

        /**
         * Replaces the layout's children with every row of the adapter; no adapter hides it.
         */
        private void fill(LinearLayout layout, BaseAdapter rows) {
            layout.removeAllViews();
            int count = rows == null ? 0 : rows.getCount();
            for (int i = 0; i < count; i++) {
                layout.addView(rows.getView(i, null, layout));
            }
            layout.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }

    static class ViewHolder {
        TextView dayText;
        TextView dateText;
        LinearLayout flightLayout;
        LinearLayout cityLayout;
        LinearLayout poiLayout;
    }
}
