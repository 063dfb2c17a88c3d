/*
 * Drives a RecyclerView for editing a list of story items. Each item's getType value picks a
 * holder: 0 LifeEditorPoiHolder, 1 LifeEditorDescriptionHolder, 2 LifeEditorImageHolder. One extra
 * row after the last item uses type 5 and shows the trip set by setNetTrip, or a no-trip layout.
 * Description and caption EditTexts keep a TextWordChangeListener in their tag. On each bind that
 * listener is detached, the text is reset, its position is updated, and it is reattached, so
 * typing reaches the fragment through setItemDescription for the row being shown. Focus changes
 * call fragment.updateTitle and toggle the wavy underline.
 */
package com.oblarel.view.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.ISpotPreviewItem;
import com.oblarel.bean.SpotPreviewDescription;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.bean.SpotPreviewPoi;
import com.oblarel.http.ImageManager;
import com.oblarel.life.LifeEditFragment;
import com.oblarel.net.bean.NetTrip;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.ImageUtility;
import com.oblarel.utility.Utility;
import com.tendcloud.tenddata.TCAgent;

import java.util.List;

public class LifeEditorAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<ISpotPreviewItem> items;
    private LifeEditFragment fragment;

    /**
     * Same object as fragment, seen through the click interface and handed to every holder
     * constructor.
     */
    private IStoryClickListener clickListener;
    /**
     * Screen width in pixels, read once in the constructor; image rows and the footer cover are
     * sized from it.
     */
    private int screenWidth;
    /**
     * Type of the extra trailing row; it matches case 5 in both createStoryHolder and
     * bindStoryHolder.
     */
    private final int footerType = 5;
    /**
     * Trip shown in the footer; null selects the no-trip layout. setNetTrip triggers no notify
     * call, so the footer only changes on its next bind.
     */
    private NetTrip trip;

    public LifeEditorAdapter(Context context, List<ISpotPreviewItem> items, LifeEditFragment listener) {
        this.context = context;
        this.items = items;
        this.screenWidth = DisplayUtils.getScreenWidth(this.context);
        clickListener = listener;
        this.fragment = listener;
    }

    @Override
    public int getItemCount() {
        // A null or empty list shows no rows at all, not even the footer. Otherwise one row is
        // added for the footer: 4 items give 5 rows, with the footer at position 4.
        if (items != null && !items.isEmpty()) {
            return items.size() + 1;
        }
        return 0;
    }

    public void setNetTrip(NetTrip trip) {
        this.trip = trip;
    }

    /**
     * Position indexes items directly, which holds for every row except the footer (position ==
     * items.size()), and the footer case never reads items.
     */
    public void bindStoryHolder(final LifeStoryBaseHolder holder, int position) {
        switch (holder.getItemViewType()) {
            case 0:
                LifeEditorPoiHolder lifeEditorPoiHolder = (LifeEditorPoiHolder) holder;
                SpotPreviewPoi poi = (SpotPreviewPoi) items.get(position);
                lifeEditorPoiHolder.timeText.setText(Utility.formatDate(poi.getSpotTime(), "yyyy.MM.dd HH:mm"));
                // Location text falls back from getPoiLocaiton to getLocationAlias to the generic
                // story_happen prompt. The unbound icon and plain colour are used only in that
                // last case.
                if (!TextUtils.isEmpty(poi.getPoiLocaiton())) {
                    lifeEditorPoiHolder.locationText.setText(poi.getPoiLocaiton());
                    lifeEditorPoiHolder.locationIcon.setImageResource(R.drawable.img_poi_binded);
                    lifeEditorPoiHolder.locationText.setTextColor(context.getResources().getColorStateList(R.color.poi_textcolor_selector));
                } else if(!TextUtils.isEmpty(poi.getLocationAlias())){
                    lifeEditorPoiHolder.locationText.setText(poi.getLocationAlias());
                    lifeEditorPoiHolder.locationIcon.setImageResource(R.drawable.img_poi_binded);
                    lifeEditorPoiHolder.locationText.setTextColor(context.getResources().getColorStateList(R.color.poi_textcolor_selector));
                }else {
                    lifeEditorPoiHolder.locationText.setText(R.string.story_happen);
                    lifeEditorPoiHolder.locationText.setTextColor(context.getResources().getColorStateList(R.color.poi_textcolor));
                    lifeEditorPoiHolder.locationIcon.setImageResource(R.drawable.img_poi_unbind);
                }
                break;

            case 1:
                final LifeEditorDescriptionHolder lifeEditorDescriptionHolder = (LifeEditorDescriptionHolder) holder;
                final SpotPreviewDescription spotPreviewDescription = (SpotPreviewDescription) items.get(position);
                // setText must run with the watcher detached. Otherwise afterTextChanged would
                // write this item's text to the position left over from the previously bound item.
                lifeEditorDescriptionHolder.descriptionEdit.removeTextChangedListener((TextWordChangeListener) lifeEditorDescriptionHolder.descriptionEdit.getTag());
                lifeEditorDescriptionHolder.descriptionEdit.setText(spotPreviewDescription.getDescription());
                if (TextUtils.isEmpty(spotPreviewDescription.getDescription())) {
                    lifeEditorDescriptionHolder.hideWaveLine(context);
                } else {
                    lifeEditorDescriptionHolder.shoWaveLine(context);
                }
                // A new focus listener replaces the old one on each bind, so it captures the item
                // shown now. On blur the hint and underline follow that item's description as read
                // at that moment.
                lifeEditorDescriptionHolder.descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        fragment.updateTitle(hasFocus);
                        if (hasFocus) {
                            lifeEditorDescriptionHolder.shoWaveLine(context);
                            lifeEditorDescriptionHolder.emptyHint.setVisibility(View.INVISIBLE);
                            TCAgent.onEvent(context, context.getString(R.string.tc_event_click_reeditspotwords), context.getString(R.string.tc_label_inonespotreedit));

                        } else {
                            if (TextUtils.isEmpty(spotPreviewDescription.getDescription())) {
                                lifeEditorDescriptionHolder.emptyHint.setVisibility(View.VISIBLE);
                                lifeEditorDescriptionHolder.hideWaveLine(context);
                            } else {
                                lifeEditorDescriptionHolder.emptyHint.setVisibility(View.INVISIBLE);
                                lifeEditorDescriptionHolder.shoWaveLine(context);
                            }
                        }
                    }
                });
                // Same detach, setText and reattach sequence, this time also syncing the empty
                // hint. setPosition runs before the watcher is re-added so that later edits go to
                // this row's index.
                TextWordChangeListener textChangedListener = (TextWordChangeListener) lifeEditorDescriptionHolder.descriptionEdit.getTag();
                lifeEditorDescriptionHolder.descriptionEdit.removeTextChangedListener(textChangedListener);

                lifeEditorDescriptionHolder.descriptionEdit.setText(spotPreviewDescription.getDescription());
                if(TextUtils.isEmpty(spotPreviewDescription.getDescription())){
                    lifeEditorDescriptionHolder.emptyHint.setVisibility(View.VISIBLE);
                }else{
                    lifeEditorDescriptionHolder.emptyHint.setVisibility(View.INVISIBLE);
                }
                textChangedListener.setPosition(position);
                lifeEditorDescriptionHolder.descriptionEdit.addTextChangedListener(textChangedListener);
                break;

            case 2:
                final LifeEditorImageHolder lifeEditorImageHolder = (LifeEditorImageHolder) holder;
                final SpotPreviewImage spotPreviewImage = (SpotPreviewImage) items.get(position);
                lifeEditorImageHolder.imageMask.setClickable(true);

                // Move buttons depend on position. With three or fewer items both are hidden.
                // Otherwise position 1 shows only down, items.size() - 2 shows only up, and any
                // other position shows both. With 6 items, the image at 1 can only move down and
                // the one at 4 only up.
                if (items.size() <= 3) {
                    lifeEditorImageHolder.moveUpButton.setVisibility(View.GONE);
                    lifeEditorImageHolder.moveDownButton.setVisibility(View.GONE);
                } else if (position == 1) {
                    lifeEditorImageHolder.moveUpButton.setVisibility(View.GONE);
                    lifeEditorImageHolder.moveDownButton.setVisibility(View.VISIBLE);
                    lifeEditorImageHolder.moveUpButton.setClickable(false);
                    lifeEditorImageHolder.moveDownButton.setClickable(true);
                } else if (position == items.size() - 2) {
                    lifeEditorImageHolder.moveUpButton.setVisibility(View.VISIBLE);
                    lifeEditorImageHolder.moveDownButton.setVisibility(View.GONE);
                    lifeEditorImageHolder.moveUpButton.setClickable(true);
                    lifeEditorImageHolder.moveDownButton.setClickable(false);
                } else {
                    lifeEditorImageHolder.moveUpButton.setVisibility(View.VISIBLE);
                    lifeEditorImageHolder.moveDownButton.setVisibility(View.VISIBLE);
                    lifeEditorImageHolder.moveDownButton.setClickable(true);
                    lifeEditorImageHolder.moveUpButton.setClickable(true);
                }
                // The underline reflects the stored caption at bind time; focus then forces it on
                // until blur rechecks the caption.
                if (TextUtils.isEmpty(spotPreviewImage.getImgDescription())) {
                    lifeEditorImageHolder.hideWaveLine(context);
                } else {
                    lifeEditorImageHolder.shoWaveLine(context);
                }
                lifeEditorImageHolder.descriptionEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        fragment.updateTitle(hasFocus);
                        if(hasFocus){
                            lifeEditorImageHolder.shoWaveLine(context);
                        }else{
                            if (TextUtils.isEmpty(spotPreviewImage.getImgDescription())) {
                                lifeEditorImageHolder.hideWaveLine(context);
                            } else {
                                lifeEditorImageHolder.shoWaveLine(context);
                            }
                        }
                    }
                });
                // The caption watcher follows the same detach, setText, setPosition and reattach
                // order as the description row.
                TextWordChangeListener imageTextWatcher = (TextWordChangeListener) lifeEditorImageHolder.descriptionEdit.getTag();
                lifeEditorImageHolder.descriptionEdit.removeTextChangedListener(imageTextWatcher);

                lifeEditorImageHolder.descriptionEdit.setText(spotPreviewImage.getImgDescription());
                imageTextWatcher.setPosition(position);
                lifeEditorImageHolder.descriptionEdit.addTextChangedListener(imageTextWatcher);

                // The image spans the screen width minus 20dp, and its height keeps the source
                // aspect ratio. The multiplication is done in long before dividing.
                long imageWidth = screenWidth - Utility.dipToPx(context, 20);
                long imageHeight;
                Uri uri;
                // For a local file only the bounds are decoded, not the pixels. A 90 or 270 EXIF
                // rotation swaps width and height. Example with a 4000x3000 file and imageWidth
                // 1020: unrotated gives 3000*1020/4000 = 765; rotated 90 gives 4000*1020/3000 =
                // 1360. A zero dimension gives height 0.
                if (spotPreviewImage.isLocalImage()) {
                    uri = ImageManager.getFileUri(spotPreviewImage.getSurcePath());
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(spotPreviewImage.getSurcePath(), options);
                    int rotation = ImageUtility.getExifRotation(spotPreviewImage.getSurcePath());
                    if (rotation == 90 || rotation == 270) {
                        if (options.outHeight == 0) {
                            imageHeight = 0;
                        } else {
                            imageHeight = options.outWidth * imageWidth / options.outHeight;
                        }
                    } else {
                        if (options.outWidth == 0) {
                            imageHeight = 0;
                        } else {
                            imageHeight = options.outHeight * imageWidth / options.outWidth;
                        }
                    }

                } else {
                    // With no remote URL the default cover drawable is shown. If either stored
                    // dimension is 0, the frame is made square.
                    if (TextUtils.isEmpty(spotPreviewImage.getRemoteUrl())) {
                        uri = ImageManager.getResourceUri(context.getPackageName(), R.drawable.img_create_trip_default_cover);
                    } else {
                        uri = ImageManager.getRemoteUri(spotPreviewImage.getRemoteUrl());
                    }
                    if (spotPreviewImage.getIamgeHeigh() != 0 && spotPreviewImage.getImageWidth() != 0) {
                        imageHeight = spotPreviewImage.getIamgeHeigh() * imageWidth / spotPreviewImage.getImageWidth();
                    } else {
                        imageHeight = imageWidth;
                    }
                }
                // Every image row is at least 200dp tall, including when no size could be read.
                if (imageHeight < Utility.dipToPx(context, 200)) {
                    imageHeight = Utility.dipToPx(context, 200);
                }
                // The image view gets the computed size with 10dp side margins, and its container
                // gets the same height. displayImage receives the same width and height.
                RelativeLayout.LayoutParams imageParam = new RelativeLayout.LayoutParams((int) imageWidth, (int) imageHeight);
                imageParam.leftMargin = Utility.dipToPx(context, 10);
                imageParam.rightMargin = Utility.dipToPx(context, 10);
                lifeEditorImageHolder.imageView.setLayoutParams(imageParam);
                LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) imageHeight);
                lifeEditorImageHolder.imageLayout.setLayoutParams(layoutParam);
                ImageManager.displayImage(lifeEditorImageHolder.imageView, R.drawable.place_holder_big, uri, (int) imageWidth, (int) imageHeight, true);
                break;

            case 5:
                Uri footerUri;
                LifeEditorFooterHolder lifeEditorFooterHolder = (LifeEditorFooterHolder) holder;
                // An empty coverImage falls back to the default cover drawable. The cover is
                // requested at full screen width and 150dp tall.
                if (trip != null) {

                    if (TextUtils.isEmpty(trip.coverImage)) {
                        footerUri = ImageManager.getResourceUri(context.getPackageName(), R.drawable.img_create_trip_default_cover);
                    } else {
                        footerUri = ImageManager.getRemoteUri(trip.coverImage);
                    }
                    lifeEditorFooterHolder.tripLayout.setVisibility(View.VISIBLE);
                    lifeEditorFooterHolder.noTripLayout.setVisibility(View.GONE);
                    lifeEditorFooterHolder.tripNameText.setText(trip.name);
                    ImageManager.displayImage(lifeEditorFooterHolder.coverImage, R.drawable.img_create_trip_default_cover, footerUri, screenWidth, Utility.dipToPx(context, 150));
                } else {
                    lifeEditorFooterHolder.tripLayout.setVisibility(View.GONE);
                    lifeEditorFooterHolder.noTripLayout.setVisibility(View.VISIBLE);
                }

                break;
        }
    }

    /**
     * Only description and image holders get a TextWordChangeListener tag. It is created once per
     * holder and reused by every later bind of that holder. Type values other than 0, 1, 2 and 5
     * return null.
     */
    public LifeStoryBaseHolder createStoryHolder(ViewGroup parent, int type) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LifeStoryBaseHolder holder = null;
        View view;
        switch (type) {
            case 0:
                view = inflater.inflate(R.layout.life_story_poi_item, parent, false);
                holder = new LifeEditorPoiHolder(view, clickListener);
                break;
            case 2:
                view = inflater.inflate(R.layout.life_story_image_item, parent, false);
                holder = new LifeEditorImageHolder(view, clickListener);
                ((LifeEditorImageHolder) holder).descriptionEdit.setTag(new TextWordChangeListener());
                break;
            case 1:
                view = inflater.inflate(R.layout.life_story_description_item, parent, false);
                holder = new LifeEditorDescriptionHolder(view, clickListener);
                ((LifeEditorDescriptionHolder) holder).descriptionEdit.setTag(new TextWordChangeListener());
                break;
            case 5:
                view = inflater.inflate(R.layout.life_story_footer_item, parent, false);
                holder = new LifeEditorFooterHolder(view, clickListener);
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        // Position items.size() is the footer; every other position reports the item's own type.
        int type;
        if (position == items.size()) {
            type = footerType;
        } else {
            type = items.get(position).getType();
        }
        return type;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindStoryHolder((LifeStoryBaseHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createStoryHolder(parent, viewType);
    }

    public interface IStoryClickListener {
        void onStoryClick(View view, int position);
    }

    /**
     * Sends the trimmed text of its EditText back to the fragment at the position set by the last
     * bind. One instance lives in each editable holder's tag.
     */
    private class TextWordChangeListener implements TextWatcher {
        private int position;

        public void setPosition(int position) {
            this.position = position;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs for every change while attached, so each keystroke updates the fragment.
            // Leading and trailing spaces are trimmed before the text is passed on.
            fragment.setItemDescription(s.toString().trim(), position);
        }
    }
}
