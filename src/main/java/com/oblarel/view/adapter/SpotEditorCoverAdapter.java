/*
 * Fills a grid of candidate cover images, one cell per SpotPreviewImage, and shows a check mark on
 * each image found in a separate list of checked images. getView reuses cells through a ViewHolder
 * kept in the view tag, then loads the picture from one of three sources. It uses the remote URL
 * when one is set, else the local source path, else a fixed file URI. The checked list starts
 * empty and is only read here; callers change it through getCheckedImages or replace it with
 * setmCheck, then refresh the grid.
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

import com.oblarel.R;
import com.oblarel.bean.SpotPreviewImage;
import com.oblarel.gallery.ImageFetcher;
import com.oblarel.http.ImageManager;
import com.oblarel.utility.Utility;
import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class SpotEditorCoverAdapter extends BaseAdapter {
    private List<SpotPreviewImage> images = null;
    /**
     * Membership is tested with List.contains, so equals on SpotPreviewImage decides which cells
     * show the check mark; getCheckedImages hands out this same list instance.
     */
    private List<SpotPreviewImage> checkedImages = null;
    private ImageFetcher imageFetcher;
    private Context context;

    public SpotEditorCoverAdapter(Context context, List<SpotPreviewImage> list, ImageFetcher imageFetcher) {
        this.context = context;
        this.images = list;
        this.imageFetcher = imageFetcher;
        checkedImages = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public Object getItem(int position) {
        return images.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id does not follow its image when the list is
        // reordered.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        final SpotPreviewImage image = images.get(position);
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_cover_gridview, viewGroup, false);
            holder = new ViewHolder();
            holder.photo = (SimpleDraweeView) view.findViewById(R.id.ivPhoto);
            holder.check = (ImageView) view.findViewById(R.id.ivCheck);
            view.setTag(holder);
        } else {
            // A reused cell still shows its previous picture and check state, so both are set
            // again on every call below.
            holder = (ViewHolder) view.getTag();
        }
        //需要动态设定check是否为选中
        if (checkedImages.contains(image)) {
            holder.check.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the check mark's space, so checked and unchecked
            // cells lay out the same.
            holder.check.setVisibility(View.INVISIBLE);
        }
        // The remote URL wins even when a local path is also set; an image with both is loaded
        // through getRemoteUri.
        if (TextUtils.isEmpty(image.getRemoteUrl())) {
            if (TextUtils.isEmpty(image.getSurcePath())) {
                final Uri uri = ImageManager.getFileUri("sampleapp");
                // Every branch asks for a 200 by 100 dp target, converted to pixels for this
                // context's density.
                ImageManager.displayImage(holder.photo, R.drawable.photo_placeholder, uri,
                        Utility.dipToPx(context, 200f), Utility.dipToPx(context, 100f));
            } else {
                ImageManager.displayImage(holder.photo, R.drawable.photo_placeholder,
                        ImageManager.getFileUri(image.getSurcePath()), Utility.dipToPx(context, 200f), Utility.dipToPx(context, 100f), true);
            }
        } else {
            ImageManager.displayImage(holder.photo, R.drawable.photo_placeholder,
                    ImageManager.getRemoteUri(image.getRemoteUrl()), Utility.dipToPx(context, 200f), Utility.dipToPx(context, 100f), true);
        }
        return view;
    }

    private class ViewHolder {
        SimpleDraweeView photo;
        ImageView check;
    }

    public List<SpotPreviewImage> getCheckedImages() {
        return checkedImages;
    }

    public void setmCheck(List<SpotPreviewImage> checkedImages) {
        this.checkedImages = checkedImages;
    }

}
