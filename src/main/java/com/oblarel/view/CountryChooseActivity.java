/*
 * Walks a region hierarchy one level per tap. path holds the places tapped so far and shownPlaces
 * holds the rows now listed, so a row position maps back to its place. choose queries the tapped
 * place's children and either lists them through showLevel or ends through finishWithChoice.
 * onBackPressed pops path and lists the parent level again, and only leaves the activity once
 * nothing is chosen. Every level is read fresh by queryPlaces, which opens and closes the database
 * read-only on each call.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.utility.StorageUtil;
import com.oblarel.view.adapter.CityChooseAdapter;
import com.oblarel.view.adapter.CountryChooseAdapter;
import com.oblarel.view.adapter.ProvinceChooseAdapter;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks the user's region in three steps, country, province and city, from the region table of the
 * city database MainActivity copies to storage (columns code, name, first_letter, parent_code; a
 * country has an empty parent_code). The country named by the "name" extra is listed first.
 * Returns "name" (the chosen names joined by "_") and "code" (the code of the last one chosen).
 */
public class CountryChooseActivity extends Activity {
    private ListView listView;
    private TextView titleText;
    /**
     * The chosen places, country first.
     */
    private final List<CountryCode> path = new ArrayList<>();
    /**
     * Rows of the list now shown, in adapter order. It is replaced on every level change, so the
     * position given to onItemClick indexes the same list the adapter was given.
     */
    private List<CountryCode> shownPlaces = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.country_choose_activity);
        titleText = (TextView) findViewById(R.id.tvTitle);
        listView = (ListView) findViewById(R.id.lv_region);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                onBackPressed();
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                choose(shownPlaces.get(position));
            }
        });
        // Starts at the top level with path still empty, so back leaves the activity from here.
        showCountries();
    }

    private void showCountries() {
        // An empty parent code selects the top-level rows, which are the countries.
        shownPlaces = queryPlaces("");
        String currentName = getIntent().getStringExtra("name");
        // Moves the current country to the front: remove(i) returns it and add(0, ...) reinserts
        // it, shifting the rows before it down by one. For example, the row at 5 in A, B, C, D, E,
        // F gives F, A, B, C, D, E. When no name matches, the queried order stays.
        for (int i = 0; i < shownPlaces.size(); i++) {
            if (shownPlaces.get(i).getName().equals(currentName)) {
                shownPlaces.add(0, shownPlaces.remove(i));
                break;
            }
        }
        titleText.setText(R.string.tv_choose_country);
        listView.setAdapter(new CountryChooseAdapter(this, shownPlaces));
    }

    /**
     * Goes one level down, or returns the choice when the place has no subdivisions.
     */
    private void choose(CountryCode place) {
        // A country or province with no rows below it ends the choice, and a third level always
        // ends it. So path may hold one, two or three places when the result is returned.
        List<CountryCode> children = queryPlaces(place.getCode());
        path.add(place);
        if (children.isEmpty() || path.size() == 3) {
            finishWithChoice();
            return;
        }
        showLevel(children);
    }

    private void showLevel(List<CountryCode> places) {
        shownPlaces = places;
        BaseAdapter adapter;
        // At path size 1 a country was just chosen, so its children are provinces; at 2 they are
        // cities. onBackPressed reuses this with the shortened path.
        if (path.size() == 1) {
            titleText.setText(R.string.tv_choose_province);
            adapter = new ProvinceChooseAdapter(this, shownPlaces);
        } else {
            titleText.setText(R.string.tv_choose_city);
            adapter = new CityChooseAdapter(this, shownPlaces);
        }
        listView.setAdapter(adapter);
    }

    private void finishWithChoice() {
        // Joins the names with '_'. For example, country, province and city give
        // "Country_Province_City", and a lone country gives just its name.
        StringBuilder name = new StringBuilder();
        for (CountryCode place : path) {
            if (name.length() > 0) {
                name.append('_');
            }
            name.append(place.getName());
        }
        Intent data = new Intent();
        data.putExtra("name", name.toString());
        // The code returned is that of the deepest chosen place.
        data.putExtra("code", path.get(path.size() - 1).getCode());
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With nothing chosen the country list is showing, so back leaves normally.
        if (path.isEmpty()) {
            super.onBackPressed();
            return;
        }
        // Drops the last choice and lists its siblings again by querying the children of the new
        // last place. For example, [country, province] becomes [country], and that country's
        // provinces are listed.
        path.remove(path.size() - 1);
        if (path.isEmpty()) {
            showCountries();
        } else {
            showLevel(queryPlaces(path.get(path.size() - 1).getCode()));
        }
    }

    /**
     * Places whose parent_code is parentCode, sorted by first letter; empty when the database is
     * not on storage.
     */
    private List<CountryCode> queryPlaces(String parentCode) {
        List<CountryCode> places = new ArrayList<>();
        // Without the file the list stays empty, which choose treats as a place with no
        // subdivisions.
        if (!new File(StorageUtil.cityDbPath).exists()) {
            return places;
        }
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = SQLiteDatabase.openDatabase(StorageUtil.cityDbPath, null, SQLiteDatabase.OPEN_READONLY);
            // Top-level rows may hold a null or an empty parent_code, so both are matched. Codes
            // are bound as parameters rather than joined into the SQL.
            if (TextUtils.isEmpty(parentCode)) {
                cursor = db.rawQuery("SELECT code, name, first_letter FROM region"
                        + " WHERE parent_code IS NULL OR parent_code = ? ORDER BY first_letter", new String[]{""});
            } else {
                cursor = db.rawQuery("SELECT code, name, first_letter FROM region"
                        + " WHERE parent_code = ? ORDER BY first_letter", new String[]{parentCode});
            }
            while (cursor.moveToNext()) {
                CountryCode place = new CountryCode();
                place.setCountryNum(cursor.getString(0));
                place.setChName(cursor.getString(1));
                place.setFirstLetter(cursor.getString(2));
                places.add(place);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return places;
    }
}
