/*
 * Lists the trip's stored places of one category and narrows them as text is typed, before the
 * search moves on to the server. onCreate reads the point, loads the stored places from
 * CurrentTripCenter and hands them to PoiListAdapter. The adapter's filter rebuilds the shown list
 * on each text change, and tapping a row returns that place. A keyword search or the nearby row
 * calls openSearch, which passes this screen's extras and the point on to
 * ChoosePoiFragmentActivity. onActivityResult relays its successful result unchanged, so a place
 * chosen there reaches this screen's caller as-is.
 */
package com.oblarel.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Chooses the place of a way point, a photo group or a hotel. It lists the places of the wanted
 * kind ("serch_type", a POI category) already stored with the trip, nearest to the given point
 * first, and narrows them as a name is typed into the search box ("serch_hint" is its hint).
 * Searching a name, or the "places nearby" row, continues in ChoosePoiFragmentActivity with the
 * server's places. The chosen place returns as "net_poi".
 * The point comes as "Latitude" and "Longitude", either in degrees or in integer millionths of a
 * degree.
 */
public class ChoosePoiActivity extends BaseActivity {

    /**
     * Request code for the ChoosePoiFragmentActivity search; onActivityResult acts only on it.
     */
    private static final int REQUEST_SEARCH = 1;

    /**
     * The category from "serch_type", 0 when absent; it selects which stored places are loaded.
     */
    private int searchType;
    private double latitude;
    private double longitude;

    private EditText searchEdit;
    private ImageView clearButton;
    private PoiListAdapter adapter;
    /**
     * Starts empty, so the adapter still works when the trip center returns null.
     */
    private List<NetPoi> storedPois = new ArrayList<NetPoi>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.choose_poi_activity);
        // Called after setContentView so the base class wires the back button.
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        searchType = intent.getIntExtra("serch_type", 0);
        // readCoordinate accepts either form, so from here on latitude and longitude are always in
        // degrees.
        latitude = readCoordinate(intent.getExtras(), "Latitude");
        longitude = readCoordinate(intent.getExtras(), "Longitude");

        TextView titleText = (TextView) findViewById(R.id.tvTitle);
        titleText.setText(R.string.choose_poi_activity_title);
        searchEdit = (EditText) findViewById(R.id.etSearch);
        String hint = intent.getStringExtra("serch_hint");
        if (!TextUtils.isEmpty(hint)) {
            searchEdit.setHint(hint);
        }
        clearButton = (ImageView) findViewById(R.id.btnClose);
        ListView poiList = (ListView) findViewById(R.id.lvPois);

        List<NetPoi> pois = CurrentTripCenter.getInstance(getApplicationContext())
                .getNearbyPois(searchType, latitude, longitude);
        if (pois != null) {
            storedPois = pois;
        }
        adapter = new PoiListAdapter();
        poiList.setAdapter(adapter);
        // An empty filter shows every stored place at first.
        adapter.filter("");

        poiList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent data = new Intent();
                // position indexes the filtered shown list, not storedPois, so the returned place
                // is the row that was tapped.
                data.putExtra("net_poi", adapter.shown.get(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
        findViewById(R.id.llNearby).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null keyword asks the next screen for nearby places instead of a name search.
                openSearch(null);
            }
        });
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing fires afterTextChanged, which hides this button and resets the filter.
                searchEdit.setText("");
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button shows only while there is text.
                clearButton.setVisibility(s.length() > 0 ? View.VISIBLE : View.GONE);
                adapter.filter(s.toString().trim());
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A plain Enter key reports IME_ACTION_UNSPECIFIED, so accepting it lets Enter
                // start the search too.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_UNSPECIFIED) {
                    String keyword = searchEdit.getText().toString().trim();
                    // With no keyword, false lets the default editor handling run and nothing is
                    // searched.
                    if (!keyword.isEmpty()) {
                        openSearch(keyword);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * A whole number is taken as millionths of a degree, as the hotel screen sends it.
     */
    private static double readCoordinate(Bundle extras, String key) {
        // extras.get reads the value whatever its type, so the Integer and other Number cases can
        // be told apart.
        Object value = extras == null ? null : extras.get(key);
        if (value instanceof Integer) {
            // For example, 39904200 becomes 39.9042. Integer is tested first because it is also a
            // Number.
            return ((Integer) value) / 1E6;
        }
        if (value instanceof Number) {
            // Any other number, Double and Long included, is taken as degrees.
            return ((Number) value).doubleValue();
        }
        // A missing or non-numeric extra gives 0.
        return 0;
    }

    /**
     * Without a keyword the server's places around the point are listed.
     */
    private void openSearch(String keyword) {
        Utility.hideInput(this);
        // Copies this screen's intent, so extras such as "serch_type" and "serch_hint" pass
        // through. The point is then overwritten with doubles, so the next screen always receives
        // degrees.
        Intent intent = new Intent(getIntent());
        intent.setClass(this, ChoosePoiFragmentActivity.class);
        intent.putExtra("Latitude", latitude);
        intent.putExtra("Longitude", longitude);
        intent.putExtra("serch_keyword", keyword);
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // When the search is cancelled or fails, this screen stays open for another choice.
        if (requestCode == REQUEST_SEARCH && resultCode == RESULT_OK && data != null) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private class PoiListAdapter extends BaseAdapter {

        private List<NetPoi> shown = new ArrayList<NetPoi>();

        /**
         * Keeps the stored places whose name contains the text, ignoring case.
         */
        void filter(String text) {
            // Builds a new list each time. With empty text every place is kept, including those
            // with a null name; with any text, null names are dropped.
            shown = new ArrayList<NetPoi>();
            // Both sides are lowered with the default locale, so typing "CAF" matches "Café".
            String lower = text.toLowerCase(Locale.getDefault());
            for (NetPoi poi : storedPois) {
                if (lower.isEmpty() || (poi.name != null
                        && poi.name.toLowerCase(Locale.getDefault()).contains(lower))) {
                    shown.add(poi);
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public Object getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when there is no view to recycle; recycled rows reuse the holder
            // stored in the tag.
            if (convertView == null) {
                convertView = LayoutInflater.from(ChoosePoiActivity.this).inflate(
                        R.layout.choose_poi_item_listview, parent, false);
                holder = new ViewHolder();
                holder.nameText = (TextView) convertView.findViewById(R.id.tvPoiName);
                holder.addressText = (TextView) convertView.findViewById(R.id.tvPoiAddress);
                holder.categoryIcon = (ImageView) convertView.findViewById(R.id.ivPoiCategory);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            NetPoi poi = shown.get(position);
            holder.nameText.setText(poi.name);
            holder.addressText.setText(poi.address);
            // A category with no icon leaves the icon INVISIBLE rather than GONE, so it keeps its
            // space and the texts stay aligned.
            Integer icon = Category.getMapCategoryIcons().get(poi.category);
            if (icon != null) {
                holder.categoryIcon.setImageResource(icon);
                holder.categoryIcon.setVisibility(View.VISIBLE);
            } else {
                holder.categoryIcon.setVisibility(View.INVISIBLE);
            }
            return convertView;
        }
    }

    static class ViewHolder {
        TextView nameText;
        TextView addressText;
        ImageView categoryIcon;
    }
}
