/*
 * Shows a SpotList in a ListView as rows of two spots side by side. getCount halves the spot count
 * and rounds up, and getSpot maps a row and column to index position*2+column. getView fills both
 * halves of a recycled row and hides the right half when the last row holds a single spot. Text
 * falls back through title fields, the location label through alias, POI and region, and the cover
 * through two URLs. Taps on a spot or an avatar go to the controller; setData swaps the list and
 * redraws.
 */
package com.oblarel.view;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.net.bean.NetSpot;
import com.oblarel.net.bean.SpotList;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

public class SpotListAdapter extends BaseAdapter {
    private Context context;
    private SpotList spotList;
    private ListView listView;
    private int bottomPadding = 0;
    private ISpotListController controller;
    private Handler handler;

    public SpotListAdapter(Context context, ISpotListController controller, ListView listView) {
        this.context = context;
        this.controller = controller;
        // Extra bottom padding, taken from the markerPaddingLeftAndRight dimension, which getView
        // gives only to the last row.
        bottomPadding = this.context.getResources().getDimensionPixelSize(R.dimen.markerPaddingLeftAndRight);
        this.listView = listView;
        this.handler = new Handler();
    }

    public void setData(SpotList spotList) {
        this.spotList = spotList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Each row holds two spots
        if (this.spotList != null) {
            // For example, 5 spots give ceil(2.5) = 3 rows and 4 spots give 2. With no list there
            // are no rows until setData is called.
            return (int)Math.ceil(this.spotList.getSpots().size() / 2.0f);
        }
        return 0;
    }

    /**
     * Requires spotList to be set. An index past the end returns a new empty NetSpot rather than
     * null; for example, with 5 spots, row 2 column 1 is index 5, so a placeholder comes back.
     */
    public NetSpot getSpot(int position, int index) {
        NetSpot netSpot = new NetSpot();
        int i = position * 2 + index;
        if (i < this.spotList.getSpots().size()) {
            netSpot = this.spotList.getSpots().get(i);
        }

        return netSpot;
    }

    @Override
    public Object getItem(int position) {
        // Each row holds two spots; the row's first (left) spot is returned.
        return getSpot(position, 0);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * One holder field is reassigned on every getView call. The click listeners capture the spot,
     * not the holder, so reassigning it does not affect earlier rows.
     */
    private ViewHolder holder;
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.featured_spot_item, parent, false);
            holder = new ViewHolder();
            holder.spotLayouts = new RelativeLayout[2];
            holder.descriptionViews = new TextView[2];
            holder.userNameViews = new TextView[2];
            holder.poiNameViews = new TextView[2];
            holder.coverImages = new SimpleDraweeView[2];
            holder.avatarImages = new SimpleDraweeView[2];

            holder.spotLayouts[0] = (RelativeLayout) convertView.findViewById(R.id.rl_left_spot);
            holder.spotLayouts[1] = (RelativeLayout) convertView.findViewById(R.id.rl_right_spot);
            holder.descriptionViews[0] = (TextView) convertView.findViewById(R.id.tvLeftDescription);
            holder.descriptionViews[1] = (TextView) convertView.findViewById(R.id.tvRightDescription);
            holder.userNameViews[0] = (TextView) convertView.findViewById(R.id.tvLeftUserName);
            holder.userNameViews[1] = (TextView) convertView.findViewById(R.id.tvRightUserName);
            holder.poiNameViews[0] = (TextView) convertView.findViewById(R.id.itLeftPoiName);
            holder.poiNameViews[1] = (TextView) convertView.findViewById(R.id.itRightPoiName);
            holder.coverImages[0] = (SimpleDraweeView) convertView.findViewById(R.id.ivLeftCover);
            holder.coverImages[1] = (SimpleDraweeView) convertView.findViewById(R.id.ivRightCover);
            holder.avatarImages[0] = (SimpleDraweeView) convertView.findViewById(R.id.ivLeftAvatar);
            holder.avatarImages[1] = (SimpleDraweeView) convertView.findViewById(R.id.ivRightAvatar);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Padding is set in both branches because a recycled view may still carry the last row's
        // bottom padding.
        if (position == getCount() - 1) {
            convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), bottomPadding);
        } else {
            convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), 0);
        }

        // The last row holds a single spot when the total is odd
        int count = 2;
        if (position == getCount() - 1) {
            // For example, with 5 spots the last row is position 2 and 5 % 2 = 1, so only the left
            // half is filled. With 4 spots the remainder is 0 and count stays 2.
            int reduce = spotList.getSpots().size() % 2;
            if (reduce != 0) count = reduce;
        }
        for (int x = 0; x < 2; x++) {
            // For a hidden half this is the placeholder from getSpot, and it is not read.
            final NetSpot spot = getSpot(position, x);
            if (x < count) {
                if (spot!=null) {
                    // index_title is preferred; text is shown otherwise, even when it is empty.
                    if (!TextUtils.isEmpty(spot.getIndexTitle())) {
                        holder.descriptionViews[x].setText(spot.getIndexTitle());
                    } else {
                        holder.descriptionViews[x].setText(spot.getText());
                    }
                    // getNetUser is dereferenced directly here and for the avatar, so a spot
                    // reaching this point needs a user.
                    holder.userNameViews[x].setText(spot.getNetUser().name);
                    // Location label precedence is the alias, then the POI name with its region,
                    // then the region's center area; with none of these the label is set to GONE.
                    // Every branch sets visibility, so a recycled row never keeps an old label.
                    if (!TextUtils.isEmpty(spot.getLocationAlias())) {
                        holder.poiNameViews[x].setVisibility(View.VISIBLE);
                        holder.poiNameViews[x].setText(spot.getLocationAlias());
                    } else if (!TextUtils.isEmpty(spot.getSpotPoiBean().name)) {
                        holder.poiNameViews[x].setVisibility(View.VISIBLE);
                        holder.poiNameViews[x].setText(spot.getSpotPoiBean().name + " " + spot.getSpotPoiBean().spot_region);
                    } else if (spot.getSpotCenterBean() != null && !TextUtils.isEmpty(spot.getSpotCenterBean().getCenterArea())) {
                        holder.poiNameViews[x].setVisibility(View.VISIBLE);
                        holder.poiNameViews[x].setText(spot.getSpotCenterBean().getCenterArea());
                    } else {
                        holder.poiNameViews[x].setVisibility(View.GONE);
                    }
                    String avatarUrl = spot.getNetUser().avatarNorm;
                    // index_cover is tried first, then cover_image. Without either the image is
                    // cleared, so a recycled view does not keep the previous spot's cover.
                    if (!TextUtils.isEmpty(spot.getIndexCover())) {
                        FrescoManager
                            .load(spot.getIndexCover())
                            .placeholder(R.drawable.spot_placeholder)
                            .into(holder.coverImages[x]);
                    } else if (!TextUtils.isEmpty(spot.getCoverImage())) {
                        FrescoManager
                            .load(spot.getCoverImage())
                            .placeholder(R.drawable.spot_placeholder)
                            .into(holder.coverImages[x]);

                    } else {
                        // The cast picks the Uri overload of setImageURI for the null argument.
                        holder.coverImages[x].setImageURI((Uri) null);
                    }
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        FrescoManager
                            .load(avatarUrl)
                            .into(holder.avatarImages[x]);
                    } else {
                        holder.avatarImages[x].setImageURI((Uri) null);
                    }

                    // Debug logging of avatar sizes, only for the first row.
                    if (position == 0 ) {
                        Logger.debug("iva",  "avatarUrl "+x+ " = "+avatarUrl + " , w = "+holder.avatarImages[x].getLayoutParams().width+" , height = "+holder.avatarImages[x].getLayoutParams().height);
                        Logger.debug("iva", "22dp to px = "+ Utility.dipToPx(context, 22f));
                    }
                    // Listeners are replaced on every bind, so a recycled row reports the spot it
                    // now shows, through the final spot captured in this iteration.
                    holder.spotLayouts[x].setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            controller.onSpotClicked(spot.getSpotId());
                        }
                    });

                    holder.avatarImages[x].setOnClickListener(new View.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(View v) {
                            VdsAgent.onClick(this, v);
                            controller.onAvatarClicked(spot.getNetUser());
                        }
                    });
                    // Made visible again because a recycled view may have this half hidden from an
                    // earlier odd last row.
                    holder.spotLayouts[x].setVisibility(View.VISIBLE);
                }
            } else {
                // INVISIBLE rather than GONE, so the empty half keeps its space in the row layout.
                holder.spotLayouts[x].setVisibility(View.INVISIBLE);
            }
        }

        return convertView;
    }

    private class ViewHolder {
        RelativeLayout []spotLayouts;
        SimpleDraweeView[] coverImages, avatarImages;
        TextView []descriptionViews, userNameViews, poiNameViews;
    }
}
