/*
 * Renders a user profile page as a RecyclerView list of mixed rows: headers, menu titles, trip
 * cards, descriptions, rating bars, comments, "more" buttons and spacers. Each IUserInfoItem
 * reports an integer view type, getItemViewType passes it through, onCreateViewHolder inflates the
 * matching layout and holder, and onBindViewHolder casts both to the concrete classes for that
 * type. Several bindings look at neighbouring items: a menu header above removes the top margin,
 * the next item decides dividers and section ends, and the previous item decides what a "more"
 * button opens. Trip card size is computed once in the constructor and shared by every card.
 * Clicks start other activities and send analytics events.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.http.FrescoManager;
import com.oblarel.http.ImageManager;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;
import com.tendcloud.tenddata.TCAgent;

import java.util.ArrayList;

/**
 * Holds its own copy of the row list; every bind reads rows only through that list and the view
 * type each row reports.
 */
public class UserInfoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Used to inflate layouts, read resources and start activities; the trip card click handler
     * casts it to Activity, so the adapter must be built with an Activity when trip cards can be
     * clicked.
     */
    private Context context;
    /**
     * Owned by the adapter: setData copies entries into it rather than keeping the caller's list,
     * so later changes to the caller's list have no effect here.
     */
    private ArrayList<IUserInfoItem> items = new ArrayList<>();
    private LayoutInflater inflater;
    /**
     * Handed to the header and menu holders, asked whether the page is in home page mode, and told
     * to open the full trip or comment list from a "more" row.
     */
    private IUserInfoUiController uiController;

    /**
     * Card width in pixels, shared by every trip card's cover, shade and overlay.
     */
    private float cardWidth;
    private float cardHeight;

    /**
     * Combined with the row position, e.g. "shade5", so a row's shade and cover views can be found
     * by tag.
     */
    private final String shadeTagPrefix = "shade";
    private final String imgTagPrefix = "img";

    public UserInfoAdapter(Context context, IUserInfoUiController uiController) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.uiController = uiController;

        // Screen width minus 20dp of side space, in pixels; e.g. a 1080px screen at density 3
        // gives 1080 - 60 = 1020px.
        this.cardWidth = DisplayUtils.getScreenWidth(this.context.getApplicationContext()) - Utility.dipToPx(this.context.getApplicationContext(),20);
        // Fixed aspect ratio: a 1020px wide card is 1020 * 0.55 = 561px tall.
        this.cardHeight = this.cardWidth * 0.55F;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Any type not listed below, such as 8, leaves this null, so items may only report the
        // types handled in this switch.
        RecyclerView.ViewHolder holder = null;
        View view = null;

        switch (viewType) {
            case -1:
                view = inflater.inflate(R.layout.userinfo_blank, parent, false);
                holder = new ViewHolderBlank(view);
                break;
            case 0:
                view = inflater.inflate(R.layout.user_info_my_header, parent, false);
                holder = new ViewHolderMyHeader(uiController, view);
                break;
            case 1:
                view = inflater.inflate(R.layout.user_info_other_header, parent, false);
                holder = new ViewHolderOtherHeader(uiController, view);
                break;
            case 2:
                view = inflater.inflate(R.layout.userinfo_list_menu, parent, false);
                holder = new ViewHolderListHeader(uiController, view);
                break;
            case 3:
                view = inflater.inflate(R.layout.item_mytrip_listview, parent, false);
                holder = new ViewHolderUserInfoListItem(view);
                break;
            case 4:
                view = inflater.inflate(R.layout.userinfo_other_desc, parent, false);
                holder = new ViewHolderOtherDesc(view);
                break;
            case 5:
                view = inflater.inflate(R.layout.userinfo_client_comment, parent, false);
                holder = new ViewHolderComment(view);
                break;
            case 6:
                view = inflater.inflate(R.layout.user_info_more, parent, false);
                holder = new ViewHolderMore(view);
                break;
            case 7:
                view = inflater.inflate(R.layout.userinfo_hunter_rates, parent, false);
                holder = new ViewHolderHunterRate(view);
                break;
            case 9:
                view = inflater.inflate(R.layout.userinfo_hunterauth_info, parent, false);
                holder = new ViewHolderHunterAuthInfo(view);
                break;
            case 10:
                view = inflater.inflate(R.layout.userinfo_null, parent, false);
                holder = new ViewHolderNull(view);
                break;
            case 11:
                // Type 11 reuses the comment holder with a different layout, so that layout must
                // provide the same view ids, plus the label view bound for type 11.
                view = inflater.inflate(R.layout.userinfo_hunter_comment, parent, false);
                holder = new ViewHolderComment(view);
                break;
        }

        return holder;
    }

    /**
     * Clears before copying, so passing the list returned by getData would empty it before the
     * copy; a null argument throws at addAll.
     */
    public void setData(ArrayList<IUserInfoItem> items) {
        this.items.clear();
        this.items.addAll(items);

        // Rebinds every row, which also refreshes the neighbour-based margins, dividers and
        // section ends.
        notifyDataSetChanged();
    }

    /**
     * Returns the live internal list; a caller that changes it must notify the adapter itself.
     */
    public ArrayList<IUserInfoItem> getData() {
        return items;
    }

    /**
     * The holder always matches the item's type because RecyclerView created it from
     * getItemViewType for this same position. position is final so the click listeners below can
     * capture it.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        IUserInfoItem item = items.get(position);

        switch (item.getViewType()) {
            case -1:
                ViewHolderBlank vhb = (ViewHolderBlank) holder;
                UserInfoBlank mb = (UserInfoBlank) item;
                // The cast requires the blank view to sit in a RelativeLayout.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) vhb.blankView.getLayoutParams();
                // The item height is in dp; e.g. 10 becomes 30px at density 3.
                layoutParams.height = DisplayUtils.dpToPx(context, mb.getHeight());
                vhb.blankView.setLayoutParams(layoutParams);
                break;
            case 0:
                ViewHolderMyHeader vhmh = (ViewHolderMyHeader) holder;
                UserItemMyHeader uitmh = (UserItemMyHeader) item;
                // Appending "" turns the int into text; setText with a bare int would be read as a
                // string resource id.
                vhmh.fansCountText.setText(uitmh.getFansCount() + "");
                vhmh.followsCountText.setText(uitmh.getFollowsCount() + "");
                if (!TextUtils.isEmpty(uitmh.getPhotoUrl())) {
                    FrescoManager.load(uitmh.getPhotoUrl())
                            .placeholder(R.drawable.avatar)
                            .circle(true).into(vhmh.avatarImage);
                }

                vhmh.nameText.setText(uitmh.getUserName());
                // Cover and its shade are set to the same 290dp height on each bind so the shade
                // covers the whole image.
                vhmh.coverImage.getLayoutParams().height = Utility.dipToPx(context, 290);
                vhmh.coverShade.getLayoutParams().height = Utility.dipToPx(context, 290);

                if (!TextUtils.isEmpty(uitmh.getUserDes())) {
                    vhmh.descText.setText(uitmh.getUserDes());
                    vhmh.descText.setVisibility(View.VISIBLE);
                } else {
                    vhmh.descText.setVisibility(View.GONE);
                }
                if (!TextUtils.isEmpty(uitmh.getCoverUrl())) {
                    FrescoManager.load(uitmh.getCoverUrl()).placeholder(R.drawable.icon_no_cover_bg).into(vhmh.coverImage);
                }
                vhmh.levelText.setText(uitmh.getLevel());
                vhmh.verifiedIcon.setVisibility(uitmh.isShowV()?View.VISIBLE:View.GONE);

                // A positive count shows the number and hides the dot; with no count, the dot
                // appears only when there are unread messages.
                if(uitmh.getMessageCount() > 0){
                    vhmh.messageCountText.setVisibility(View.VISIBLE);
                    vhmh.messageCountText.setText(uitmh.getMessageCount()+"");
                    vhmh.unreadDot.setVisibility(View.GONE);
                } else {
                    vhmh.messageCountText.setVisibility(View.GONE);
                    vhmh.unreadDot.setVisibility(uitmh.hasUnreadMessage() ? View.VISIBLE : View.GONE);
                }
                break;
            case 1:
                ViewHolderOtherHeader vhoh = (ViewHolderOtherHeader) holder;
                UserItemOtherHeader uitoh = (UserItemOtherHeader) item;
                vhoh.fansCountText.setText(uitoh.getFansCount() + "");
                vhoh.followsCountText.setText(uitoh.getFollowsCount() + "");
                vhoh.coverImage.getLayoutParams().height = Utility.dipToPx(context, 290);
                vhoh.coverShade.getLayoutParams().height = Utility.dipToPx(context, 290);
                if (!TextUtils.isEmpty(uitoh.getPhotoUrl())) {
                    FrescoManager.load(uitoh.getPhotoUrl()).placeholder(R.drawable.avatar).circle(true).into(vhoh.avatarImage);
                }
                if (!TextUtils.isEmpty(uitoh.getCoverUrl())) {
                    FrescoManager.load(uitoh.getCoverUrl()).placeholder(R.drawable.icon_no_cover_bg).into(vhoh.coverImage);
                }
                vhoh.nameText.setText(uitoh.getUserName());
                if (!TextUtils.isEmpty(uitoh.getUserDes())) {
                    vhoh.descText.setText(uitoh.getUserDes());
                    vhoh.descText.setVisibility(View.VISIBLE);
                } else {
                    vhoh.descText.setVisibility(View.GONE);
                }
                vhoh.levelText.setText(uitoh.getLevel());
                vhoh.verifiedIcon.setVisibility(uitoh.isShowV() ? View.VISIBLE : View.GONE);
                // Codes 0 and 1 share the follow look, 2 is followed and 4 is friend; any other
                // code leaves the background as it was.
                switch (uitoh.getRelationShip()) {
                    case 0:
                        vhoh.followButton.setBackgroundResource(R.drawable.user_follow_selector);
                        break;
                    case 1:
                        vhoh.followButton.setBackgroundResource(R.drawable.user_follow_selector);
                        break;
                    case 2:
                        vhoh.followButton.setBackgroundResource(R.drawable.user_followed_selector);
                        break;
                    case 4:
                        vhoh.followButton.setBackgroundResource(R.drawable.user_friend_selector);
                        break;
                }
                break;
            case 2:
                ViewHolderListHeader vhlh = (ViewHolderListHeader) holder;
                UserItemMenuHeader uimmh = (UserItemMenuHeader) item;
                vhlh.titleText.setText(uimmh.getTitleName());
                // A zero count hides the badge, though its text is still set.
                vhlh.countText.setVisibility(uimmh.getCount() != 0 ? View.VISIBLE : View.GONE);
                vhlh.countText.setText(uimmh.getCount() + "");
                break;
            case 3:
                final ViewHolderUserInfoListItem vhuili = (ViewHolderUserInfoListItem) holder;
                final UserItemList uili = (UserItemList) item;

                // The cover takes the card size computed in the constructor.
                RelativeLayout.LayoutParams currentParams =  (RelativeLayout.LayoutParams)vhuili.coverImage.getLayoutParams();
                currentParams.height = (int)cardHeight;
                currentParams.width = (int)cardWidth;
                vhuili.coverImage.setLayoutParams(currentParams);
                vhuili.shadeView.getLayoutParams().height = (int)cardHeight;
                //阴影部分占图片宽度的百分比
                vhuili.shadeView.getLayoutParams().width = (int) (cardWidth *0.3);
                // The overlay gets the very same LayoutParams instance as the cover, so it takes
                // the cover's size and any later change to those params affects both views.
                vhuili.coverOverlay.setLayoutParams(currentParams);

                vhuili.shadeView.setTag(shadeTagPrefix + position);
                vhuili.coverImage.setTag(imgTagPrefix + position);

                // In home page mode the bottom edge closes each run of trip cards; otherwise it
                // appears only on the final row of the whole list.
                if (uiController.isHomePageMode()) {
                    vhuili.sectionBottom.setVisibility(isLastInSection(position) ? View.VISIBLE : View.GONE);
                } else {
                    vhuili.sectionBottom.setVisibility(position == items.size() - 1 ? View.VISIBLE : View.GONE);
                }

                RelativeLayout.LayoutParams cardParams = (RelativeLayout.LayoutParams) vhuili.cardLayout.getLayoutParams();
                // A card directly under a menu header (type 2) sits flush against it; any other
                // card gets a 10dp gap above.
                if(position> 0 && items.get(position -1).getViewType()==2){
                    cardParams.setMargins(0,0,0,0);
                }else{
                    cardParams.setMargins(0, DisplayUtils.dpToPx(context, 10), 0, 0);
                }
                vhuili.cardLayout.setLayoutParams(cardParams);

                if (uili.getDateComplete() == -1L){
                    vhuili.nameText.setPadding(vhuili.nameText.getPaddingLeft(),vhuili.nameText.getPaddingTop(),0,vhuili.nameText.getPaddingBottom());
                } else {
                    vhuili.nameText.setPadding(vhuili.nameText.getPaddingLeft(),vhuili.nameText.getPaddingTop(),0,vhuili.nameText.getPaddingBottom());
                }

                if (position == 0) {
                    vhuili.nameText.setPadding(vhuili.nameText.getPaddingLeft(),vhuili.nameText.getPaddingTop(),0,vhuili.nameText.getPaddingBottom());
                }

                // Offline trips call loadOffline with the URL only; online trips load through
                // Fresco into the cover.
                if(!TextUtils.isEmpty(uili.getCoverUrl())){
                    if(uili.isOffline()){
                        FrescoManager.loadOffline(uili.getCoverUrl());
                    } else {
                        FrescoManager.load(uili.getCoverUrl())
                                .placeholder(R.drawable.icon_no_cover_bg)
                                .into(vhuili.coverImage);
                    }

                }
                // Runs after the branch above for every card: ImageManager displays into the cover
                // at card size, using the no-cover drawable through a resource URI when the URL is
                // empty.
                if (!TextUtils.isEmpty(uili.getCoverUrl())) {
                    ImageManager.displayImage(vhuili.coverImage, ImageManager.getRemoteUri(uili.getCoverUrl()), (int) cardWidth, (int) cardHeight, false);
                } else {
                    ImageManager.displayImage(vhuili.coverImage, ImageManager.getResourceUri(context.getPackageName(), R.drawable.icon_no_cover_bg), (int) cardWidth, (int) cardHeight, false);
                }

                vhuili.nameText.setText(uili.getName());
                // A preformatted date string is preferred only when the item asks for it and it is
                // non-empty; otherwise the raw date is formatted.
                if(uili.isShowDateStr() && !TextUtils.isEmpty(uili.getDateStr())){
                    vhuili.dateText.setText(uili.getDateStr());
                } else {
                    vhuili.dateText.setText(Utility.formatDateDots(uili.getDate()));
                }
                // Day count followed by the localized word for days.
                vhuili.dayCountText.setText(uili.getDayCount() + context.getString(R.string.day));

                // An empty view count shows as 0.
                String viewCount = TextUtils.isEmpty(uili.getViewCount()) ? context.getString(R.string.tv_view_count,0) : context.getString(R.string.tv_view_count, uili.getViewCount());
                vhuili.viewCountText.setText(viewCount);
                int totalLikeCount = 0;
                try {
                    // Likes plus recommendations; e.g. "12" and 3 give 15, an empty count counts
                    // as 0. A non-numeric count throws before the addition, so the total stays 0
                    // and recommendations are dropped too.
                    totalLikeCount = Integer.parseInt(TextUtils.isEmpty(uili.getLikeCount()) ? "0" : uili.getLikeCount()) + uili.getRecommendations();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                vhuili.likeCountText.setText(context.getString(R.string.tv_like_count, totalLikeCount));
                vhuili.commentCountText.setText(TextUtils.isEmpty(uili.getCommentCount()) ? context.getString(R.string.tv_comment_count,0) : context.getString(R.string.tv_comment_count, uili.getCommentCount()));

                // Version 2 trips hide the day count and show spot counts; a default story shows a
                // fixed label and an empty point count.
                if (2 == uili.getVersion()) {
                    vhuili.dayCountText.setVisibility(View.GONE);
                    if (uili.isDefault()) {
                        vhuili.pointCountText.setText("");
                        vhuili.dateText.setText(context.getString(R.string.default_story));
                    } else {
                        if(uili.isShowDateStr() && !TextUtils.isEmpty(uili.getDateStr())) {
                            vhuili.dateText.setText(uili.getDateStr());
                        } else {
                            vhuili.dateText.setText(Utility.formatDateDots(uili.getDate()));
                        }
                        vhuili.pointCountText.setText(context.getString(R.string.tv_trip_spot_count, uili.getSpotCount()));
                    }
                    // Privacy setting 2 shows the lock, replaces the view count with a fixed label
                    // and hides like and comment counts and icons.
                    if (uili.getPrivacySettings() == 2) {
                        vhuili.privateIcon.setVisibility(View.VISIBLE);
                        vhuili.viewCountText.setText("仅自己可见");
                        vhuili.likeIcon.setVisibility(View.GONE);
                        vhuili.commentIcon.setVisibility(View.GONE);
                        vhuili.likeCountText.setVisibility(View.GONE);
                        vhuili.commentCountText.setVisibility(View.GONE);
                    } else {
                        vhuili.privateIcon.setVisibility(View.GONE);
                        vhuili.likeIcon.setVisibility(View.VISIBLE);
                        vhuili.commentIcon.setVisibility(View.VISIBLE);
                        vhuili.likeCountText.setVisibility(View.VISIBLE);
                        vhuili.commentCountText.setVisibility(View.VISIBLE);
                    }
                } else {
                    vhuili.pointCountText.setText(context.getString(R.string.tv_trip_track_count, uili.getWayPoint()));
                    vhuili.likeIcon.setVisibility(View.VISIBLE);
                    vhuili.commentIcon.setVisibility(View.VISIBLE);
                    vhuili.privateIcon.setVisibility(View.GONE);
                    vhuili.likeCountText.setVisibility(View.VISIBLE);
                    vhuili.commentCountText.setVisibility(View.VISIBLE);
                    vhuili.dayCountText.setVisibility(View.VISIBLE);
                }

                // A new listener is set on each bind so it captures this row's item.
                vhuili.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        // Version 2 trips open the spot display screen with the id as text; other
                        // trips open the trip browser with the id, plus privacy=false for private
                        // trips and flag=true for offline ones.
                        if (2 == uili.getVersion()) {
                            SpotDisplaysFragmentActivity.start(context, uili.getId() + "");
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(context, BrowseTripActivity.class);
                            intent.putExtra("tripId", uili.getId());
                            if (uili.getPrivacySettings() == 2) {
                                intent.putExtra("privacy", false);
                            }
                            if (uili.isOffline()) {
                                intent.putExtra("flag", true);
                            }
                            context.startActivity(intent);
                        }
                        ((Activity)context).overridePendingTransition(R.anim.slide_left_in, R.anim.nothing);

                        // Records which screen the trip was opened from.
                        TCAgent.onEvent(context, context.getString(R.string.talking_data_browse_trip), context.getString(R.string.talking_data_from_userinfo_trip));
                    }
                });

                /*设置精选、热门、缓存标签*/
                if(uili.isFeaturedTrip()) {
                    vhuili.badgeImage.setImageResource(R.drawable.icon_trip_best);
                    vhuili.badgeImage.setVisibility(View.VISIBLE);
                    vhuili.cacheTag.setVisibility(View.INVISIBLE);
                } else if (uili.isHotTrip()) {
                    vhuili.badgeImage.setImageResource(R.drawable.im_trip_item_hot);
                    vhuili.badgeImage.setVisibility(View.VISIBLE);
                    vhuili.cacheTag.setVisibility(View.INVISIBLE);
                } else {
                    vhuili.badgeImage.setVisibility(View.GONE);
                    vhuili.cacheTag.setVisibility(View.GONE);
                }

                // An offline trip shows the cache tag only if it has been synced.
                if (uili.isOffline) {
                    vhuili.cacheTag.setVisibility(uili.isHasSync()?View.VISIBLE:View.GONE);
                }

                // This runs after the offline check, so the cache tag stays visible only for a
                // synced offline trip that is neither featured nor hot; e.g. a synced, hot,
                // offline trip ends with the tag INVISIBLE.
                if (uili.isFeaturedTrip()) {
                    vhuili.badgeImage.setImageResource(R.drawable.icon_trip_best);
                    vhuili.badgeImage.setVisibility(View.VISIBLE);
                    vhuili.cacheTag.setVisibility(View.INVISIBLE);
                } else if(uili.isHotTrip()) {
                    vhuili.badgeImage.setImageResource(R.drawable.im_trip_item_hot);
                    vhuili.badgeImage.setVisibility(View.VISIBLE);
                    vhuili.cacheTag.setVisibility(View.INVISIBLE);
                } else {
                    vhuili.badgeImage.setVisibility(View.GONE);
                    // Offline rows without a badge keep the visibility chosen by the offline
                    // check.
                    if (!uili.isOffline()) {
                        vhuili.cacheTag.setVisibility(View.GONE);
                    }

                }

                break;
            case 4:
                ViewHolderOtherDesc vhod = (ViewHolderOtherDesc) holder;
                UserItemOtherDesc uiod = (UserItemOtherDesc) item;
                vhod.signatureText.setText(uiod.getSignature());
                // Only 1 shows the boy icon; every other value, including 0, shows the girl icon.
                if(uiod.getGender() == 1) {
                    vhod.genderImage.setImageResource(R.drawable.cityhunter_user_boy);
                } else {
                    vhod.genderImage.setImageResource(R.drawable.cityhunter_user_girl);
                }
                break;
            case 5:
                final ViewHolderComment vhcom = (ViewHolderComment) holder;
                final CommentItem com = (CommentItem) item;
                LinearLayout.LayoutParams commentLayoutParams = (LinearLayout.LayoutParams) vhcom.commentLayout.getLayoutParams();
                // Comments directly under a menu header have no top margin; others get 21dp.
                if(position> 0 && items.get(position -1).getViewType()==2){
                    commentLayoutParams.setMargins(0,0,0,0);
                }else{
                    commentLayoutParams.setMargins(0, DisplayUtils.dpToPx(context, 21),0, 0);
                }
                vhcom.commentLayout.setLayoutParams(commentLayoutParams);
                vhcom.commentText.setText(com.getComment());
                vhcom.starView.setCurrentStarToMiddle(com.getStar());
                if (!TextUtils.isEmpty(com.getImageUrl())) {
                    FrescoManager.load(com.getImageUrl()).placeholder(R.drawable.avatar).into(vhcom.avatarImage);
                } else {
                    vhcom.avatarImage.setImageResource(R.drawable.avatar);
                }
                vhcom.timeText.setText(com.getTime());
                // The divider appears only between two consecutive client comments, so the last
                // comment of a run has none.
                if(position + 1 < getItemCount() && items.get(position+1).getViewType() == 5){
                    vhcom.divider.setVisibility(View.VISIBLE);
                }else{
                    vhcom.divider.setVisibility(View.GONE);
                }
                // Tapping a commenter's avatar opens that user's profile.
                vhcom.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        UserInfoActivity.startUserInfo(context, com.getUserId());
                    }
                });
                break;
            case 6:
                final ViewHolderMore vhm = (ViewHolderMore) holder;
                // The action depends on the row above: a trip card opens the trip list, either
                // comment type opens the comment list, and position 0 or any other type does
                // nothing.
                vhm.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        if (position > 0) {
                            if (items.get(position - 1).getViewType() == 3) {
                                uiController.openTripList();
                            } else if (items.get(position - 1).getViewType() == 5 || items.get(position -1).getViewType() == 11) {
                                uiController.openCommentList();
                            }
                        }
                    }
                });
                // When a menu header follows, the row is 88dp and the button sits bottom-centred
                // with a 14dp margin; otherwise the row is 104dp and the button is centred.
                if (position < items.size() - 1 && items.get(position + 1).getViewType() == 2) {
                    vhm.itemView.getLayoutParams().height = Utility.dipToPx(context, 88);
                    RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams) vhm.moreButton.getLayoutParams();
                    // removeRule exists only from API 17, so the call is guarded; on earlier
                    // versions the rule set by an earlier bind stays in place.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        moreParams.removeRule(RelativeLayout.CENTER_IN_PARENT);
                    }
                    moreParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    moreParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                    moreParams.bottomMargin = Utility.dipToPx(context, 14);
                } else {
                    vhm.itemView.getLayoutParams().height = Utility.dipToPx(context, 104);
                    RelativeLayout.LayoutParams moreParams = (RelativeLayout.LayoutParams) vhm.moreButton.getLayoutParams();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        moreParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    }
                    moreParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
                }
                break;
            case 7:
                ViewHolderHunterRate vhra = (ViewHolderHunterRate) holder;
                UserInfoHunterRate hterate = (UserInfoHunterRate) item;

                // Each of the three rates is passed to its own rate view.
                vhra.goodCommentRateView.refreshRate(hterate.getGoodCommentRate());
                vhra.receiveOrderRateView.refreshRate(hterate.getReceiveOrderRate());
                vhra.replyRateView.refreshRate(hterate.getReplyRate());
                break;
            case 11:
                final ViewHolderComment vhhc = (ViewHolderComment) holder;
                final CommentItemFromHunter hunterComment = (CommentItemFromHunter) item;
                LinearLayout.LayoutParams hunterCommentParams = (LinearLayout.LayoutParams) vhhc.commentLayout.getLayoutParams();
                // Under a menu header the margin is 0, otherwise 24dp.
                if(position> 0 && items.get(position -1).getViewType()==2){
                    hunterCommentParams.setMargins(0,0,0,0);
                }else{
                    hunterCommentParams.setMargins(0, DisplayUtils.dpToPx(context, 24),0, 0);
                }
                vhhc.commentLayout.setLayoutParams(hunterCommentParams);
                String label = hunterComment.getLabel();
                // An empty label is set to "" so a recycled row does not show a previous label.
                if (!TextUtils.isEmpty(label)) {
                    vhhc.labelText.setText(label);
                } else {
                    vhhc.labelText.setText("");
                }
                vhhc.commentText.setText(hunterComment.getComment());
                vhhc.starView.setCurrentStarToMiddle(hunterComment.getStar());
                if (!TextUtils.isEmpty(hunterComment.getImageUrl())) {
                    FrescoManager.load(hunterComment.getImageUrl()).placeholder(R.drawable.avatar).into(vhhc.avatarImage);
                } else {
                    vhhc.avatarImage.setImageResource(R.drawable.avatar);
                }
                vhhc.timeText.setText(hunterComment.getTime());
                // As with client comments, the divider appears only between consecutive hunter
                // comments.
                if(position + 1 < getItemCount() && items.get(position+1).getViewType() == 11){
                    vhhc.divider.setVisibility(View.VISIBLE);
                }else{
                    vhhc.divider.setVisibility(View.GONE);
                }
                vhhc.avatarImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    @Instrumented
                    public void onClick(View v) {
                        VdsAgent.onClick(this, v);
                        UserInfoActivity.startUserInfo(context, hunterComment.getUserId());
                    }
                });
                break;
            // Types 9 and 10 get holders in onCreateViewHolder but nothing is bound here, so they
            // show their layouts as inflated.
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        // An empty list gives no rows.
        return items == null || items.isEmpty() ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list the default type from the base class is returned; otherwise each
        // row's own type.
        return items == null || items.isEmpty() ? super.getItemViewType(position) : items.get(position).getViewType();
    }

    /**
     * True at the last index or when the next row is not a trip card (type 3); the first test
     * short-circuits so the last index never reads past the end. E.g. types [2, 3, 3, 6]: position
     * 1 gives false and position 2 gives true.
     */
    public boolean isLastInSection(int position) {
        return position == items.size() - 1 || items.get(position +1).getViewType() != 3;
    }
}
