/*
 * Builds the ListView rows of one spot story from three inputs: bindData gives the spot and its
 * trip, setItem the photos, and setCommentData the likes and comments. getItemViewType maps each
 * position to header, photo, footer or comment, and getItem and getView subtract the rows before a
 * section to get an index into that section's list. Nothing is shown until both spot and trip are
 * bound. Taps, long presses and like-avatar taps go to the AdapterClickCallBack given at
 * construction.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotComment;
import com.oblarel.bean.SpotDetail;
import com.oblarel.bean.SpotList;
import com.oblarel.bean.TripNew;
import com.oblarel.http.ImageManager;
import com.oblarel.net.bean.NetUser;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.Utility;
import com.oblarel.view.SpotCommentBean;
import com.oblarel.view.SpotCommentList;
import com.oblarel.view.customview.RecommendationAvatarLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Rows of one spot story: row 0 is the author and text of the spot, rows 1 to n its n photos,
 * row n + 1 its place, likes and totals, and the comments follow from row n + 2. The photo and
 * footer rows together are the detail rows (getDetailRowCount), so comment i is at row
 * getDetailRowCount() + 1 + i.
 */
public class SpotDetailAdapter extends BaseAdapter {
    /**
     * View type ids must stay within 0 to 3, the range getViewTypeCount promises to ListView.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_DETAIL = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_COMMENT = 3;

    private Context context;
    private AdapterClickCallBack callBack;
    private SpotList spotList;
    private TripNew trip;
    private List<SpotDetail> details = new ArrayList<SpotDetail>();
    private SpotCommentList commentList;
    /** Set once the server answered; the view count is shown only from then on. */
    private boolean loadDataFinish;
    /**
     * Photo rows span the screen width minus 20dp; photo heights are scaled against this width.
     */
    private int photoWidth;
    /**
     * Avatars are requested at 36dp square.
     */
    private int avatarSize;

    public SpotDetailAdapter(Context context, AdapterClickCallBack callBack) {
        this.context = context;
        this.callBack = callBack;
        photoWidth = DisplayUtils.getScreenWidth(context) - Utility.dipToPx(context, 20);
        avatarSize = Utility.dipToPx(context, 36);
    }

    /**
     * Both values are needed: getCount stays 0 until spot and trip are non-null.
     */
    public void bindData(SpotList spotList, TripNew trip) {
        this.spotList = spotList;
        this.trip = trip;
        notifyDataSetChanged();
    }

    /**
     * A null list means no photo rows; the footer still follows the header.
     */
    public void setItem(List<SpotDetail> details) {
        this.details = details == null ? new ArrayList<SpotDetail>() : details;
        notifyDataSetChanged();
    }

    /**
     * May be null; comments then count as none and the footer shows zero likes and comments.
     */
    public void setCommentData(SpotCommentList commentList) {
        this.commentList = commentList;
        notifyDataSetChanged();
    }

    public void setLoadDataFinish(boolean loadDataFinish) {
        this.loadDataFinish = loadDataFinish;
        notifyDataSetChanged();
    }

    /**
     * The index is among the photos, as handed to savaPhoto, not a list position.
     */
    public SpotDetail getDetail(int index) {
        return details.get(index);
    }

    /** Index of the photo among the details, matched by detail id, or -1. */
    public int indexOfDetail(SpotDetail detail) {
        for (int i = 0; i < details.size(); i++) {
            if (TextUtils.equals(details.get(i).getDetailId(), detail.getDetailId())) {
                return i;
            }
        }
        return -1;
    }

    /** The photo rows plus the footer row. */
    public int getDetailRowCount() {
        // Example: 3 photos give 4 detail rows.
        return details.size() + 1;
    }

    private List<SpotCommentBean> getComments() {
        // A missing comment list or missing comments both yield an empty list, so counting and
        // indexing never see null.
        if (commentList == null || commentList.getComments() == null) {
            return new ArrayList<SpotCommentBean>();
        }
        return commentList.getComments();
    }

    @Override
    public int getCount() {
        if (spotList == null || trip == null) {
            return 0;
        }
        // Example: 3 photos and 2 comments give 1 + 4 + 2 = 7 rows.
        return 1 + getDetailRowCount() + getComments().size();
    }

    @Override
    public Object getItem(int position) {
        // Header and footer both return the spot itself; photo rows skip the header row, comment
        // rows skip the header and detail rows.
        switch (getItemViewType(position)) {
            case TYPE_DETAIL:
                return details.get(position - 1);
            case TYPE_COMMENT:
                return getComments().get(position - getDetailRowCount() - 1);
            default:
                return spotList;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 photos: position 0 is the header, 1 to 3 photos, 4 the footer and 5 on comments.
        if (position == 0) {
            return TYPE_HEADER;
        } else if (position <= details.size()) {
            return TYPE_DETAIL;
        } else if (position == details.size() + 1) {
            return TYPE_FOOTER;
        }
        return TYPE_COMMENT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        switch (getItemViewType(position)) {
            case TYPE_HEADER:
                return getHeaderView(convertView, parent);
            case TYPE_DETAIL:
                // The photo index is the position less the header row; with 3 photos, row 2 shows
                // photo 1.
                return getDetailView(position - 1, convertView, parent);
            case TYPE_FOOTER:
                return getFooterView(convertView, parent);
            default:
                // With 3 photos, row 5 gives 5 - 4 - 1 = comment 0.
                return getCommentView(position - getDetailRowCount() - 1, convertView, parent);
        }
    }

    private View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    private View getHeaderView(View convertView, ViewGroup parent) {
        // ListView passes a convertView of the same type only, so a reused view already has the
        // header layout.
        View view = convertView != null ? convertView : inflate(R.layout.item_spot_detail_header, parent);
        SimpleDraweeView avatarView = (SimpleDraweeView) view.findViewById(R.id.iv_spot_detail_avatar);
        TextView userNameText = (TextView) view.findViewById(R.id.tv_spot_detail_user_name);
        TextView tripNameText = (TextView) view.findViewById(R.id.tv_spot_detail_trip_name);
        TextView timeText = (TextView) view.findViewById(R.id.tv_spot_detail_time);
        TextView viewCountText = (TextView) view.findViewById(R.id.tv_spot_detail_view_count);
        TextView contentText = (TextView) view.findViewById(R.id.tv_spot_detail_text);

        // Declared final so the click listeners can pass it to the callback.
        final TripNew.NetUser user = trip.getUser();
        // With no user, name and avatar are left as the reused view had them, and the click
        // listeners below pass null to onClickAvatar.
        if (user != null) {
            userNameText.setText(user.name);
            displayAvatar(avatarView, user.avatarNorm);
        }
        View.OnClickListener userClickListener = new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                callBack.onClickAvatar(user);
            }
        };
        avatarView.setOnClickListener(userClickListener);
        userNameText.setOnClickListener(userClickListener);

        tripNameText.setText(trip.getName());
        // Tapping the trip name reports onClickCollection without arguments.
        tripNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                callBack.onClickCollection();
            }
        });

        // When parsing gives null, the time is left empty.
        Date date = ISODateUtils.parse(spotList.getDateTour());
        timeText.setText(date == null ? "" : Utility.formatDate(date.getTime(), "yyyy.MM.dd HH:mm"));

        if (loadDataFinish) {
            viewCountText.setVisibility(View.VISIBLE);
            // The count is formatted into the tv_view_count string resource.
            viewCountText.setText(context.getString(R.string.tv_view_count, spotList.getViewCount()));
        } else {
            viewCountText.setVisibility(View.GONE);
        }

        // Empty text hides the text view; otherwise the text goes through
        // Utility.linkifyOblaRelUrls.
        if (TextUtils.isEmpty(spotList.getText())) {
            contentText.setVisibility(View.GONE);
        } else {
            contentText.setVisibility(View.VISIBLE);
            contentText.setText(Utility.linkifyOblaRelUrls(spotList.getText(), context));
        }
        return view;
    }

    private View getDetailView(final int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflate(R.layout.item_spot_detail_photo, parent);
        SimpleDraweeView photoView = (SimpleDraweeView) view.findViewById(R.id.iv_spot_detail_photo);
        TextView captionText = (TextView) view.findViewById(R.id.tv_spot_detail_caption);
        SpotDetail detail = details.get(index);

        // The photo keeps its aspect ratio at the row width; without a known size it is square.
        int height = photoWidth;
        // Example: a 1000px row and an 800x600 photo give 1000 * 600 / 800 = 750px; the product is
        // taken as long so large sizes cannot overflow int before the division.
        if (detail.getPhotoWidth() > 0 && detail.getPhotoHeight() > 0) {
            height = (int) ((long) photoWidth * detail.getPhotoHeight() / detail.getPhotoWidth());
        }
        // Width and height are set on every bind since a recycled row still carries the previous
        // photo's size.
        ViewGroup.LayoutParams params = photoView.getLayoutParams();
        params.width = photoWidth;
        params.height = height;
        photoView.setLayoutParams(params);
        // No photo path shows the placeholder; a local photo is loaded from a file URI, any other
        // from a remote URI, each sized to the row.
        if (TextUtils.isEmpty(detail.getPhoto())) {
            ImageManager.displayPlaceholder(photoView, R.drawable.place_holder_big);
        } else if (detail.isLocalImage()) {
            ImageManager.displayImage(photoView, R.drawable.place_holder_big,
                    ImageManager.getFileUri(detail.getPhoto()), photoWidth, height, true);
        } else {
            ImageManager.displayImage(photoView, R.drawable.place_holder_big,
                    ImageManager.getRemoteUri(detail.getPhoto()), photoWidth, height);
        }
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The callback gets the index among the photos, not the list position.
                callBack.savaPhoto(index);
                // Returning true consumes the long press.
                return true;
            }
        });

        if (TextUtils.isEmpty(detail.getText())) {
            captionText.setVisibility(View.GONE);
        } else {
            captionText.setVisibility(View.VISIBLE);
            captionText.setText(Utility.linkifyOblaRelUrls(detail.getText(), context));
        }
        return view;
    }

    private View getFooterView(View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflate(R.layout.item_spot_detail_footer, parent);
        TextView locationText = (TextView) view.findViewById(R.id.tv_spot_detail_location);
        RecommendationAvatarLayout likeAvatars = (RecommendationAvatarLayout) view.findViewById(R.id.layout_spot_detail_likes);
        TextView likeCountText = (TextView) view.findViewById(R.id.tv_spot_detail_like_count);
        TextView commentCountText = (TextView) view.findViewById(R.id.tv_spot_detail_comment_count);

        final SpotList.NetPoi poi = spotList.getPoi();
        String location = null;
        // A hidden location shows no location at all; otherwise the place name is preferred and
        // the location alias is the fallback.
        if (!spotList.isHidingLocation()) {
            if (poi != null && !TextUtils.isEmpty(poi.name)) {
                location = poi.name;
            } else {
                location = spotList.getLocationAlias();
            }
        }
        if (TextUtils.isEmpty(location)) {
            locationText.setVisibility(View.GONE);
        } else {
            locationText.setVisibility(View.VISIBLE);
            locationText.setText(location);
            locationText.setOnClickListener(new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    callBack.onClickPoi(poi);
                }
            });
        }

        // Without comment data both counts show as 0 and the like avatars are hidden.
        int likeCount = commentList == null ? 0 : commentList.getLikeCount();
        int commentCount = commentList == null ? 0 : commentList.getCommentCount();
        List<SpotComment> likes = commentList == null ? null : commentList.getLikes();
        if (likes == null || likes.isEmpty()) {
            likeAvatars.setVisibility(View.GONE);
        } else {
            likeAvatars.setVisibility(View.VISIBLE);
            // At most likeCount avatars are shown: a count of 12 with 5 entries shows 5, a count
            // of 2 with 5 entries shows 2.
            likeAvatars.showAvatars(likes, Math.min(likeCount, likes.size()));
            // The callback also receives taps on these avatars through its OnAvatarClickListener
            // side.
            likeAvatars.setmListener(callBack);
        }
        // Counts come from the comment data, not from the length of the likes list.
        likeCountText.setText(context.getString(R.string.tv_like_count, likeCount));
        commentCountText.setText(context.getString(R.string.tv_comment_count, commentCount));
        return view;
    }

    private View getCommentView(int index, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView : inflate(R.layout.item_spot_detail_comment, parent);
        SimpleDraweeView avatarView = (SimpleDraweeView) view.findViewById(R.id.iv_spot_comment_avatar);
        TextView nameText = (TextView) view.findViewById(R.id.tv_spot_comment_name);
        TextView contentText = (TextView) view.findViewById(R.id.tv_comment);
        TextView timeText = (TextView) view.findViewById(R.id.tv_spot_comment_time);

        // index is the position within the comments, already past the header and detail rows.
        SpotCommentBean comment = getComments().get(index);
        // The screen reads the comment's index back from this tag.
        contentText.setTag(index);
        contentText.setText(comment.getContent());
        if (TextUtils.isEmpty(comment.getCreatedTime())) {
            timeText.setText("");
        } else {
            // A non-empty createdTime must be a decimal number; Long.valueOf throws
            // NumberFormatException otherwise.
            timeText.setText(Utility.formatRelativeTime(context, Long.valueOf(comment.getCreatedTime())));
        }

        final NetUser user = comment.getUser();
        // A recycled row may hold another commenter's listeners, so the no-user branch clears
        // name, avatar and both listeners.
        if (user != null) {
            nameText.setText(user.name);
            displayAvatar(avatarView, user.avatarNorm);
            View.OnClickListener userClickListener = new View.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(View v) {
                    VdsAgent.onClick(this, v);
                    // Passes the commenter's id and name, not the whole user.
                    callBack.onClickUser(user.id, user.name);
                }
            };
            avatarView.setOnClickListener(userClickListener);
            nameText.setOnClickListener(userClickListener);
        } else {
            nameText.setText("");
            displayAvatar(avatarView, null);
            avatarView.setOnClickListener(null);
            nameText.setOnClickListener(null);
        }
        return view;
    }

    private void displayAvatar(SimpleDraweeView avatarView, String avatarUrl) {
        // An empty URL falls back to the bundled avatar drawable, addressed as a resource URI of
        // this package.
        Uri uri = TextUtils.isEmpty(avatarUrl)
                ? ImageManager.getResourceUri(context.getPackageName(), R.drawable.avatar)
                : ImageManager.getRemoteUri(avatarUrl);
        ImageManager.displayImage(avatarView, uri, avatarSize, avatarSize, false);
    }

    /**
     * Taps in the rows. onAvatarClick comes from the like avatars.
     */
    public interface AdapterClickCallBack extends RecommendationAvatarLayout.OnAvatarClickListener {
        /**
         * Receives the trip's user from the header, null when the trip has none.
         */
        void onClickAvatar(TripNew.NetUser user);

        /**
         * Receives the spot's poi from the footer; it can be null when the alias was shown.
         */
        void onClickPoi(SpotList.NetPoi poi);

        void onClickCollection();

        void onClickUser(long userId, String userName);

        /**
         * Receives the photo's index in the detail list, usable with getDetail.
         */
        void savaPhoto(int index);
    }
}
