/*
 * Plays a mascot animation each time this view is attached to a window. 200 ms after attach, the
 * expression and both hands drop; when the right hand's drop ends, the hands, expression and line
 * are hidden, the face container runs a lead-in animation and then a rotation, and the face image
 * starts blinking in a loop. The cycle counter goes up on each detach; every attach captures it,
 * and each delayed step compares the captured value with the current one, so work queued before a
 * detach stops at its next check. Detach also clears animations and restores the starting
 * visibility.
 */
package com.oblarel.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.oblarel.R;

public class LoadMoreView extends LinearLayout {

    private View body;
    private View face;
    private View faceContainer;
    private ImageView faceImage;
    private View expression;
    private ImageView expressionImage;
    private View leftHand;
    private View rightHand;
    private View line;

    /**
     * Number of detaches so far; a sequence is live only while its captured value still equals
     * this.
     */
    private int cycle = 0;

    public LoadMoreView(Context context) {
        this(context, null);
    }

    public LoadMoreView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Inflated without a parent and then added filling this layout.
        View root = LayoutInflater.from(context).inflate(R.layout.loadmore, null, false);
        addView(root, new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        body = root.findViewById(R.id.body);
        face = root.findViewById(R.id.face);

        faceContainer = root.findViewById(R.id.ll_face);
        faceImage = (ImageView) root.findViewById(R.id.iv_face);

        expression = root.findViewById(R.id.expression);
        expressionImage = (ImageView) root.findViewById(R.id.iv_expression);

        leftHand = root.findViewById(R.id.left_hand);
        rightHand = root.findViewById(R.id.right_hand);

        line = root.findViewById(R.id.line);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Example: the first attach captures 0; a detach raises cycle to 1, so every pending step
        // from that attach sees 0 < 1 and returns, and the next attach captures 1.
        final int startCycle = cycle;

        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Checked after the 200 ms delay, in case the view was detached during it.
                if (startCycle < cycle) {
                    return;
                }
                Animation animationExpressionDown = AnimationUtils.loadAnimation(getContext(),
                        R.anim.loadmore_expression_down);
                expression.startAnimation(animationExpressionDown);
                // The open-eyes image is swapped in 250 ms into the expression's drop.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        expressionImage.setImageResource(R.drawable.loadmore_expression_openeyes);
                    }
                }, 250);

                Animation animationLeftHandDown = AnimationUtils.loadAnimation(getContext(),
                        R.anim.loadmore_lefthand_down);
                leftHand.startAnimation(animationLeftHandDown);

                Animation animationRightHandDown = AnimationUtils.loadAnimation(getContext(),
                        R.anim.loadmore_righthand_down);
                animationRightHandDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // The right hand's end drives the next phase; cycle is the value captured
                        // at attach, so a sequence from an earlier attach stops here.
                        if (startCycle < cycle) {
                            return;
                        }
                        // Blinking starts together with the rotation, and the parts dropped
                        // earlier are hidden so only the face remains.
                        animateFace(startCycle);
                        leftHand.setVisibility(GONE);
                        rightHand.setVisibility(GONE);

                        expression.setVisibility(GONE);
                        line.setVisibility(GONE);

                        final Animation animationBeforeRotate = AnimationUtils.loadAnimation(getContext(),
                                R.anim.loadmore_before_rotate);
                        // fillAfter keeps the lead-in's end state on screen until the step 310 ms
                        // later clears it and starts the rotation.
                        animationBeforeRotate.setFillAfter(true);

                        final Animation animationRotate = AnimationUtils.loadAnimation(getContext(),
                                R.anim.loadmore_rotate);

                        faceContainer.startAnimation(animationBeforeRotate);
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                faceContainer.clearAnimation();
                                faceContainer.startAnimation(animationRotate);
                            }
                        }, 310);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                rightHand.startAnimation(animationRightHandDown);
            }
        }, 200);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Raising the counter makes every step queued by an earlier attach return at its check.
        cycle++;

        // Clearing animations and restoring visibility puts the view back in its starting look, so
        // the next attach begins from the same frames.
        faceContainer.clearAnimation();
        expression.clearAnimation();
        leftHand.clearAnimation();
        rightHand.clearAnimation();
        line.setVisibility(View.VISIBLE);
        leftHand.setVisibility(View.VISIBLE);
        rightHand.setVisibility(View.VISIBLE);
        expression.setVisibility(View.VISIBLE);
        face.setVisibility(View.GONE);
    }

    /**
     * Blink loop: the face shows for 2000 ms, face_b for 120 ms, face_c for 120 ms, then it
     * restarts, about 2240 ms per round until cycle changes. No check is made on entry, so callers
     * check first.
     */
    private void animateFace(final int startCycle) {
        faceImage.setImageResource(R.drawable.loadmore_face);
        face.setVisibility(VISIBLE);

        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (startCycle < cycle) {
                    return;
                }

                faceImage.setImageResource(R.drawable.loadmore_face_b);

                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (startCycle < cycle) {
                            return;
                        }

                        faceImage.setImageResource(R.drawable.loadmore_face_c);

                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (startCycle < cycle) {
                                    return;
                                }

                                faceImage.setImageResource(R.drawable.loadmore_face);

                                // The next round is queued through postDelayed, so the loop does
                                // not deepen the call stack.
                                animateFace(startCycle);
                            }
                        }, 120);
                    }
                }, 120);
            }
        }, 2000);
    }
}
