/*
 * Drives a ListView of mixed search results. Each SearchDataItem's getType picks one of four
 * layouts: 0 trip card, 1 place row, 2 section title, 3 user row. getData holds the matching
 * NetTrip, NetSite, SearchTitleitem or NetUser. setData replaces the list and setMoreData appends
 * to it, both notifying the view. Sizes are computed once in the constructor, and getView reuses
 * convertView through a holder kept in the view's tag. Spacing of the last row also depends on
 * whether the parent DropDownListView has pull loading enabled.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Category;
import com.oblarel.bean.SearchDataItem;
import com.oblarel.bean.SearchTitleitem;
import com.oblarel.http.ImageManager;
import com.oblarel.net.bean.NetSite;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.net.bean.NetUser;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.DropDownListView;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends BaseAdapter {

    private Context context;
    private List<SearchDataItem> items;
    /**
     * Card width: screen width minus 20dp.
     */
    private int contentWidth;
    /**
     * Cover height is contentWidth / 2.83, truncated: a 1020px card gives 360px, from 360.4.
     */
    private int coverHeight;
    private int avatarSize;
    private int padding;
    private int rankingIconSize;

    /**
     * Keeps the passed list itself, so a later setMoreData appends into that same list object,
     * which must then accept addAll.
     */
    public void setData(List<SearchDataItem> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public Object getItem(int position) {
        return getDataItem(position);
    }

    public void setMoreData(List<SearchDataItem> list) {
        items.addAll(list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public SearchAdapter(Context context) {
        this.context = context;
        items = new ArrayList<SearchDataItem>();
        padding = Utility.dipToPx(this.context.getApplicationContext(), 10);
        rankingIconSize = Utility.dipToPx(this.context.getApplicationContext(), 38);
        // The application context is used for every size, so all values use the display metrics of
        // the app rather than the activity.
        contentWidth = DisplayUtils.getScreenWidth(this.context.getApplicationContext()) - Utility.dipToPx(this.context.getApplicationContext(), 20);
        coverHeight = (int) (contentWidth / 2.83f);
        avatarSize = Utility.dipToPx(this.context.getApplicationContext(), 50);
    }

    public SearchDataItem getDataItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        int type = getItemViewType(position);
        SearchDataItem item = getDataItem(position);
        // Title rows use the holder cached on first inflate, or read back from the tag of a
        // recycled view. The ListView only hands back a convertView of the same type, because
        // getViewTypeCount reports all four types.
        if (type == 2) {
            TitleViewHolder holder;
            if (view == null) {
                holder = new TitleViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.destination_item_title, null);
                holder.title = (TextView) view.findViewById(R.id.tv_name);
                holder.icon = (ImageView) view.findViewById(R.id.iv_icon);
                holder.root = (LinearLayout) view.findViewById(R.id.root);
                view.setTag(holder);
            } else {
                holder = (TitleViewHolder) view.getTag();
            }
            SearchTitleitem searchTitleitem = (SearchTitleitem) item.getData();
            holder.title.setText(searchTitleitem.getTitle());
            // Subtype 6 hides the icon. Subtypes 5 and 4 show it according to their flags.
            // Subtypes 5 and 4 get a 30dp top gap when first in the list, and 50dp or 40dp further
            // down, with 30dp or 16dp below.
            if (searchTitleitem.getType() == 6) {
                holder.icon.setVisibility(View.GONE);
                holder.root.setPadding(0, Utility.dipToPx(context, 30), 0, padding);
            } else if (searchTitleitem.getType() == 5) {
                int visibility = searchTitleitem.isAttachIconShown() ? View.VISIBLE : View.GONE;
                holder.icon.setVisibility(visibility);
                if (position == 0) {
                    holder.root.setPadding(0, Utility.dipToPx(context, 30), 0, Utility.dipToPx(context, 30));
                } else {
                    holder.root.setPadding(0, Utility.dipToPx(context, 50), 0, Utility.dipToPx(context, 30));
                }
            } else if (searchTitleitem.getType() == 4) {
                int visibility = searchTitleitem.isOverseaIconShown() ? View.VISIBLE : View.GONE;
                holder.icon.setVisibility(visibility);
                if (position == 0) {
                    holder.root.setPadding(0, Utility.dipToPx(context, 30), 0, Utility.dipToPx(context, 16));
                } else {
                    holder.root.setPadding(0, Utility.dipToPx(context, 40), 0, Utility.dipToPx(context, 16));
                }
            }
        } else if (type == 1) {
            PlaceViewHolder holder;
            if (view == null) {
                holder = new PlaceViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.destination_item_listview, null);
                holder.rankingImage = (SimpleDraweeView) view.findViewById(R.id.ivRanking);
                holder.name = (TextView) view.findViewById(R.id.tvAreaName);
                holder.superior = (TextView) view.findViewById(R.id.tvAreaSuperior);
                view.setTag(holder);
            } else {
                holder = (PlaceViewHolder) view.getTag();
            }
            NetSite netSite = (NetSite) getDataItem(position).getData();
            // The address line joins the country and province names with a full-width comma and
            // leaves out whichever is absent. An empty result hides the line.
            StringBuilder addressBuilder = new StringBuilder();
            if (netSite.country != null) {
                addressBuilder.append(netSite.country.name);
            }
            if (netSite.province != null) {
                if (!TextUtils.isEmpty(addressBuilder.toString()))
                    addressBuilder.append("，").append(netSite.province.name);
                else addressBuilder.append(netSite.province.name);
            }
            if (!TextUtils.isEmpty(addressBuilder.toString())) {
                holder.superior.setVisibility(View.VISIBLE);
                holder.superior.setText(addressBuilder.toString());
            } else {
                holder.superior.setVisibility(View.GONE);
            }
            holder.name.setText(netSite.name);
            // With category 0 the icon comes from the city-type table, keyed by the parsed numeric
            // type, and key 1 is the default. For example, type "3" looks up key 3. Any other
            // category uses its own value as the key into the POI table, with key 1000 as the
            // default. A type that does not parse becomes 0.
            Integer cityCategoryId = netSite.category;
            if (cityCategoryId == 0) {
                try {
                    cityCategoryId = Integer.parseInt(netSite.type);
                } catch (Exception e) {
                    cityCategoryId = 0;
                }
            }
            Integer iconId = 0;
            if (netSite.category == 0) {
                if (Category.getCityTypeIcons().containsKey(cityCategoryId)) {
                    iconId = Category.getCityTypeIcons().get(cityCategoryId);
                } else {
                    iconId = Category.getCityTypeIcons().get(1);
                }
            } else {
                if (Category.getPoiCategoryIcons().containsKey(cityCategoryId)) {
                    iconId = Category.getPoiCategoryIcons().get(cityCategoryId);
                } else {
                    iconId = Category.getPoiCategoryIcons().get(1000);
                }
            }
            Uri uri = ImageManager.getResourceUri(context.getPackageName(), iconId);
            ImageManager.displayImage(holder.rankingImage, uri, rankingIconSize, rankingIconSize, false);
        } else if (type == 0) {
            TripViewHolder holder;
            if (view == null) {
                view = LayoutInflater.from(context).inflate(R.layout.home_search_activity_trip_item, null);
                holder = new TripViewHolder();
                holder.cover = (SimpleDraweeView) view.findViewById(R.id.ivCover);
                holder.background = (ImageView) view.findViewById(R.id.ivBg);
                holder.leftShade = (ImageView) view.findViewById(R.id.ivLeftShade);
                holder.name = (TextView) view.findViewById(R.id.tvName);
                holder.date = (TextView) view.findViewById(R.id.tvDate);
                holder.viewCount = (TextView) view.findViewById(R.id.tv_view_count);
                holder.likeCount = (TextView) view.findViewById(R.id.tv_like);
                holder.commentCount = (TextView) view.findViewById(R.id.tv_comment);
                holder.waypointCount = (TextView) view.findViewById(R.id.tv_waypoints);
                holder.line2 = (TextView) view.findViewById(R.id.tv_line2);
                view.setTag(holder);
            } else {
                holder = (TripViewHolder) view.getTag();
            }
            // The first trip row gets top padding and middle rows get none. The last row gets four
            // times the padding below it when pull loading is off, and normal padding when it is
            // on.
            if (position == 0) {
                view.setPadding(padding, padding, padding, padding);
            } else if (position == getCount() - 1) {
                final ViewGroup _parent = parent;
                if (_parent instanceof DropDownListView) {
                    if (((DropDownListView) _parent).getEnablePpullLoad()) {
                        view.setPadding(padding, 0, padding, padding);
                    } else {
                        view.setPadding(padding, 0, padding, padding * 4);
                    }
                }
            } else {
                view.setPadding(padding, 0, padding, padding);
            }

            NetTrip netTrip = (NetTrip) item.getData();
            // The cover and background fill the card at coverHeight. The left shade covers 30% of
            // the width: 306px of a 1020px card.
            holder.cover.getLayoutParams().width = contentWidth;
            holder.cover.getLayoutParams().height = coverHeight;
            holder.leftShade.getLayoutParams().height = coverHeight;
            holder.leftShade.getLayoutParams().width = (int) (contentWidth * 0.3f);
            holder.background.getLayoutParams().width = contentWidth;
            holder.background.getLayoutParams().height = coverHeight;
            holder.name.setText(netTrip.name);
            holder.date.setText(Utility.formatDateDots(netTrip.dateAdded));

            String viewCount = "";
            if (TextUtils.isEmpty(netTrip.viewCount))
                viewCount = context.getString(R.string.tv_view_count, 0);
            else
                viewCount = context.getString(R.string.tv_view_count, netTrip.viewCount);
            holder.viewCount.setText(viewCount);

            // Shown likes are the parsed like count plus recommendations, e.g. "12" plus 3 shows
            // 15. An empty count counts as 0. A non-numeric count throws before the addition, so
            // the total stays 0.
            int likeCount = 0;
            try {
                likeCount = Integer.parseInt((TextUtils.isEmpty(netTrip.getLikeCount()) ? "0" : netTrip
                        .getLikeCount())) + netTrip.getRecommendations();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            holder.likeCount.setText(context.getString(R.string.tv_like_count, likeCount));
            String commentCount = null;
            if (TextUtils.isEmpty(netTrip.commentCount))
                commentCount = context.getString(R.string.tv_comment_count, 0);
            else
                commentCount = context.getString(R.string.tv_comment_count, netTrip.commentCount);
            holder.commentCount.setText(commentCount);
            // Version 2 trips show a spot count and all others a track waypoint count. Both
            // branches make the second line and counters visible again on reused views.
            if (2 == netTrip.version) {
                holder.waypointCount.setText(context.getString(R.string.tv_trip_spot_count, netTrip.spot_count));
                holder.line2.setVisibility(View.VISIBLE);
                holder.likeCount.setVisibility(View.VISIBLE);
                holder.commentCount.setVisibility(View.VISIBLE);
            } else {
                holder.waypointCount.setText(context.getString(R.string.tv_trip_track_count, netTrip.wayPoint));
                holder.line2.setVisibility(View.VISIBLE);
                holder.likeCount.setVisibility(View.VISIBLE);
                holder.commentCount.setVisibility(View.VISIBLE);
            }

            // Without a 640 cover the image is cleared, so a reused row does not keep the previous
            // trip's cover.
            if (!TextUtils.isEmpty(netTrip.coverImage640)) {
                Uri uri = ImageManager.getRemoteUri(netTrip.coverImage640);
                ImageManager.displayImage(holder.cover, uri, contentWidth, coverHeight, false);
            } else {
                holder.cover.setImageURI((Uri) null);
            }
        } else if (type == 3) {
            UserViewHolder holder;
            if (view == null) {
                holder = new UserViewHolder();
                view = LayoutInflater.from(context).inflate(R.layout.home_search_activity_user_item, null);
                holder.avatar = (SimpleDraweeView) view.findViewById(R.id.iv_avatar);
                holder.name = (TextView) view.findViewById(R.id.tv_avatar_name);
                holder.bio = (TextView) view.findViewById(R.id.tv_bio);
                holder.divider = view.findViewById(R.id.line);
                view.setTag(holder);
            } else {
                holder = (UserViewHolder) view.getTag();
            }

            // The last user row hides its divider and adds 26dp bottom padding when pull loading
            // is off. Other rows always show the divider.
            if (position == getCount() - 1) {
                final ViewGroup _parent = parent;
                if (_parent instanceof DropDownListView) {
                    if (((DropDownListView) _parent).getEnablePpullLoad()) {
                        view.setPadding(padding, 0, padding, 0);
                        holder.divider.setVisibility(View.VISIBLE);
                    } else {
                        view.setPadding(padding, 0, padding, Utility.dipToPx(context, 26));
                        holder.divider.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                view.setPadding(padding, 0, padding, 0);
                holder.divider.setVisibility(View.VISIBLE);
            }

            NetUser user = (NetUser) item.getData();
            // Clearing the avatar when none is set keeps a reused row from showing another user's
            // picture.
            if (!TextUtils.isEmpty(user.avatarNorm)) {
                ImageManager.displayImage(holder.avatar, ImageManager.getRemoteUri(user.avatarNorm), avatarSize, avatarSize, false);
            } else {
                holder.avatar.setImageURI((Uri) null);
            }
            holder.name.setText(user.name);
            if (TextUtils.isEmpty(user.bio)) {
                holder.bio.setVisibility(View.GONE);
            } else {
                holder.bio.setVisibility(View.VISIBLE);
                holder.bio.setText(user.bio);
            }
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Each item's type must be 0 to 3: ListView requires view types below getViewTypeCount,
        // which is 4.
        return getDataItem(position).getType();
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    private class PlaceViewHolder {
        public SimpleDraweeView rankingImage;
        public TextView name;
        public TextView superior;
    }

    private class TripViewHolder {
        public SimpleDraweeView cover;
        public ImageView background;
        public ImageView leftShade;
        public TextView name;
        public TextView date;
        public TextView viewCount;
        public TextView likeCount;
        public TextView commentCount;
        public TextView waypointCount;
        public TextView line2;
    }

    private class UserViewHolder {
        public SimpleDraweeView avatar;
        public TextView name;
        public TextView bio;
        public View divider;
    }

    private class TitleViewHolder {
        public TextView title;
        public ImageView icon;
        public LinearLayout root;
    }

}
