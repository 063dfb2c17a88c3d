/*
 * A LinearLayout that inflates a child layout holding a label and an image, and switches that
 * layout between three display states. The states are initial, ready and loading. The label text
 * and the spinner drawable come from the LoadingButton styleable attributes read at construction.
 * Only showLoading shows and rotates the image and disables the view, and the other two states
 * stop the rotation.
 */
package com.oblarel.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblarel.R;

/**
 * 带加载动画效果的按钮
 */
public class OblaRelLoadingButton extends LinearLayout {

    private TextView sendTextView;

    private ImageView loadingView;

    private String loadingText;

    private String normalText;
    private String hintText;

    /**
     * Shown only by showLoading; it stays null if the XML sets no drawable.
     */
    private Drawable loadingDrawable = null;

    /**
     * 在布局文件中初始化时调用
     */
    public OblaRelLoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        readStyleAttributes(context, attrs);
        initChildViews();
    }

    /**
     * 在代码中初始化时调用
     */
    public OblaRelLoadingButton(Context context) {
        // Passing null attrs means no XML values are read, so the texts and drawable stay null
        // until set by a styled constructor.
        this(context, null);
    }

    public OblaRelLoadingButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readStyleAttributes(context, attrs);
        initChildViews();
    }

    /**
     * 读取style
     */
    private void readStyleAttributes(Context context, AttributeSet attrs) {
        //Styleable属性
        final TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.LoadingButton);
        // Indices are positions inside R.styleable.LoadingButton: 0 is the drawable, 1 the loading
        // text, 2 the hint text and 3 the normal text. Reordering the declared attributes changes
        // which value lands where.
        normalText = styledAttrs.getString(3);
        loadingText = styledAttrs.getString(1);
        hintText = styledAttrs.getString(2);
        loadingDrawable = styledAttrs.getDrawable(0);
        // The TypedArray is recycled once all values have been copied into fields; it must not be
        // read after this.
        styledAttrs.recycle();
    }

    /**
     * 初始化子View
     */
    private void initChildViews() {
        View rootView = LayoutInflater.from(getContext())
                .inflate(R.layout.send_messageto_hunter_btn, this, false);
        addView(rootView);

        sendTextView = (TextView)rootView.findViewById(R.id.tv_send);
        loadingView = (ImageView)rootView.findViewById(R.id.btn_loading);
    }

    /**
     * Differs from showReadyState only in the text style, which separates an initial look from a
     * ready-to-send look.
     */
    public void resetState(){
        this.setEnabled(true);
        sendTextView.setText(normalText);
        sendTextView.setTextAppearance(getContext(), R.style.LoadingButtonTextStyleInit);
        loadingView.setVisibility(View.GONE);
        // Stops any rotation left from showLoading so the hidden image does not keep animating.
        loadingView.clearAnimation();
    }

    public void showReadyState(){
        this.setEnabled(true);
        sendTextView.setText(normalText);
        sendTextView.setTextAppearance(getContext(), R.style.LoadingButtonTextStyleReady);
        loadingView.setVisibility(View.GONE);
        loadingView.clearAnimation();
    }

    public void showLoading(){
        // Disabled so clicks are ignored until resetState or showReadyState enables the view
        // again.
        this.setEnabled(false);
        sendTextView.setText(loadingText);
        sendTextView.setTextAppearance(getContext(), R.style.LoadingButtonTextStyle);
        loadingView.setImageDrawable(loadingDrawable);
        loadingView.setVisibility(View.VISIBLE);

        // 开始旋转
        Animation rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        LinearInterpolator interpolator = new LinearInterpolator();
        rotateAnimation.setInterpolator(interpolator);
        loadingView.startAnimation(rotateAnimation);
    }

}
