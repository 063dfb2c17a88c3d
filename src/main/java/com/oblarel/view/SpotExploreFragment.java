/*
 * Hosts a tabbed pager. onCreate builds the child fragment list and a FragmentPagerAdapter on the
 * child fragment manager. onCreateView attaches that adapter to the ViewPager and links a
 * TabPageIndicator, which draws one icon per entry of TAB_ICONS. The page count comes from
 * TAB_ICONS, while getItem reads pages from the fragment list at the same positions.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.utility.Logger;
import com.oblarel.view.base.BaseFragment;
import com.oblarel.view.customview.IconPagerAdapter;
import com.oblarel.view.customview.TabPageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SpotExploreFragment extends BaseFragment {
	/**
	 * The array order sets the tab order: index i is both the icon shown and the position getItem
	 * looks up in the fragment list.
	 */
	private static final int[] TAB_ICONS = { R.drawable.btn_tabbar_explore_trip, R.drawable.btn_tabbar_explore_photo, R.drawable.btn_tabbar_explore_live};
	private List<Fragment> fragments;
	private FragmentPagerAdapter pagerAdapter;
	private Bundle args;
	private SpotActivity spotActivity;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when no arguments were set; onCreateView writes into this same bundle.
		args = getArguments();
		this.fragments = createFragments();
		this.spotActivity = (SpotActivity) getActivity();
		// Uses the child fragment manager, so the pages are nested in this fragment rather than in
		// the activity.
		pagerAdapter = new ScreenSlidePagerAdapter(getChildFragmentManager(), this.fragments);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup rootView = (ViewGroup) inflater.inflate(
				R.layout.spot_explore_fragment, container, false);
		ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
		RelativeLayout tabbar = (RelativeLayout)rootView.findViewById(R.id.rlExploreTabbar);
	
		// Copies the tab bar's bottom padding into this fragment's argument bundle under
		// "paddingTop". It runs each time the view is created.
		args.putInt("paddingTop", tabbar.getPaddingBottom());

		viewPager.setAdapter(pagerAdapter);
		TabPageIndicator tabPageIndicator = (TabPageIndicator) rootView.findViewById(R.id.indicator);
		// Called after setAdapter, so the pager already has its adapter when the indicator is
		// attached.
		tabPageIndicator.setViewPager(viewPager);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only logs the codes; handling is left to super.
		Logger.e("onActivityResult requestCode = " + requestCode +"; resultCode = " + resultCode );
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private List<Fragment> createFragments() {
		List<Fragment> fragmentList = new ArrayList<>();
		return fragmentList;
	}

	private class ScreenSlidePagerAdapter extends FragmentPagerAdapter implements IconPagerAdapter{
		private List<Fragment> fragments;

		public ScreenSlidePagerAdapter(FragmentManager fm, List<Fragment> fragments) {
			super(fm);
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}
		
		@Override
		public int getCount() {
			// The count comes from TAB_ICONS, not from the size of the fragment list.
			return TAB_ICONS.length;
		}

		@Override
		public int getIconResId(int index) {
			return TAB_ICONS[index];
		}
	}
}
