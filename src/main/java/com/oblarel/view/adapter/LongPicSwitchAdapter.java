/*
 * Feeds a ViewPager exactly two long-picture fragments, built from the same trip data.
 * setupFragments must be called first: until then getCount is 0 and the pager shows no pages. Both
 * fragments get the activity through setControl. They differ only in the last argument of
 * newInstance, which is 3 for page 0 and 0 for page 1.
 */
package com.oblarel.view.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.life.LifeLongPictureFragment;
import com.oblarel.net.bean.NetUser;
import com.oblarel.view.PreviewLongPictureActivity;

import java.util.ArrayList;
import java.util.List;

public class LongPicSwitchAdapter extends FragmentPagerAdapter {

    private ArrayList<ISpotPreviewItem> previewItems;
    private String tripTitle;
    private NetUser user;
    private String tripId;
    private String tripCover;
    private String tripDesc;
    private String tripDate;
    /**
     * Public and starts empty; the pager's pages are exactly its entries, in list order.
     */
    public List<LifeLongPictureFragment> fragments = new ArrayList<LifeLongPictureFragment>();

    public LongPicSwitchAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Stores the trip data, then builds and adds the two pages. Each call adds to the list and
     * does not clear it.
     */
    public void setupFragments(ArrayList<ISpotPreviewItem> previewItems, String tripTitle, NetUser user,
                               String tripId, String tripCover, String tripDesc, String tripDate, PreviewLongPictureActivity activity) {
        this.previewItems = previewItems;
        this.tripTitle = tripTitle;
        this.user = user;
        this.tripCover = tripCover;
        this.tripDesc = tripDesc;
        this.tripDate = tripDate;
        this.tripId = tripId;
        // Page 0 is built with 3 as the last argument and page 1 with 0.
        fragments.add(LifeLongPictureFragment.newInstance(this.previewItems, this.tripTitle, this.user,
                this.tripId, this.tripCover, this.tripDesc, this.tripDate, 3));
        fragments.add(LifeLongPictureFragment.newInstance(this.previewItems, this.tripTitle, this.user,
                this.tripId, this.tripCover, this.tripDesc, this.tripDate, 0));
        // Both pages get the same activity as their control, so either page can call back to it.
        fragments.get(0).setControl(activity);
        fragments.get(1).setControl(activity);
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the stored fragment instead of creating one; the pager only asks for positions 0
        // and 1.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

}
