/*
 * Builds the rows of a picker list, each with a cover photo, a name, a count and a check icon. The
 * row whose key matches the controller's selected key is shown checked with a highlight title
 * color; an empty selected key matches a row whose own key is empty. A tap on a row reports its
 * position to the controller.
 */
package com.oblarel.life;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.gallery.ImageFetcher;
import com.oblarel.utility.Utility;
import com.oblarel.view.display.ViewHolder;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.ArrayList;
import java.util.List;

public class LifePopAdapter extends BaseAdapter {


    private ILifeSelectUiController uiController;
    private Context context;
    private ImageFetcher imageFetcher;
    /**
     * May be null until setData or addData is called; getCount then reports 0.
     */
    private List<LifeSelectModel.Item> items;
    /**
     * Picks the hunter drawable and title color for the checked row instead of the default ones.
     */
    private boolean isHunter;


    public LifePopAdapter(Context context, ImageFetcher imageFetcher, ILifeSelectUiController uiController) {
        this.context = context;
        this.imageFetcher = imageFetcher;
        this.uiController = uiController;
    }

    public void setData(List<LifeSelectModel.Item> items) {
        this.items = items;
    }

    public List<LifeSelectModel.Item> getData() {
        return items;
    }

    /**
     * Creates the list on first use, so items can be added one by one without a prior setData.
     */
    public void addData(LifeSelectModel.Item item) {
        if (items == null) {
            items = new ArrayList<LifeSelectModel.Item>();
        }
        items.add(item);
    }

    @Override
    public int getCount() {
        int result = 0;
        if (items != null && !items.isEmpty()) {
            result = items.size();
        }
        return result;
    }

    @Override
    public Object getItem(int position) {
        // Assumes position is below getCount, since the list is read directly.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.life_picker_item, parent, false);
        }
        // The first row gets 17dp of top padding and the others 14dp, with 14dp at the bottom of
        // every row.
        convertView.setPadding(0, position == 0 ? Utility.dipToPx(context, 17.0F) : Utility.dipToPx(context, 14.0F), 0, Utility.dipToPx(context, 14.0F));
        ImageView photo = (ImageView) ViewHolder.get(convertView, R.id.life_picker_photo);
        TextView title = (TextView) ViewHolder.get(convertView, R.id.life_picker_item_title);
        TextView subtitle = (TextView) ViewHolder.get(convertView, R.id.life_picker_item_subtitle);
        ImageView checkIcon = (ImageView) ViewHolder.get(convertView, R.id.life_pop_check);
        LifeSelectModel.Item item = items.get(position);
        if (item == null) {
            System.out.println("error");
            return convertView;
        }
        if (!isHunter) {
            // Two keys match when both are empty, or when both are non-empty and equal; one empty
            // and one set never matches.
            if (TextUtils.isEmpty(uiController.getSelectedKey()) && TextUtils.isEmpty(item.key)) {
                checkIcon.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.album_checkbox_checked);
                title.setTextColor(context.getResources().getColor(R.color.color_4abdcc));
            } else if (!TextUtils.isEmpty(uiController.getSelectedKey()) && !TextUtils.isEmpty(item.key) && uiController.getSelectedKey().equals(item.key)) {
                checkIcon.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.album_checkbox_checked);
                title.setTextColor(context.getResources().getColor(R.color.color_4abdcc));
            } else {
                title.setTextColor(context.getResources().getColor(R.color.color_5c5c5c));
                checkIcon.setVisibility(View.GONE);
            }
        } else {
            if (TextUtils.isEmpty(uiController.getSelectedKey()) && TextUtils.isEmpty(item.key)) {
                checkIcon.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.hunter_album_checkbox_checked);
                title.setTextColor(context.getResources().getColor(R.color.color_ec6c46));
            } else if (!TextUtils.isEmpty(uiController.getSelectedKey()) && !TextUtils.isEmpty(item.key) && uiController.getSelectedKey().equals(item.key)) {
                checkIcon.setVisibility(View.VISIBLE);
                checkIcon.setImageResource(R.drawable.hunter_album_checkbox_checked);
                title.setTextColor(context.getResources().getColor(R.color.color_ec6c46));
            } else {
                title.setTextColor(context.getResources().getColor(R.color.color_5c5c5c));
                checkIcon.setVisibility(View.GONE);
            }
        }

        // A null cover leaves the photo empty.
        if (item.cover != null) {
            imageFetcher.loadImage(item.cover.getId(), photo, item.cover.getPath());
        } else {
            photo.setImageDrawable(null);
        }

        title.setText(item.name);
        // The count is shown as a plain number, for example "12".
        subtitle.setText("" + item.count);
        // A new listener is set on every bind so the captured position belongs to the row being
        // shown, not to the row the view held before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                uiController.onPickerListItemClicked(position);
            }
        });
        return convertView;
    }
}
