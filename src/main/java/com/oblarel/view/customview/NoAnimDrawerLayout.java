/*
 * Extends DrawerLayout so a drawer can be closed instantly. It reaches private DrawerLayout state
 * by reflection: init looks up the layout-param fields onScreen, isPeeking and openState and the
 * layout's mListener field once per instance. Each later access checks for null, so a missing
 * field just skips that step. Closing shifts the drawer view by the pixel distance between its
 * stored on-screen fraction and 0, records the new offset, reports the slide, clears the remaining
 * flags and invalidates.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

/**
 * Drawer layout that can close a drawer without animation.
 */

public class NoAnimDrawerLayout extends DrawerLayout {

    /**
     * Specifies which edge should be set.
     *
     * @hide
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({Gravity.LEFT, Gravity.RIGHT})
    private @interface EdgeGravity {
    }

    /**
     * Reflective handle to the fraction of the drawer width that is on screen, with 0 meaning
     * closed; it is null when the field is not found.
     */
    private Field onScreenField;

    private Field isPeekingField;

    private Field openStateField;

    private Field mListenerField;

    public NoAnimDrawerLayout(Context context) {
        super(context);
        init();
    }

    public NoAnimDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NoAnimDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // The names must match DrawerLayout's private members exactly. A failed lookup leaves the
        // handle null instead of failing construction.
        onScreenField = initField(LayoutParams.class, "onScreen");
        isPeekingField = initField(LayoutParams.class, "isPeeking");
        openStateField = initField(LayoutParams.class, "openState");
        mListenerField = initField(DrawerLayout.class, "mListener");
    }

    /**
     * Returns the named declared field made accessible, or null after printing the stack trace
     * when the class has no such field.
     */
    Field initField(Class<?> clazz, String fieldName) {
        Field field = null;
        try {
            field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        return field;
    }


    /**
     * Close the specified drawer without animation.
     *
     * @param drawerView Drawer view to close
     */
    public void closeDrawerWithoutAnim(View drawerView) {
        // Only children whose resolved gravity has a LEFT or RIGHT bit are accepted, and the cast
        // below needs DrawerLayout.LayoutParams.
        if (!isDrawerView(drawerView)) {
            throw new IllegalArgumentException("View " + drawerView + " is not a sliding drawer");
        }

        // This must run before the fields are reset, because it reads the old onScreen value to
        // compute the shift. Zeroing that value first would make the shift 0 and leave the view in
        // place.
        moveDrawerToOffset(drawerView, 0.f);

        final DrawerLayout.LayoutParams lp = (DrawerLayout.LayoutParams) drawerView.getLayoutParams();
        try {
            if (onScreenField != null) {
                onScreenField.setFloat(lp, 0.f);
            }
            if (isPeekingField != null) {
                isPeekingField.setBoolean(lp, false);
            }
            if (openStateField != null) {
                openStateField.setInt(lp, 0);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        invalidate();

    }

    public void closeDrawerWithoutAnim(@EdgeGravity int gravity) {
        // Follows the same sequence as the View overload once the drawer is found by edge; a
        // missing drawer throws instead of doing nothing.
        final View drawerView = findDrawerWithGravity(gravity);
        if (drawerView == null) {
            throw new IllegalArgumentException("No drawer view found with gravity " +
                    gravityToString(gravity));
        }
        moveDrawerToOffset(drawerView, 0.f);
        final LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
        try {
            if (onScreenField != null) {
                onScreenField.setFloat(lp, 0.f);
            }
            if (isPeekingField != null) {
                isPeekingField.setBoolean(lp, false);
            }
            if (openStateField != null) {
                openStateField.setInt(lp, 0);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        invalidate();
    }

    float getDrawerViewOffset(View drawerView) {
        // Stays 0 when the field is missing or unreadable, which makes moveDrawerToOffset compute
        // no movement.
        float onScreen = 0.0F;
        try {
            if (onScreenField != null) {
                onScreen = onScreenField.getFloat(drawerView.getLayoutParams());
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return onScreen;
    }

    void moveDrawerToOffset(View drawerView, float slideOffset) {
        final float oldOffset = getDrawerViewOffset(drawerView);
        final int width = drawerView.getWidth();
        // Offsets are fractions of the drawer width. For example, width 300 going from 1.0 to 0.0
        // gives oldPos 300, newPos 0 and dx -300.
        final int oldPos = (int) (oldOffset * width);
        final int newPos = (int) (slideOffset * width);
        final int dx = newPos - oldPos;

        // A left drawer moves by dx (-300 in that example, off the left edge), and a right drawer
        // moves the opposite way (+300).
        drawerView.offsetLeftAndRight(checkDrawerViewAbsoluteGravity(drawerView, Gravity.LEFT) ? dx : -dx);

        setDrawerViewOffset(drawerView, slideOffset);
    }

    boolean checkDrawerViewAbsoluteGravity(View drawerView, int checkFor) {
        final int absGravity = getDrawerViewAbsoluteGravity(drawerView);
        return (absGravity & checkFor) == checkFor;
    }

    void setDrawerViewOffset(View drawerView, float slideOffset) {
        try {
            final LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
            // The slide callback fires only when the stored offset changes. If the field is
            // missing the value cannot be compared, so the callback always fires.
            if (onScreenField == null || slideOffset != onScreenField.getFloat(lp)) {
                if (onScreenField != null) {
                    onScreenField.setFloat(lp, slideOffset);
                }
                dispatchOnDrawerSlide(drawerView, slideOffset);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    void dispatchOnDrawerSlide(View drawerView, float slideOffset) {
        try {
            if (mListenerField != null) {
                // Reads the single listener held in DrawerLayout's mListener field; nothing is
                // sent if the field was not found or holds null.
                final DrawerListener mListener = (DrawerListener) mListenerField.get(this);
                if (mListener != null) {
                    mListener.onDrawerSlide(drawerView, slideOffset);
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    View findDrawerWithGravity(int gravity) {
        final int absHorizGravity = GravityCompat.getAbsoluteGravity(gravity,
                ViewCompat.getLayoutDirection(this)) & Gravity.HORIZONTAL_GRAVITY_MASK;
        final int childCount = getChildCount();
        // Returns the first child whose absolute horizontal gravity matches, so only the earliest
        // child on a given edge is found.
        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            final int childAbsGravity = getDrawerViewAbsoluteGravity(child);
            if ((childAbsGravity & Gravity.HORIZONTAL_GRAVITY_MASK) == absHorizGravity) {
                return child;
            }
        }
        return null;
    }

    int getDrawerViewAbsoluteGravity(View drawerView) {
        final LayoutParams lp = (LayoutParams) drawerView.getLayoutParams();
        return GravityCompat.getAbsoluteGravity(lp.gravity, ViewCompat.getLayoutDirection(this));
    }

    static String gravityToString(@EdgeGravity int gravity) {
        // LEFT is tested first, and a value matching neither full bit pattern is returned as hex.
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            return "LEFT";
        }
        if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            return "RIGHT";
        }
        return Integer.toHexString(gravity);
    }

    boolean isDrawerView(View child) {
        final int gravity = ((LayoutParams) child.getLayoutParams()).gravity;
        final int absGravity = GravityCompat.getAbsoluteGravity(gravity,
                ViewCompat.getLayoutDirection(child));
        // Any gravity with a LEFT or RIGHT bit counts as a drawer, so a content view with no
        // horizontal gravity returns false.
        if ((absGravity & Gravity.LEFT) != 0) {
            // This child is a left-edge drawer
            return true;
        }
        if ((absGravity & Gravity.RIGHT) != 0) {
            // This child is a right-edge drawer
            return true;
        }
        return false;
    }
}
