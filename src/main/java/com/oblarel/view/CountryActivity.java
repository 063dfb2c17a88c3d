/*
 * Lets the user pick a country code from an alphabetical list and returns the chosen CountryCode
 * to the caller under "extra_countrycode_key". onCreate must run initViews, then loadCountries,
 * then initListeners, because loading needs the list view and the listeners use the adapter and
 * the list that loading creates. The countries are read from a serialized cache file, or parsed
 * from a bundled asset and then cached. Text typed in the search box filters the names into
 * filteredCountries, which the adapter then shows; the item-click handler maps a position back
 * through whichever list is on screen.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.CountryCode;
import com.oblarel.net.BeanFactory;
import com.oblarel.utility.FileUtil;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.PinnedListView;
import com.oblarel.view.customview.TipScrollBar;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CountryActivity extends BaseActivity{
	private ImageView backButton;
	
	private EditText searchEdit;
	
	private CountryAdapter adapter;
	
	private List<CountryCode> countries;

    private RelativeLayout titleBar;
    private LinearLayout searchBar;
    private ImageView searchIcon;
    private ImageView searchBack;
	
	/**
	 * Holds the current search matches; it is emptied whenever the search text is empty, so item
	 * clicks fall back to the full list.
	 */
	private List<CountryCode> filteredCountries = new ArrayList<CountryCode>();
	
	private PinnedListView listView;
	
	private LinearLayout emptyLayout;
	
	private TextView coverText;
	private TipScrollBar scrollBar = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.country_activity);
		
		initViews();
		loadCountries();
		initListeners();
	}
	
	private void initViews() {
		backButton = (ImageView) findViewById(R.id.iv_back);
		emptyLayout = (LinearLayout) findViewById(R.id.ll_country_empty);

		coverText = (TextView) findViewById(R.id.tv_country_cover);
		scrollBar = (TipScrollBar) findViewById(R.id.tsb_city_scrollbar);
		scrollBar.setVisibility(View.VISIBLE);
		
		listView = (PinnedListView) findViewById(android.R.id.list);			
		listView.setCoverTextView(coverText);
		listView.setTipScrollBar(scrollBar);

        searchEdit = (EditText)findViewById(R.id.et_county_search);
        titleBar = (RelativeLayout)findViewById(R.id.rlTitleBar);
        searchBar = (LinearLayout)findViewById(R.id.llSearchBar);
        searchIcon = (ImageView)findViewById(R.id.ivSearch);
        searchBack = (ImageView)findViewById(R.id.iv_search_back);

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
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// Header rows count as positions, so they are subtracted to get an index into the
				// data list.
				position -= listView.getHeaderViewsCount();
				
				CountryCode code;
				// While a filter is active, the position points into filteredCountries; once the
				// filter is empty, it points into the full list.
				if (filteredCountries != null && filteredCountries.size() > position) {
					code = filteredCountries.get(position);
				} else {
					code = countries.get(position);
				}
	            Intent i = new Intent();
	            i.putExtra("extra_countrycode_key", code);
	            setResult(RESULT_OK, i);
	            
	            // The chosen entry is already in the result Intent, so emptying the list here does
	            // not change what is returned.
	            countries.clear();
				countries = null;
	            
	            finish();
			}
			
		});

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text clears the filter, shows the full list again and hides the no-results
                // view.
                if(s.length() == 0) {
                    emptyLayout.setVisibility(LinearLayout.GONE);
                    coverText.setVisibility(View.VISIBLE);
                    filteredCountries.clear();
                    adapter.updateAndnotifyDataSetChanged(countries);
                } else {
                    filteredCountries.clear();
                    for (CountryCode i : countries) {
                        // Matching is a case-sensitive substring test on the name: "an" matches
                        // "Japan", but "jap" does not.
                        if (i.getName().contains(s)) {
                            filteredCountries.add(i);
                        }
                    }
                    adapter.updateAndnotifyDataSetChanged(filteredCountries);
                    // With no matches, the empty layout is shown and the cover text is made
                    // INVISIBLE, which keeps its space in the layout.
                    emptyLayout.setVisibility(filteredCountries.size() == 0 ? LinearLayout.VISIBLE : LinearLayout.GONE);
                    coverText.setVisibility(filteredCountries.size() == 0 ? View.INVISIBLE : View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Replaces the title bar with the search bar and hides the letter scroll bar while
        // searching; searchBack undoes all three changes and hides the keyboard.
        searchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                titleBar.setVisibility(View.GONE);
                searchBar.setVisibility(View.VISIBLE);
                scrollBar.setVisibility(View.INVISIBLE);
            }
        });

        searchBack.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                searchBar.setVisibility(View.GONE);
                titleBar.setVisibility(View.VISIBLE);
                scrollBar.setVisibility(View.VISIBLE);
                hideSoftInputWindow(v);
            }
        });

	}


    /**
     * Hides the keyboard using the window token of the view passed in; the call is made only when
     * the input method reports itself active.
     */
    public void hideSoftInputWindow(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm.isActive()) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
	
	private void loadCountries() {
		// The cache file is in the app's private files directory.
		File cache = new File(getFilesDir(), "country.cache");
		Object obj = FileUtil.readObject(cache.getAbsolutePath());
		// instanceof cannot check the element type of a List, so the cast is unchecked and the
		// elements are assumed to be CountryCode.
		if (obj != null && obj instanceof List<?>) {
			countries = (List<CountryCode>) obj;
		}
		// A missing, unreadable or empty cache falls back to parsing the asset, and the parsed
		// list is written to the cache so that later launches read it from there.
		if (countries == null || countries.size() == 0) {
			countries = BeanFactory.parseCountryCodes(FileUtil.readAsset(
					this, "country.txt").toString());
			FileUtil.saveObject(countries, cache.getAbsolutePath());
		}

		
		
		adapter = new CountryAdapter();
		listView.setAdapter(adapter);
		adapter.updateAndnotifyDataSetChanged(countries);
		
		// The cover text is shown only when there is at least one country.
		if (countries != null && countries.size() > 0) {
			coverText.setVisibility(View.VISIBLE);
		}
	}

	private class CountryAdapter extends BaseAdapter {
		private LayoutInflater inflater = getLayoutInflater();
		class ViewHolder {
			TextView name;
			TextView code;
			TextView firstLetter;
            View splitLine;
		}

		private List<CountryCode> countries;
		
		/**
		 * Keeps the list it is given rather than a copy, so refilling filteredCountries in place
		 * takes effect at the next notify. When called off the main thread, notifyDataSetChanged
		 * is posted to the UI thread.
		 */
		public void updateAndnotifyDataSetChanged(List<CountryCode> countries) {
			this.countries = countries;
			if (Utility.isMainThread())
				notifyDataSetChanged();
			else
				runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
		}
		
		public CountryAdapter() {

		}

		public int getCount() {
			return countries == null ? 0 : countries.size();
		}

		/**
		 * Returns null past the end or when there is no list; getView casts the result without a
		 * check, so it depends on being called only for positions below getCount.
		 */
		public Object getItem(int position) {
			return countries != null && position < countries.size() ? countries.get(position) : null;
		}

		/**
		 * The position also serves as the id.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.country_list_item, parent, false);
				holder.firstLetter = (TextView) convertView.findViewById(R.id.tv_country_first_letter);
				holder.name = (TextView) convertView.findViewById(R.id.tv_country_name);
				holder.code = (TextView) convertView.findViewById(R.id.tv_country_code);
                holder.splitLine = convertView.findViewById(R.id.view_split_line);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			CountryCode item =  (CountryCode) getItem(position);
			holder.firstLetter.setText(item.getFirstLetter());
			holder.name.setText(item.getName());
			holder.code.setText(String.format(getResources().getString(R.string.country_code_format), item.getCode()));
			// Only the first country in each letter group shows its letter; the others make it
			// INVISIBLE so that names stay aligned. The split line appears at every group start
			// except position 0.
			if (item.isFirstInGroup()) {
				holder.firstLetter.setVisibility(View.VISIBLE);
                if(position > 0) {
                    holder.splitLine.setVisibility(View.VISIBLE);
                } else {
                    holder.splitLine.setVisibility(View.GONE);
                }
            } else{
				holder.firstLetter.setVisibility(View.INVISIBLE);
                holder.splitLine.setVisibility(View.GONE);
            }

			return convertView;
		}
	}

}
