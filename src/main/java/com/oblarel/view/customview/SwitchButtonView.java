/*
 * A two-state sliding switch drawn entirely from bitmaps that are picked by a mode: a frame, a
 * knob and two icons whose pressed and normal versions swap with the checked state. A drag moves
 * the knob with the finger, while a short tap posts a click. Both end in animateTo, whose
 * AutoSwitchAnimation steps the knob frame by frame until it reaches an end of the track, then
 * sets the checked state after a short delay. The checked flag, position and knobX are shared by
 * touch handling, animation, setChecked and onDraw, and setChecked reports changes to an
 * OnSwitchChangeListener.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.CheckBox;

import com.oblarel.R;
import com.oblarel.utility.Logger;

public class SwitchButtonView extends CheckBox {

	/**
	 * Mode values are matched against the switchMode attribute or the constructor argument to
	 * choose the bitmap set; MODE_HOME is the only one visible to callers.
	 */
	private static int MODE_TRACK = 1;
    private static int MODE_UNREAD = 2;
    private static int MODE_WHITE = 3;
    private static int MODE_COMMENT = 4;
    public static int MODE_HOME = 5;
    private int mode;

    private int tapTimeout;
    private int touchSlop;

    private float topOffset;

    private float trackWidth;
    private float trackHeight;
    private float knobWidth;
    /**
     * position marks the knob's right edge, so it runs from minPosition (the knob width) to
     * maxPosition (the track width); positionToX subtracts the knob width to get the left edge
     * used for drawing.
     */
    private float minPosition;
    private float maxPosition;

    /**
     * Set to track width minus knob width; it is used only to clamp the inset knob in MODE_TRACK.
     */
    private float slideRange;
    private float position;
    private float knobX;
    private float knobTop;

    private float iconTop;
    private float iconLeftX;
    private float iconRightX;

    private boolean checked;

    /**
     * Set while the listener is being called, so a setChecked made from inside the callback does
     * not notify a second time.
     */
    private boolean notifying;

    private float downX, downY;
    private float downPosition;
    /**
     * The state the current drag points to, decided by which half of the track position lies in.
     */
    private boolean willBeChecked;
    private PerformClick performClickTask;

    private Bitmap frameBitmap;
    private Bitmap knobBitmap;
    private Bitmap leftIconPressed;
    private Bitmap rightIconPressed;
    private Bitmap leftIconNormal;
    private Bitmap rightIconNormal;
    private Paint paint;
    private OnSwitchChangeListener listener;
    private ViewParent parentView;

    private final float designWidth = 750f;
    /**
     * animDistance is the animation speed in pixels per second, animatingPosition is the position
     * being advanced, and currentAnimation identifies the only runnable still allowed to step.
     */
    private boolean animating = true;
    private float animatingPosition;
    private float animatingSpeed;
    private float animDistance;
    private AutoSwitchAnimation currentAnimation;

    public SwitchButtonView(Context context) {
        super(context);
        mode = MODE_TRACK;

        initView(context, mode, null, false);
    }

    /**
     * Since no attributes are passed, m is used as the mode unchanged and check sets the starting
     * side.
     */
    public SwitchButtonView(Context context, int m, boolean check) {
        super(context);
        mode = MODE_TRACK;

        initView(context, m, null, check);
    }

    public SwitchButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mode = MODE_TRACK;

        initView(context, mode, attrs, false);
    }

    public SwitchButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mode = MODE_TRACK;

        initView(context, mode, attrs, false);
    }

    private void initView(Context context, int m, AttributeSet attrs, boolean check) {
        paint = new Paint();
        Resources res = context.getResources();

        // An up event that comes sooner than this sum, without moving past the touch slop, counts
        // as a tap.
        tapTimeout =
                ViewConfiguration.getPressedStateDuration() + ViewConfiguration.getTapTimeout();
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 750 is scaled by density and rounded; at density 2 that gives 1500 px per second, or 24
        // px per 16 ms animation step.
        animDistance = (int) (designWidth * getResources().getDisplayMetrics().density + 0.5f);
        topOffset = 0;

        if (attrs != null) {
            TypedArray typedArray =
                    context.obtainStyledAttributes(attrs, R.styleable.SwitchButton);
            // XML constructors pass MODE_TRACK as the fallback.
            mode = typedArray.getInteger(R.styleable.SwitchButton_switchMode, m);
            typedArray.recycle();
        } else {
            mode = m;
        }

        // Each branch loads six bitmaps. MODE_WHITE uses the knob bitmap for every icon, and
        // onDraw draws no icons in that mode.
        if (mode == MODE_TRACK) {
            frameBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_track_switch_frame);
            knobBitmap = BitmapFactory.decodeResource(res, R.drawable.btn_track_switch_white_frame);
            leftIconPressed =
                    BitmapFactory.decodeResource(res, R.drawable.btn_track_car_pressed);
            rightIconPressed =
                    BitmapFactory.decodeResource(res, R.drawable.btn_track_walk_pressed);
            leftIconNormal = BitmapFactory.decodeResource(res, R.drawable.btn_track_car_normal);
            rightIconNormal = BitmapFactory.decodeResource(res, R.drawable.btn_track_walk_normal);
        } else if (mode == MODE_UNREAD) {
            frameBitmap = BitmapFactory.decodeResource(res, R.drawable.unread_transparent_frame);
            knobBitmap = BitmapFactory.decodeResource(res, R.drawable.unread_white_frame);
            leftIconPressed = BitmapFactory.decodeResource(res, R.drawable.unread_status_press);
            rightIconPressed = BitmapFactory.decodeResource(res, R.drawable.unread_message_press);
            leftIconNormal = BitmapFactory.decodeResource(res, R.drawable.unread_status_normal);
            rightIconNormal = BitmapFactory.decodeResource(res, R.drawable.unread_message_normal);
        } else if (mode == MODE_COMMENT) {
            frameBitmap = BitmapFactory.decodeResource(res, R.drawable.transparent_frame_wide);
            knobBitmap = BitmapFactory.decodeResource(res, R.drawable.white_frame_wide);
            leftIconPressed = BitmapFactory.decodeResource(res, R.drawable.received_comment_pressed);
            rightIconPressed = BitmapFactory.decodeResource(res, R.drawable.sended_comment_pressed);
            leftIconNormal = BitmapFactory.decodeResource(res, R.drawable.received_comment);
            rightIconNormal = BitmapFactory.decodeResource(res, R.drawable.sended_comment);
        } else if (mode == MODE_WHITE) {
            frameBitmap = BitmapFactory.decodeResource(res, R.drawable.unread_transparent_frame);
            knobBitmap = BitmapFactory.decodeResource(res, R.drawable.unread_white_frame);
            leftIconPressed = BitmapFactory.decodeResource(res, R.drawable.unread_white_frame);
            rightIconPressed = BitmapFactory.decodeResource(res, R.drawable.unread_white_frame);
            leftIconNormal = BitmapFactory.decodeResource(res, R.drawable.unread_white_frame);
            rightIconNormal = BitmapFactory.decodeResource(res, R.drawable.unread_white_frame);
        } else if (mode == MODE_HOME) {
            frameBitmap = BitmapFactory.decodeResource(res, R.drawable.unread_transparent_frame);
            knobBitmap = BitmapFactory.decodeResource(res, R.drawable.unread_white_frame);
            leftIconPressed = BitmapFactory.decodeResource(res, R.drawable.home_pressed);
            rightIconPressed = BitmapFactory.decodeResource(res, R.drawable.oversea_pressed);
            leftIconNormal = BitmapFactory.decodeResource(res, R.drawable.home_normal);
            rightIconNormal = BitmapFactory.decodeResource(res, R.drawable.oversea_normal);
        }

        // Centres the knob and the icons vertically in the frame, using integer division of the
        // bitmap heights.
        knobTop = (frameBitmap.getHeight() - knobBitmap.getHeight()) / 2 + topOffset;
        iconTop = (frameBitmap.getHeight() - leftIconPressed.getHeight()) / 2 + topOffset;

        trackWidth = frameBitmap.getWidth(); // the real width of track
        trackHeight = frameBitmap.getHeight();

        knobWidth = knobBitmap.getWidth();
        // For example, a 60 px knob on a 200 px track gives positions from 60 to 200 and knobX
        // from 0 to 140.
        minPosition = knobWidth;
        maxPosition = trackWidth;

        checked = check;
        position = checked ? maxPosition : minPosition;
        knobX = positionToX(position);

        // The left icon is centred inside the knob's width at the left end. Right icon placement
        // depends on mode: in MODE_TRACK it is half the frame width plus the same inset, in
        // MODE_COMMENT it is centred in the knob at the right end, and otherwise it is half the
        // frame width plus the icon width.
        iconLeftX = Math.round((knobBitmap.getWidth() - leftIconPressed.getWidth()) / 2);
        if (mode == MODE_TRACK) {
            iconRightX = frameBitmap.getWidth() / 2 + iconLeftX;
        } else if (mode == MODE_COMMENT) {
            iconRightX = trackWidth - knobWidth + iconLeftX;
        } else {
            iconRightX = frameBitmap.getWidth() / 2 + rightIconPressed.getWidth();
        }

        slideRange = frameBitmap.getWidth() - knobBitmap.getWidth();
    }

    public void setOnSwitchListener(OnSwitchChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Returns this class's own flag, which changes only in initView and setChecked.
     */
    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        float deltaX = Math.abs(x - downX);
        float deltaY = Math.abs(y - downY);

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Keeps the parent from taking over the gesture while the knob is dragged.
                disallowParentIntercept();

                downX = x;
                downY = y;
                // The drag starts from the resting end for the current state, not from any
                // position left by an animation.
                downPosition = checked ? maxPosition : minPosition;
                willBeChecked = checked;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float duration = event.getEventTime() - event.getDownTime();

                // The knob follows the finger's horizontal offset from the down point, clamped to
                // the track.
                position = downPosition + event.getX() - downX;
                Logger.debug("debug", "switchPos=" + position);
                if (position <= minPosition) {
                    position = minPosition;
                }
                if (position >= maxPosition) {
                    position = maxPosition;
                }
                // The midpoint is (min+max)/2; with positions 60 to 200 it is 130, so a position
                // of 131 means checked.
                willBeChecked = position > (maxPosition+(minPosition-maxPosition)/2);
                knobX = positionToX(position);
                break;
            }
            case MotionEvent.ACTION_UP: {
                float duration = event.getEventTime() - event.getDownTime();

                // A tap keeps both offsets under the touch slop and lasts less than tapTimeout.
                // The click is posted, and it runs immediately only if the post is refused.
                if (deltaY < touchSlop && deltaX < touchSlop && duration < tapTimeout) {
                    if (performClickTask == null) {
                        performClickTask = new PerformClick();
                    }

                    if (!post(performClickTask)) {
                        performClick();
                    }
                    break;
                }
                // animateTo takes the opposite of the target state, so this negation sends the
                // knob where the drag pointed: if willBeChecked is true, animateTo(false) runs
                // with a positive speed, ends at maxPosition, and calls setChecked(true).
                animateTo(!willBeChecked);
                break;
            }
        }

        invalidate();
        // The view is redrawn for every event, but events are consumed only while the view is
        // enabled.
        return isEnabled();
    }

    @Override
    public boolean performClick() {
        // Passing the current state drives the knob toward the other end, so a tap toggles: a
        // checked switch moves to minPosition and ends with setChecked(false).
        animateTo(checked);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.drawBitmap(frameBitmap, 0, topOffset, paint);

        if (mode == MODE_TRACK) {
            // In MODE_TRACK the knob is drawn 5 px inward from the end it sits at, then clamped to
            // between 5 and slideRange minus 5; with slideRange 140, a checked knob at 140 is
            // drawn at 135.
            float checkKnob = checked ? knobX - 5 : knobX + 5;
            checkKnob = Math.min(Math.max(checkKnob, 5), slideRange - 5);
            canvas.drawBitmap(knobBitmap, checkKnob, knobTop, paint);
        } else {
            canvas.drawBitmap(knobBitmap, knobX, knobTop, paint);
        }

        // When checked, the right icon is shown pressed and the left icon normal; when unchecked,
        // the reverse.
        if (mode != MODE_WHITE) {
            if (checked) {
                canvas.drawBitmap(leftIconNormal, iconLeftX, iconTop, paint);
                canvas.drawBitmap(rightIconPressed, iconRightX, iconTop, paint);
            } else {
                canvas.drawBitmap(leftIconPressed, iconLeftX, iconTop, paint);
                canvas.drawBitmap(rightIconNormal, iconRightX, iconTop, paint);
            }
        }

        canvas.restore();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent's measure specs are ignored; the size is the frame bitmap's, plus topOffset
        // above and below.
        setMeasuredDimension((int) trackWidth, (int) (trackHeight + topOffset * 2f));
    }

    @Override
    public void setChecked(boolean check) {
        // Repeating the current state does nothing, so the listener is not called.
        if (checked != check) {
            checked = check;
            position = check ? maxPosition : minPosition;
            knobX = positionToX(position);
            invalidate();

            // A setChecked made by the listener still changes the state, but the nested call does
            // not notify.
            if (!notifying) {
                notifying = true;

                if (listener != null) {
                    listener.onSwitchChanged(this, check);
                }

                notifying = false;
            }
        }
    }

    /**
     * The final state is applied through a runnable posted 10 ms later, not inside the animation
     * step.
     */
    private void setCheckedDelayed(final boolean check) {
        postDelayed(new Runnable() {
            public void run() {
                setChecked(check);
            }
        }, 10);
    }

    private float positionToX(float position) {
        return position - knobWidth;
    }

    private void disallowParentIntercept() {
        parentView = getParent();
        if (parentView != null) {
            parentView.requestDisallowInterceptTouchEvent(true);
        }
    }

    // a true argument moves the knob towards minPosition, false towards maxPosition
    private void animateTo(boolean check) {
        animating = true;
        // A true argument gives a negative speed, moving toward minPosition.
        animatingSpeed = check ? -animDistance : animDistance;
        animatingPosition = position;
        // Replacing currentAnimation makes any earlier runnable fail its identity check and stop
        // stepping.
        currentAnimation = new AutoSwitchAnimation();
        currentAnimation.run();
    }

    /**
     * Once cleared, the next run of the current AutoSwitchAnimation does nothing, which ends the
     * frame chain.
     */
    private void stopAnimation() {
        animating = false;
    }

    public interface OnSwitchChangeListener {
        public void onSwitchChanged(SwitchButtonView view, boolean checked);
    }

    private final class PerformClick implements Runnable {
        public void run() {
            performClick();
        }
    }

    private final class AutoSwitchAnimation implements Runnable {
        public void run() {
            // Each step moves by speed × 16/1000. On reaching or passing an end, it clamps there,
            // stops, and schedules setChecked for that end, then passes itself to
            // FrameAnimationController.requestAnimationFrame; after a stop, this guard ends the
            // chain.
            if (animating && this == currentAnimation) {
                animatingPosition += animatingSpeed * 16.0f
                        / 1000.0f;
                if (animatingPosition >= maxPosition) {
                    stopAnimation();
                    animatingPosition = maxPosition;
                    setCheckedDelayed(true);
                } else if (animatingPosition <= minPosition) {
                    stopAnimation();
                    animatingPosition = minPosition;
                    setCheckedDelayed(false);
                }

                position = animatingPosition;
                knobX = positionToX(position);

                invalidate();

                FrameAnimationController.requestAnimationFrame(this);
            }
        }
    }
}
