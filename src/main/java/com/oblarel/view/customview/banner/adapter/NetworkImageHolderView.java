/*
 * Fills a banner page with an ad image. createView makes a centre-cropped SimpleDraweeView and
 * keeps it in a field, and updateUI loads the ad's imageUrl into that view, so createView must run
 * first on the same holder.
 */
package com.oblarel.view.customview.banner.adapter;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.oblarel.net.bean.NetAd;
import com.oblarel.view.customview.banner.holder.Holder;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Banner page showing an ad's image from the network.
 */
public class NetworkImageHolderView implements Holder<NetAd> {

    private SimpleDraweeView imageView;

    @Override
    public View createView(Context context) {
        imageView = new SimpleDraweeView(context);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void updateUI(Context context, int position, NetAd data) {
        // A null ad or an empty URL leaves the view showing whatever it had.
        if (data != null && !TextUtils.isEmpty(data.imageUrl)) {
            imageView.setImageURI(Uri.parse(data.imageUrl));
        }
    }
}
