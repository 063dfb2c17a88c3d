/*
 * Fresco drawee view that every constructor rounds to a circle. setImageURI is replaced so the
 * controller it builds plays animations automatically.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.controller.AbstractDraweeControllerBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Round drawee for avatars. Images set by URI play right away when they are animated (GIF).
 */
public class CircleGifDraweeView extends SimpleDraweeView {

    public CircleGifDraweeView(Context context) {
        super(context);
        roundAsCircle();
    }

    public CircleGifDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        roundAsCircle();
    }

    public CircleGifDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        roundAsCircle();
    }

    /**
     * Called from each constructor, so every instance is round however it is created.
     */
    private void roundAsCircle() {
        getHierarchy().setRoundingParams(RoundingParams.asCircle());
    }

    @Override
    public void setImageURI(Uri uri, Object callerContext) {
        AbstractDraweeControllerBuilder builder = getControllerBuilder();
        builder.setCallerContext(callerContext);
        builder.setUri(uri);
        builder.setAutoPlayAnimations(true);
        // Passing the current controller lets the builder reuse it rather than always making a new
        // one.
        builder.setOldController(getController());
        setController(builder.build());
    }
}
