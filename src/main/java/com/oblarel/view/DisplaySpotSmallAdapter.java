/*
 * Backs a list view of spots grouped under day headers, drawn as a flat sequence of rows in six
 * kinds: day header, spot, description, picture row, function bar and location, chosen by each
 * item's getType value. setData supplies the list, and getView reuses or inflates the matching
 * layout and binds it. Every clickable child gets the one shared AdapterOnClickListener with its
 * adapter position in the view tag, so clicks reach DisplaySmallAdapterCallback as positions. The
 * editing flag swaps navigation controls for edit and delete buttons. deleteSpot removes a spot's
 * rows from the list, and function rows read the first image that the picture row above them
 * recorded.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.SpotDetail;
import com.oblarel.bean.SpotList;
import com.oblarel.http.ImageManager;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.ISODateUtils;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.customview.LinkTextView;
import com.oblarel.view.display.BaseDisplayItem;
import com.oblarel.view.display.DisplayItemDay;
import com.oblarel.view.display.DisplayItemDesc;
import com.oblarel.view.display.DisplayItemFunc;
import com.oblarel.view.display.DisplayItemImgs;
import com.oblarel.view.display.DisplayItemLocation;
import com.oblarel.view.display.DisplayItemSpot;
import com.oblarel.view.display.IDisplaySpotItem;
import com.oblarel.view.display.ViewHolder;
import com.facebook.drawee.view.SimpleDraweeView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DisplaySpotSmallAdapter extends BaseAdapter {

    /**
     * Holds the exact list passed to setData, not a copy, so deleteSpot's removals also change the
     * caller's list; it stays null until setData runs.
     */
    private List<IDisplaySpotItem> items;

    /**
     * Stays null until setAdapterCallback is called, and while it is null every click is dropped
     * by AdapterOnClickListener.
     */
    private DisplaySmallAdapterCallback callback;

    /**
     * Read on every getView call, so changing it only shows up after notifyDataSetChanged.
     */
    private boolean editing;

    private Context context;

    /**
     * ListView requires every value from getItemViewType to lie in 0 to getViewTypeCount() - 1, so
     * this must stay above the highest row type, which is 5.
     */
    public static int viewTypeCount = 6;

    private int padding;
    /**
     * Must match the three image slots hard-wired into the picture row layout and the three image
     * ids handled by the click listener.
     */
    public static int maxImageCount = 3;

    /**
     * Scratch lists refilled on every picture row bind; they hold only the last bound row's views
     * and are meaningless outside that call.
     */
    private List<RelativeLayout> imageLayouts = new ArrayList<RelativeLayout>();
    private List<SimpleDraweeView> imageViews = new ArrayList<SimpleDraweeView>();
    private List<ImageView> markViews = new ArrayList<ImageView>();

    /**
     * Half the screen width, used only as the decode size when the placeholder drawable is loaded
     * through ImageManager.
     */
    private int placeholderSize;

    /**
     * Width of each of the three picture cells, computed once in the constructor.
     */
    private float imageWidth;

    private float imageHeight;

    /**
     * One listener instance is shared by all rows; it tells the source apart by view id and tag,
     * not by holding any per-row state.
     */
    private AdapterOnClickListener clickListener;

    public DisplaySpotSmallAdapter(Context context) {
        super();

        this.context = context;

        padding = Utility.dipToPx(context, 10.0F);

        // The cast means this adapter may only be built with an Activity context; any other
        // Context throws ClassCastException here.
        WindowManager wm = ((Activity) context).getWindowManager();

        // The right side is all int math and is truncated before it is stored as a float. For
        // example, a 1000px screen with a 30px padding gives (1000 - 90) / 3 = 303.
        imageWidth = (wm.getDefaultDisplay().getWidth() - maxImageCount * padding) / maxImageCount;

        // The cells are square.
        imageHeight = imageWidth;

        clickListener = new AdapterOnClickListener();
        placeholderSize = DisplayUtils.getScreenWidth(this.context) / 2;
    }

    public void setData(List<IDisplaySpotItem> items)
    {
        this.items = items;
        // Makes the list view call getCount and getView again for the new list.
        notifyDataSetChanged();
    }
    
    public void setAdapterCallback(DisplaySmallAdapterCallback callback)
    {
    	this.callback = callback;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list view can draw before setData is called.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the end, an empty list or a null entry fall back to type 0, so they are
        // drawn with the day header layout.
        return position < 0 ? position : ((items != null && !items.isEmpty() &&
                position >= 0 && position < items.size() && items.get(position) != null) ? items.get(position).getType() : 0);
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Unlike getCount, this assumes setData has been called with a list that covers the
        // position.
        IDisplaySpotItem item = items.get(position);
        int type = getItemViewType(position);
        View view = convertView;
        switch (type) {
            // A reused convertView always has the same layout here, because the list view only
            // passes views whose earlier type matches.
            case 0: // day
                view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.display_item_day, parent, false);
                }
                TextView daytxt = ViewHolder.get(view, R.id.display_text_day);
                if (item instanceof DisplayItemDay) {
                    daytxt.setText(((DisplayItemDay) item).getDayText());
                }
                break;
            case 1: // spot
                view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(context)
                            .inflate(R.layout.display_item_spot, parent, false);
                }
                TextView spottxt = ViewHolder.get(view, R.id.display_spot_text);
                ImageView arrow = ViewHolder.get(view, R.id.display_arrow);
                TextView time = ViewHolder.get(view, R.id.tv_display_spot_time);
                TextView delete = ViewHolder.get(view, R.id.display_spot_delete);
                TextView edit = ViewHolder.get(view, R.id.display_spot_edit);
                // The arrow and the edit buttons take turns, so a recycled row shows the right set
                // whatever mode it was drawn in last.
                arrow.setVisibility(editing ? View.GONE : View.VISIBLE);
                delete.setVisibility(editing ? View.VISIBLE : View.GONE);
                edit.setVisibility(editing ? View.VISIBLE : View.GONE);
                if (item instanceof DisplayItemSpot) {
                    DisplayItemSpot spot = ((DisplayItemSpot) item);
                    spottxt.setText(spot.getName());
                    time.setText(spot.getTime());
                    // A text color of 0 means the item has no color of its own, so the default
                    // color resource is used.
                    spottxt.setTextColor(spot.getTextColor() == 0 ?
                            context.getResources().getColor(R.color.tempt_text_default_color) : spot.getTextColor());
                    // The position tag is read back by AdapterOnClickListener and passed to
                    // onPoiClicked.
                    spottxt.setTag(position);
                    spottxt.setOnClickListener(clickListener);
                }
                // Listeners are attached only in edit mode. When editing is off, these buttons are
                // GONE and cannot be tapped.
                if (editing) {
                	delete.setTag(position);
                	delete.setOnClickListener(clickListener);
                	edit.setTag(position);
                	edit.setOnClickListener(clickListener);
                }
                break;
            case 2: // description
                view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.display_item_desc, parent,
                            false);
                }
                LinkTextView desctxt = ViewHolder.get(view, R.id.display_desc_content);
                // Without a movement method, links in the text would show but not respond to taps.
                desctxt.setMovementMethod(LinkTextView.LocalLinkMovementMethod.getInstance());
                if (item instanceof DisplayItemDesc) {
                    desctxt.setText(Utility.linkifyOblaRelUrls(((DisplayItemDesc) item).getText(),
                            context));
                }
                break;
            case 3: // pictures
                view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.display_item_imgs, parent,
                            false);
                }
                // The three slot lists are rebuilt from this row's view so that index i always
                // refers to this row's i-th slot.
                imageLayouts.clear();
                imageViews.clear();
                markViews.clear();
                imageLayouts.add((RelativeLayout) ViewHolder.get(view, R.id.rl_iamge1));
                imageLayouts.add((RelativeLayout) ViewHolder.get(view, R.id.rl_iamge2));
                imageLayouts.add((RelativeLayout) ViewHolder.get(view, R.id.rl_iamge3));
                imageViews.add((SimpleDraweeView) ViewHolder.get(view, R.id.iv_iamge));
                imageViews.add((SimpleDraweeView) ViewHolder.get(view, R.id.iv_iamge2));
                imageViews.add((SimpleDraweeView) ViewHolder.get(view, R.id.iv_iamge3));
                markViews.add((ImageView) ViewHolder.get(view, R.id.iv_image_tuzhu));
                markViews.add((ImageView) ViewHolder.get(view, R.id.iv_image_tuzhu2));
                markViews.add((ImageView) ViewHolder.get(view, R.id.iv_image_tuzhu3));
                if (item instanceof DisplayItemImgs) {
                    int imageCount = 0;
                    DisplayItemImgs images = (DisplayItemImgs) item;
                    if (images.getImages() != null) {
                        imageCount = images.getImages() == null ? 0 : images.getImages().size();
                        // Fills at most maxImageCount slots and hides the rest. With five images
                        // only the first three are shown; with one image, slots 2 and 3 are set to
                        // GONE.
                        for (int i = 0; i < maxImageCount; i++) {
                            if (i < imageCount) {
                                if (i == 0) {
                                    // Stores the first image's URL on the item; the function bar
                                    // row below reads it with getFirstImg.
                                    images.setFirstImg(images.getImages()
                                            .get(0).getUrl());
                                }
                                bindImage(imageLayouts.get(i), imageViews.get(i), markViews.get(i),
                                        images.getImages().get(i));
                                imageViews.get(i).setTag(position);
                                // The second tag, keyed by the view's own id, holds the slot index
                                // i, since i + imageCount - imageCount equals i. The listener
                                // reads it back with that same id as the key.
                                imageViews.get(i).setTag(imageViews.get(i).getId(), i + imageCount - imageCount);
                                imageViews.get(i).setOnClickListener(clickListener);
                                imageLayouts.get(i).setVisibility(View.VISIBLE);
                            } else {
                                imageLayouts.get(i).setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 4: // function bar
                view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.display_item_function,
                            parent, false);
                }
                View lay_function = ViewHolder.get(view, R.id.lay_function);
                View lay_edit = ViewHolder.get(view, R.id.lay_edit);
                TextView tv_comment_count = ViewHolder.get(view, R.id.tv_comment_count);
                TextView tv_collection_count = ViewHolder.get(view, R.id.tv_collection_count);
                // These use the same ids as the spot row's buttons, so their clicks go to the same
                // onSpotEditClicked and onSpotDeleteClicked callbacks.
                TextView funcDelete = ViewHolder.get(view, R.id.display_spot_delete);
            	TextView  funcEdit = ViewHolder.get(view, R.id.display_spot_edit);

            	LinearLayout dis_share = ViewHolder.get(view, R.id.dis_share_container);
                LinearLayout dis_comment = ViewHolder.get(view, R.id.dis_comment_container);
                LinearLayout dis_favorite = ViewHolder.get(view, R.id.dis_favorite_container);
                ImageView iv_collection = ViewHolder.get(view, R.id.iv_collection);
                dis_share.setTag(position);
                dis_comment.setTag(position);
                dis_favorite.setTag(position);
                dis_share.setOnClickListener(clickListener);
                dis_comment.setOnClickListener(clickListener);
                dis_favorite.setOnClickListener(clickListener);
                
                if (editing) {
                	funcEdit.setTag(position);
                	funcEdit.setOnClickListener(clickListener);
               	 	funcDelete.setTag(position);
               	 	funcDelete.setOnClickListener(clickListener);
                }
                lay_function.setVisibility(editing ? View.GONE : View.VISIBLE);
                lay_edit.setVisibility(editing ? View.VISIBLE : View.GONE);

                // This cast is unchecked, so any item of type 4 must be a DisplayItemFunc or this
                // throws ClassCastException.
                DisplayItemFunc func = (DisplayItemFunc) item;

                // The liked state decides both the heart icon and the count color; both are set in
                // each branch so a recycled row never keeps the old state.
                if (func.getSpot().isLiked()) {
                    iv_collection.setImageResource(R.drawable.im_spot_display_liked_pressed);
                    tv_collection_count.setTextColor(context.getResources().getColor(R.color.color_FC5D7B));
                } else {
                    iv_collection.setImageResource(R.drawable.im_spot_display_liked_normal);
                    tv_collection_count.setTextColor(context.getResources().getColor(R.color.color_b0b0b0));
                }

                tv_comment_count.setText(func.getCommentCount() + "");
                tv_collection_count.setText(func.getCollectionCount() + "");
                // walk back to the start of this spot's block and take its picture row's first image
                for (int i = position - 1; i > 1; i--) {
                    // getItem results are cast to BaseDisplayItem, so every item in the list must
                    // extend it.
                    if (((BaseDisplayItem) getItem(i - 1)).getType() != 3) {
                        if (((BaseDisplayItem) getItem(i)).getType() == 3) {
                            func.setFirstImg(((BaseDisplayItem) getItem(i)).getFirstImg());
                        } else {
                            func.setFirstImg("");
                        }
                        // Returns early once the first image is settled; the break below is
                        // reached only when the walk found no stop.
                        return view;
                    }
                }
                break;
            case 5: // location
                view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(context).inflate(R.layout.display_item_location,
                            parent, false);
                }
                TextView textView = ViewHolder.get(view, R.id.display_location_content);
                if (item instanceof DisplayItemLocation) {
                    final DisplayItemLocation location = (DisplayItemLocation) item;
                    textView.setText(location.getLocationText());
                    textView.setTextColor(location.hasPoi() ? context.getResources().getColor(R.color.bread_color) : context.getResources().getColor(R.color.color_5c5c5c));
                    // Only items with a point of interest are tappable and drawn in the highlight
                    // color.
                    if (location.hasPoi()) {
                        textView.setOnClickListener(new View.OnClickListener() {

                            @Override
                            @Instrumented
                            public void onClick(View view) {
                                VdsAgent.onClick(this, view);
                                SpotList.NetPoi poi = location.getSpot().getPoi();
                                // Opens the detail screen only when the spot's point of interest
                                // exists and has a name. The type extra is always the string "5".
                                if (poi != null && !TextUtils.isEmpty(poi.name)) {
                                    Intent intent = new Intent();
                                    intent.setClass(context, DestinationPoiDetailActivity.class);
                                    intent.putExtra("id", "" + poi.netId);
                                    intent.putExtra("type", String.valueOf(5));
                                    intent.putExtra("name", poi.name);
                                    context.startActivity(intent);
                                }
                            }
                        });
                    } else {
                        // Clears any listener left on a recycled view, so a row without a point of
                        // interest does not open another spot's screen.
                        textView.setOnClickListener(null);
                    }
                }
        }
        return view;
    }

    private void bindImage(RelativeLayout imagelayout, SimpleDraweeView iv, ImageView mark, DisplayItemImgs.DisplayImage image) {
        imagelayout.setVisibility(View.VISIBLE);
        mark.setVisibility(image.hasMark() ? View.VISIBLE : View.GONE);
        // Sets the view size directly on its existing layout params, so every slot has the
        // computed square size whatever the layout declares.
        iv.getLayoutParams().width = (int) imageWidth;
        iv.getLayoutParams().height = (int) imageHeight;
        if (!image.getSpotDetail().isLocal()) {
            if (!TextUtils.isEmpty(image.getUrl())) {
                ImageManager.displayImage(iv, R.drawable.photo_placeholder,
                        ImageManager.getRemoteUri(image.getUrl()), (int) imageWidth, (int) imageHeight);
            } else {
                ImageManager.displayImage(iv, R.drawable.photo_placeholder,
                        Uri.parse("res://" + context.getPackageName() + "/" + R.drawable.photo_placeholder), placeholderSize, placeholderSize);

            }
        } else {
            SpotDetail photo = image.getSpotDetail();
            final File file = new File(photo.getLocalPath());
            if (file.exists())
                ImageManager.displayImage(iv, R.drawable.photo_placeholder,
                        ImageManager.getFileUri(photo.getLocalPath()), (int) imageWidth, (int) imageHeight, true);
        }
    }
    
    public void enableEditMode()
    {
    	editing = true;
    	// Redraws every row, so spot and function rows switch to their edit buttons.
    	notifyDataSetChanged();
    }
    
    public void disableEditMode()
    {
    	editing = false;
    	notifyDataSetChanged();
    }
    
    /**
     * id is an adapter position, usually the one passed to onSpotDeleteClicked.
     */
    public void deleteSpot(int id)
    {
    	List<IDisplaySpotItem> deletes = new ArrayList<IDisplaySpotItem>();
    	boolean needDelete = true;
    	// The day header is kept when the next row's spot has the same tour date, because that day
    	// still has rows after this one. When id is the last row, there is no next row and the
    	// header may be removed.
    	if (id < items.size() - 1) {
			if (Utility.isSameDayOfDate(ISODateUtils.parse(items.get(id).getSpot().getDateTour()),
					ISODateUtils.parse(items.get(id + 1).getSpot().getDateTour())))
				needDelete = false;
		}
		// Removes the row at id, then walks back collecting this spot's picture, location and
		// description rows. Spot rows (type 1) are passed over without being removed. The walk
		// stops at the previous spot's function bar, or at the day header, which is removed only
		// if needDelete is set.
		deletes.add(items.get(id));
		for (int i = id - 1; i >= 0; i--) {
			IDisplaySpotItem item = items.get(i);
			if (item.getType() == 3) {
				deletes.add(item);
			} else if (item.getType() == 5) {
				deletes.add(item);
			} else if (item.getType() == 2) {
				deletes.add(item);
			} else if (item.getType() == 0) {
				if (needDelete) {
					deletes.add(item);
				}
				break;
			} else if (item.getType() == 4) {
				break;
			}
		}
		// Example: day, description, pictures and function bar at positions 0 to 3, with no next
		// row. Deleting 3 collects 2, 1 and then 0, so all four rows are removed.
		this.items.removeAll(deletes);
		notifyDataSetChanged();
    }
    
	/**
	 * Inner class, so it reads the adapter's current callback each time a click arrives.
	 */
	class AdapterOnClickListener implements  View.OnClickListener {

		@Override
		@Instrumented
		public void onClick(View v) {
			VdsAgent.onClick(this,v);
			if (callback != null)
			{
				// Dispatches on the clicked view's id; the tag set in getView carries the adapter
				// position.
				switch(v.getId())
				{
				case R.id.display_spot_text:
					Logger.debug("dis","poi is clicked");
					callback.onPoiClicked((Integer)v.getTag());
					break;
				case R.id.iv_iamge:
					// The slot index is read from the tag keyed by this view's own id, which
					// getView set to the slot number.
					callback.onImageClicked((Integer)v.getTag(),(Integer)v.getTag(R.id.iv_iamge));
					break;
				case R.id.iv_iamge2:
					callback.onImageClicked((Integer)v.getTag(),(Integer)v.getTag(R.id.iv_iamge2));
					break;
				case R.id.iv_iamge3:
					callback.onImageClicked((Integer)v.getTag(),(Integer)v.getTag(R.id.iv_iamge3));
					break;
				case R.id.dis_share_container:
					Logger.debug("dis","share is clicked");
					callback.onShareClicked((Integer)v.getTag());
					break;
				case R.id.dis_comment_container:
					Logger.debug("dis","comment is clicked");
					callback.onCommentClicked((Integer)v.getTag());
					break;
				case R.id.dis_favorite_container:
					Logger.debug("dis","favorite is clicked");
					callback.onFavoriteClicked((Integer)v.getTag());
					break;
				case R.id.display_spot_edit:
					callback.onSpotEditClicked((Integer)v.getTag());
					break;
				case R.id.display_spot_delete:
					callback.onSpotDeleteClicked((Integer)v.getTag());
					break;
				}
			}
		}
	}
	
	/**
	 * Every id passed is an adapter position, and imagePosition is the image slot from 0 to 2.
	 */
	public interface DisplaySmallAdapterCallback
	{
		/**
		 * Called when a spot row's name is tapped.
		 */
		void onPoiClicked(int id);
		/**
		 * Called when a picture slot is tapped.
		 */
		void onImageClicked(int id, int imagePosition);

		/**
		 * Called from the share container of a function bar row.
		 */
		void onShareClicked(int id);
		void onCommentClicked(int id);
		void onFavoriteClicked(int id);

		/**
		 * Called by the edit buttons, which are only wired up in edit mode.
		 */
		void onSpotEditClicked(int id);
		/**
		 * Called by the delete buttons of both spot and function rows; deleteSpot can then be
		 * given the same position.
		 */
		void onSpotDeleteClicked(int id);
	}
}
