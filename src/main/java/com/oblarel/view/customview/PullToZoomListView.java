package com.oblarel.view.customview;

import android.animation.ValueAnimator;
import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.File;

/**
 * ListView headed by a cover image. Pulling the list down at its top stretches the cover, which
 * springs back on release; scrolling the cover away reports an alpha for a title bar above it.
 */
public class PullToZoomListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * Cover height as a fraction of the screen width. Read when a list is created.
     */
    public static float headerAspectRatio = 0.5625f;
    /**
     * Fraction of the cover height over which the title alpha goes from 0 to 255 as the cover
     * scrolls away. Read when a list is created.
     */
    public static float headerHeightRatio = 1f;
    /**
     * How strongly a pull stretches the cover: 1 adds the pull distance to its height. Read when a
     * list is created.
     */
    public static float headerScale = 1f;

    private static final float PULL_RESISTANCE = 0.5f;
    private static final int RESTORE_DURATION = 250;

    private final float aspectRatio = headerAspectRatio;
    private final float heightRatio = headerHeightRatio;
    private final float scaleRate = headerScale;

    private FrameLayout zoomContainer;
    private SimpleDraweeView coverView;
    private View titleView;
    private int coverHeight;
    private int lastAlpha = -1;
    private float lastY = -1;
    private ValueAnimator restoreAnimator;

    private OnAlphaChangeListener alphaChangeListener;
    private OnScaleScrollListener scaleScrollListener;

    public PullToZoomListView(Context context) {
        super(context);
        initViews(context);
    }

    public PullToZoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public PullToZoomListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initViews(context);
    }

    private void initViews(Context context) {
        coverHeight = (int) (context.getResources().getDisplayMetrics().widthPixels * aspectRatio);
        zoomContainer = new FrameLayout(context);
        zoomContainer.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, coverHeight));
        coverView = new SimpleDraweeView(context);
        coverView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP);
        zoomContainer.addView(coverView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        addHeaderView(zoomContainer, null, false);
        super.setOnScrollListener(this);
    }

    /**
     * The title bar whose alpha the OnAlphaChangeListener is told about.
     */
    public void setTitleView(View titleView) {
        this.titleView = titleView;
    }

    /**
     * Lays the given content over the cover image.
     */
    public void setHeadViewContent(RelativeLayout content) {
        zoomContainer.addView(content, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    /**
     * The image shown until a cover URL is set, or when it fails to load.
     */
    public void setIvCoverResourceBitmap(int resId) {
        coverView.getHierarchy().setPlaceholderImage(resId);
        coverView.getHierarchy().setFailureImage(resId);
    }

    public void setIvCoverFromUrl(String url) {
        coverView.setImageURI(Uri.parse(url));
    }

    /**
     * Shows a cover stored on the device, given by its file path.
     */
    public void setLocalCoverImageFromUrl(String path) {
        coverView.setImageURI(Uri.fromFile(new File(path)));
    }

    public void setOnAlphaChangeListener(OnAlphaChangeListener listener) {
        this.alphaChangeListener = listener;
    }

    public void setOnScaleScrollListener(OnScaleScrollListener listener) {
        this.scaleScrollListener = listener;
    }

    private int getZoomHeight() {
        return zoomContainer.getLayoutParams().height;
    }

    private void setZoomHeight(int height) {
        ViewGroup.LayoutParams params = zoomContainer.getLayoutParams();
        params.height = height;
        zoomContainer.setLayoutParams(params);
        if (scaleScrollListener != null) {
            scaleScrollListener.onScale((float) height / coverHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = ev.getY();
                if (restoreAnimator != null) {
                    restoreAnimator.cancel();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (lastY == -1) {
                    lastY = ev.getY();
                }
                float deltaY = ev.getY() - lastY;
                lastY = ev.getY();
                boolean atTop = getFirstVisiblePosition() == 0 && zoomContainer.getTop() >= 0;
                if (atTop && (deltaY > 0 || getZoomHeight() > coverHeight)) {
                    int height = (int) (getZoomHeight() + deltaY * PULL_RESISTANCE * scaleRate);
                    setZoomHeight(Math.max(coverHeight, height));
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastY = -1;
                if (getZoomHeight() > coverHeight) {
                    restoreCover();
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }

    private void restoreCover() {
        restoreAnimator = ValueAnimator.ofInt(getZoomHeight(), coverHeight);
        restoreAnimator.setDuration(RESTORE_DURATION);
        restoreAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setZoomHeight((Integer) animation.getAnimatedValue());
            }
        });
        restoreAnimator.start();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        if (alphaChangeListener == null) {
            return;
        }
        int alpha = 255;
        if (firstVisibleItem == 0 && zoomContainer.getParent() == this) {
            int titleHeight = titleView != null ? titleView.getHeight() : 0;
            float range = (coverHeight - titleHeight) * heightRatio;
            float scrolled = -zoomContainer.getTop();
            alpha = range <= 0 ? 255 : (int) Math.max(0, Math.min(255, scrolled * 255 / range));
        }
        if (alpha != lastAlpha) {
            lastAlpha = alpha;
            alphaChangeListener.change(alpha);
        }
    }

    public interface OnAlphaChangeListener {
        void change(int alpha);
    }

    /**
     * Told how far the cover is stretched: 1 at rest, larger while pulled.
     */
    public interface OnScaleScrollListener {
        void onScale(float scale);
    }
}
