/*
 * Backs a three-column grid of images broken up by date header rows and padding rows, using item
 * type 0 for images, 1 for dates and 2 for padding. Each item's type chooses both the layout built
 * in onCreateViewHolder and how onBindViewHolder fills it. Image cells are square at one third of
 * the screen width and show a check icon and an overlay when ticked. Taps on the check icon send
 * the adapter position to the controller, while taps on the image send the item's order.
 */
package com.oblarel.life;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.R;
import com.oblarel.gallery.ImageFetcher;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.utility.Utility;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class LifeSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    private ILifeSelectUiController uiController;
    private LayoutInflater inflater;
    private List<ILifeSelectItem> items;
    private Context context;
    /**
     * Side length in pixels for each image cell, set once from the screen width: a 1080 px wide
     * screen gives 360 px cells.
     */
    private int imageSize;
    private boolean isHunter;
    private ImageFetcher imageFetcher;

    public LifeSelectAdapter(Context context, ImageFetcher imageFetcher, ILifeSelectUiController uiController) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.imageFetcher = imageFetcher;
        this.uiController = uiController;
        imageSize = DisplayUtils.getScreenWidth(context) * 1 / 3;
    }

    /**
     * Empties the list held before, in place, then keeps the new list.
     */
    public void setData(List<ILifeSelectItem> items) {
        clearData();
        this.items = items;
    }

    public void clearData() {
        if (items != null) {
            items.clear();
        }
    }

    public List<ILifeSelectItem> getData() {
        return items;
    }

    /**
     * New items go in front of the existing ones: holding [A, B] and adding [C] gives [C, A, B].
     */
    public void addData(List<ILifeSelectItem> items) {
        if (this.items == null) {
            this.items = new ArrayList<ILifeSelectItem>();
        }
        if (items != null && !items.isEmpty()) {
            this.items.addAll(0, items);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Falls back to the base type when there are no items.
        if (items != null && !items.isEmpty()) {
            return items.get(position).getItemType();
        }
        return super.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        int result = 0;
        if (items != null && !items.isEmpty()) {
            result = items.size();
        }
        return result;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts below rely on onCreateViewHolder having built the matching holder for this
        // item's type.
        ILifeSelectItem item = items.get(position);
        switch (item.getItemType()) {
            case 0: { // image
                LSImageViewHolder imgHolder = (LSImageViewHolder) holder;
                LifeSelectItemImg selectItem = (LifeSelectItemImg) item;
                // Width and height are both set to imageSize so each cell stays square whatever
                // the layout file says.
                imgHolder.image.getLayoutParams().height = imageSize;
                imgHolder.image.getLayoutParams().width = imageSize;
                imageFetcher.loadImage(selectItem.getImage().getId(), imgHolder.image, selectItem.getImage().getThumbnailPath());
                imgHolder.checkIcon.setSelected(selectItem.isChecked());
                if (isHunter) {
                    imgHolder.checkIcon.setImageResource(R.drawable.hunter_img_check_selector);
                    imgHolder.selectedOverlay.setBackgroundColor(context.getResources().getColor(R.color.color_80_ec6c46));
                }
                // The overlay is shown only for checked images, matching the selected state of the
                // check icon.
                imgHolder.selectedOverlay.setVisibility(selectItem.isChecked() ? View.VISIBLE : View.GONE);
                // The check icon is tagged with the adapter position and the image with the item's
                // order; onClick reads back whichever tag belongs to the view tapped, and the two
                // numbers can differ because date and padding rows also take positions.
                imgHolder.checkIcon.setTag(position);
                imgHolder.image.setTag(selectItem.getOrder());
                imgHolder.checkIcon.setOnClickListener(this);
                imgHolder.image.setOnClickListener(this);
            }
            break;
            case 1: { // date
                LSDateViewHolder dateHolder = (LSDateViewHolder) holder;
                final LifeSelectItemDate dateItem = (LifeSelectItemDate) item;
                dateHolder.dateText.setText(dateItem.getText());
            }
            break;
            case 2: { // padding
                LSPaddingViewHolder paddingHolder = (LSPaddingViewHolder) holder;
                // Padding rows are spacers 15dp tall across the full width.
                paddingHolder.itemView.getLayoutParams().height = Utility.dipToPx(context, 15.0F);
                paddingHolder.itemView.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }
            break;
            default:
                break;
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Stays null for any view type other than 0, 1 or 2.
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case 0: { // image
                View itemImg = inflater.inflate(R.layout.ls_item_type_img, parent, false);
                holder = new LSImageViewHolder(itemImg);
            }
            break;
            case 1: { // date
                View itemDate = inflater.inflate(R.layout.ls_item_type_date, parent, false);
                holder = new LSDateViewHolder(itemDate);
            }
            break;
            case 2: { // padding
                View itemPadding = inflater.inflate(R.layout.ls_item_type_padding, parent, false);
                holder = new LSPaddingViewHolder(itemPadding);
            }
            break;
            default:
                break;
        }
        return holder;
    }

    @Override
    @Instrumented
    public void onClick(View v) {
        VdsAgent.onClick(this, v);
        // Tells the tap on the check icon from the tap on the image by view id, because the
        // adapter listens to both.
        switch (v.getId()) {
            case R.id.ls_grid_check: {
                int position = (int) v.getTag();
                uiController.onImageChecked(position);
            }
            break;
            case R.id.ls_grid_img: {
                int order = (int) v.getTag();
                uiController.onImageClicked(order);
            }
            break;
            default: {
            }
            break;
        }
    }
}
