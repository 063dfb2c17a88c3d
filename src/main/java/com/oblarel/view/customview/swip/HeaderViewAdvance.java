/*
 * Drives a pull-to-refresh header through the values held in state: -1 reset, 0 idle, 1 release
 * and 2 refreshing. onDragDown picks idle or release from the drag offset. Idle grows the
 * ScaleHeaderView image through progress, while release hides that image and scrubs the drag
 * image's animated vector to the point given by playPercent. startRefresh starts the refresh and
 * notice drawables, onBackToTop scrubs the vector back as the header retracts, and finishRefresh
 * returns progress and state to their start. playAnimation reaches private animator fields by
 * reflection and records any failure in a preference.
 */
package com.oblarel.view.customview.swip;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.widget.ImageView;

import com.oblarel.R;
import com.oblarel.sharepreferences.VectorSharePreference;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HeaderViewAdvance extends HeaderViewBase {
    public static final String TAG = HeaderViewAdvance.class.getSimpleName();
    private ScaleHeaderView progressView;
    private ImageView dragImage;
    private ImageView refreshImage;
    private ImageView noticeImage;
    /**
     * Only showIdleState reads this, to rewind the drag vector when leaving the release state.
     */
    private int state = -1;
    /**
     * Scrub position, as a percent of the drag vector's timeline, derived in onDragDown.
     */
    private int playPercent;

    /**
     * Scale factor handed to progressView; it is clamped to at most 1 and forced to 1 on entering
     * release.
     */
    private float progress = 0;

    public HeaderViewAdvance(Context context) {
        super(context);
        initView();
    }

    public void reset() {
        state = -1;
    }

    public void initView() {
        inflate(getContext(), R.layout.bread_header_advance, this);
        progressView = (ScaleHeaderView) findViewById(R.id.bread_first);
        dragImage = (ImageView) findViewById(R.id.bread_drag_image);
        refreshImage = (ImageView) findViewById(R.id.bread_refresh_image);
        noticeImage = (ImageView) findViewById(R.id.bread_notice_image);

        // Starts with the drag vector invisible and scrubbed to its first frame, so the first
        // release shows it from the beginning.
        if (HeaderViewAdvance.isAnimatedVectorSupported()) {
            dragImage.setImageResource(R.drawable.header_bread_drag_image);
            dragImage.setAlpha(0.0F);
            playAnimation(0);
            refreshImage.setVisibility(INVISIBLE);
        }
        setState(-1);
    }

    private void setState(int state) {
        this.state = state;
    }

    public static boolean isAnimatedVectorSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void playAnimation(int percent) {
        if (isAnimatedVectorSupported()) {
            // Maps percent onto a 3000 ms timeline; for example, 50 gives 1500 ms.
            int playTime = percent * 3000 / 100;

            try {
                AnimatedVectorDrawable animatedVectorDrawable = (AnimatedVectorDrawable) dragImage.getDrawable();
                // The drawable is started, then each child animator is moved to playTime and
                // paused, which holds the vector on one frame instead of letting it run.
                animatedVectorDrawable.start();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Field mAnimatorSetField = AnimatedVectorDrawable.class.getDeclaredField("mAnimatorSet");
                    mAnimatorSetField.setAccessible(true);

                    // After M, or with the N codename, mAnimatorSet holds an object whose mSet
                    // field is the AnimatorSet; on M itself the field is read directly as the
                    // AnimatorSet.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M || Build.VERSION.CODENAME.equals("N")) {
                        Field mSetField = Class.forName("android.graphics.drawable.AnimatedVectorDrawable$VectorDrawableAnimatorUI").getDeclaredField("mSet");
                        mSetField.setAccessible(true);
                        AnimatorSet animatorSet = (AnimatorSet) mSetField.get(mAnimatorSetField.get(animatedVectorDrawable));

                        animatorSet.pause();
                        for (Animator animator : animatorSet.getChildAnimations()) {
                            ((ObjectAnimator) animator).setCurrentPlayTime(playTime);
                            animator.pause();
                        }
                    } else {
                        AnimatorSet animatorSet = (AnimatorSet) mAnimatorSetField.get(animatedVectorDrawable);

                        animatorSet.pause();
                        for (Animator animator : animatorSet.getChildAnimations()) {
                            ((ObjectAnimator) animator).setCurrentPlayTime(playTime);
                            animator.pause();
                        }
                    }
                } else {
                    // Below M the drawable is stopped and its animators are taken from the
                    // mAnimators list in its private state object instead.
                    animatedVectorDrawable.stop();
                    Class<?> animatedVectorStateClazz = Class.forName("android.graphics.drawable.AnimatedVectorDrawable$AnimatedVectorDrawableState");
                    Field mAnimatedVectorStateField = AnimatedVectorDrawable.class.getDeclaredField("mAnimatedVectorState");
                    mAnimatedVectorStateField.setAccessible(true);
                    Object animatedVectorState = mAnimatedVectorStateField.get(animatedVectorDrawable);
                    Field mAnimatorsField = animatedVectorStateClazz.getDeclaredField("mAnimators");
                    mAnimatorsField.setAccessible(true);

                    for (Animator animator : (ArrayList<Animator>) mAnimatorsField.get(animatedVectorState)) {
                        ((ObjectAnimator) animator).setCurrentPlayTime(playTime);
                        animator.pause();
                    }
                }
            } catch (Exception e) {
                // Any reflection or cast failure lands here, and the flag is saved through
                // VectorSharePreference.
                Log.e(TAG, "exception:" + e.getMessage());
                VectorSharePreference.setAdvanceVectorException(true);
            }
        }
    }

    @Override
    public void startRefresh() {
        showRefreshingState();
    }

    private void showRefreshingState() {
        resetProgress();
        showRefreshAnimation();
        // Hides the scrubbed drag vector so only the refresh and notice images show while
        // refreshing.
        dragImage.setAlpha(0.0F);
        showNoticeAnimation();
        setState(2);
    }

    private void showNoticeAnimation() {
        noticeImage.clearAnimation();
        noticeImage.setImageResource(R.drawable.header_bread_notice_image);
        Drawable drawable = noticeImage.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        noticeImage.setAlpha(1.0F);
    }

    private void showRefreshAnimation() {
        refreshImage.clearAnimation();
        refreshImage.setImageResource(R.drawable.header_bread_refresh_image);
        Drawable drawable = refreshImage.getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        refreshImage.setVisibility(VISIBLE);
    }

    @Override
    public void onDragDown(float y) {
        setVisibility(VISIBLE);
        // Each drag callback hides the refresh and notice images, so a drag after a refresh shows
        // only the drag visuals.
        refreshImage.setVisibility(INVISIBLE);
        noticeImage.setAlpha(0.0F);

        // Release begins 45 px below progressView's bottom. With a 100 px progressView and a 200
        // px header, y = 145 gives playPercent 0, and y = 400 gives (400-100-45)*100/255 = 100.
        float releaseOffsetY = 45;
        if (y >= progressView.getHeight() + releaseOffsetY) {
            playPercent = (int) (y - progressView.getHeight() - releaseOffsetY) * 100 / (getHeight() + progressView.getHeight() - (int) releaseOffsetY);
            showReleaseState();
        } else {
            if (y > 30) {
                // Growth starts at y = 70, from the 30 and 40 offsets, and spans progressView's
                // height minus 30. With a 100 px view, y = 105 gives 35/70 = 0.5. At y of 30 or
                // less, progress keeps its last value.
                progress = (y - 30 - 40) / (progressView.getHeight() - 30);
                if (progress >= 1) {
                    progress = 1;
                }
            }
            showIdleState();
        }
    }

    private void showReleaseState() {
        // Only pushes a new value when it changed, so repeated release callbacks skip the setter.
        if (progress != 1) {
            progress = 1;
            progressView.setCurrentProgress(progress);
        }
        progressView.setAlpha(0);
        dragImage.setAlpha(1.0F);
        playAnimation(playPercent);
        setState(1);
    }

    private void showIdleState() {
        dragImage.setAlpha(0.0F);
        dragImage.clearAnimation();
        // Rewinds the vector only when coming back from release, which avoids a reflection pass on
        // every idle drag event.
        if (state == 1) {
            playAnimation(0);
        }
        progressView.setAlpha(1);
        progressView.setCurrentProgress(progress);
        // Needed because setCurrentProgress only stores the value and does not redraw.
        progressView.postInvalidate();
        setState(0);
    }

    @Override
    public void onBackToTop(float percent) {
        // Zero means fully retracted, so everything is reset. Otherwise the vector scrubs back
        // with the header; for example, percent 0.25 gives 75.
        if (percent == 0) {
            resetProgress();
            playAnimation(0);
        } else {
            playAnimation((int) (100 - 100 * percent));
        }
    }

    private void resetProgress() {
        progress = 0;
        progressView.setCurrentProgress(0);
        progressView.postInvalidate();
        dragImage.clearAnimation();
    }

    @Override
    public void finishRefresh() {
        // reset puts state back to -1, so the next idle transition does not rewind the vector.
        clearAnimation();
        resetProgress();
        refreshImage.clearAnimation();
        noticeImage.clearAnimation();
        reset();
    }
}
