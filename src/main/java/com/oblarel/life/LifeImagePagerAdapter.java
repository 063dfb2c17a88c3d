/*
 * Builds pager pages that show images in zoomable PhotoDraweeViews. The screen size is read once
 * in the constructor. Each page's display size comes from the image's own dimensions, and a
 * resized, auto-rotated request is then built through LocalImageRequestBuilder. When the final
 * image is set, the view is updated with the decoded size. Items without positive dimensions get
 * no controller.
 */
package com.oblarel.life;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.view.View;
import android.view.ViewGroup;

import com.oblarel.gallery.Image;
import com.oblarel.http.ImageManager;
import com.oblarel.http.LocalImageRequestBuilder;
import com.oblarel.utility.DisplayUtils;
import com.oblarel.view.adapter.BasePagerAdapter;
import com.oblarel.view.customview.photodraweeview.PhotoDraweeView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;

public class LifeImagePagerAdapter extends BasePagerAdapter {

    float screenWidth;
    float screenHeight;
    float screenRatio;

    @Override
    public Object getItem(int position) {
        return getImage(position);
    }

    public LifeImagePagerAdapter(Context context) {
        super(context);
        screenWidth = DisplayUtils.getScreenWidth(context);
        screenHeight = DisplayUtils.getScreenHeight(context);
        screenRatio = screenWidth * 1.0f / screenHeight;
    }

    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE makes the pager rebuild every page after notifyDataSetChanged
        // instead of keeping pages that may show the wrong image.
        return POSITION_NONE;
    }

    public Image getImage(int index) {
        return (Image) super.getItem(index);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {

        final PhotoDraweeView photoView = (convertView == null ? new PhotoDraweeView(context) : (PhotoDraweeView) convertView);
        Image item = getImage(position);
        if (item.getWidth() > 0 && item.getHeight() > 0) {
            // Fit the image to at most 70% of the screen along its limiting side
            float imageRatio = item.getWidth() * 1.0f / item.getHeight();
            int imageViewWidth;
            int imageViewHeight;
            // An image wider than the screen's shape is width-limited, otherwise it is
            // height-limited; taking the minimum with the image's size prevents upscaling.
            // Example: on a 1080x1920 screen (ratio 0.5625), a 4000x3000 image (ratio 1.33) gets
            // width min(756, 4000) = 756 and height 756 / 1.33 = 567.
            if (imageRatio > screenRatio) {
                imageViewWidth = (int) Math.min(screenWidth * 0.7f, item.getWidth());
                imageViewHeight = (int) (imageViewWidth / imageRatio);
            } else {
                imageViewHeight = (int) Math.min(screenHeight * 0.7f, item.getHeight());
                imageViewWidth = (int) (imageViewHeight * imageRatio);
            }
            ImageRequest imageRequest = LocalImageRequestBuilder.fromUri(ImageManager.getRemoteUri(item.getPath())).setResizeOptions(new ResizeOptions(imageViewWidth, imageViewHeight)).setAutoRotateEnabled(true).build();
            PipelineDraweeControllerBuilder builder = Fresco.newDraweeControllerBuilder();
            builder.setImageRequest(imageRequest);
            // Passing the view's current controller lets a recycled view reuse it instead of
            // building one from scratch.
            builder.setOldController(photoView.getController());
            builder.setControllerListener(new BaseControllerListener<ImageInfo>() {
                @Override
                public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                    super.onFinalImageSet(id, imageInfo, animatable);
                    if (imageInfo != null) {
                        photoView.update(imageInfo.getWidth(), imageInfo.getHeight());
                    }
                }
            });
            photoView.setController(builder.build());
        } else {
            photoView.setController(null);
        }
        photoView.setId(position);
        return photoView;
    }
}
