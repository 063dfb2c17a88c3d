package com.oblarel.view.drag;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Drags an image of a pressed view across the window and drops it on the list under the finger.
 * The touch events of a drag come from the DragLayer the drag started in.
 */
public class DragController {
    public static final int DEFAULT_DRAG_ACTION = 0;

    private Context context;
    private List<HorizontalListView> dropTargets = new ArrayList<HorizontalListView>();
    private DragListener dragListener;

    private boolean dragging;
    /** Raw position of the last ACTION_DOWN, taken before the long press that starts a drag. */
    private float motionDownX;
    private float motionDownY;
    /** Distance from the drag image's top left corner to the finger. */
    private int touchOffsetX;
    private int touchOffsetY;
    private View overlayHost;
    private BitmapDrawable dragDrawable;

    public DragController(Context context) {
        this.context = context;
    }

    public void addDropTarget(HorizontalListView target) {
        dropTargets.add(target);
    }

    public void setDragListener(DragListener dragListener) {
        this.dragListener = dragListener;
    }

    public boolean isDragging() {
        return dragging;
    }

    /**
     * Starts dragging an image of v, drawn with countView shown on it. dragInfo is handed to the
     * listener; the drop reports the target item through the target's receiver listener.
     */
    public void startDrag(View v, View countView, DragSource source, Object dragInfo, int dragAction) {
        int countVisibility = countView.getVisibility();
        countView.setVisibility(View.VISIBLE);
        Bitmap bitmap = createDragBitmap(v);
        countView.setVisibility(countVisibility);
        if (bitmap == null) {
            return;
        }

        int[] location = new int[2];
        v.getLocationOnScreen(location);
        touchOffsetX = (int) motionDownX - location[0];
        touchOffsetY = (int) motionDownY - location[1];

        overlayHost = v.getRootView();
        dragDrawable = new BitmapDrawable(context.getResources(), bitmap);
        ViewOverlay overlay = overlayHost.getOverlay();
        overlay.add(dragDrawable);
        moveDragImage(motionDownX, motionDownY);
        dragging = true;

        // Keeps the lists and scroll views above the source from taking over the drag's events.
        if (source instanceof View && ((View) source).getParent() != null) {
            ((View) source).getParent().requestDisallowInterceptTouchEvent(true);
        }
        if (dragListener != null) {
            dragListener.onDragStart(dragAction, source, dragInfo, v.getId());
        }
    }

    private Bitmap createDragBitmap(View v) {
        if (v.getWidth() <= 0 || v.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(bitmap));
        return bitmap;
    }

    private void moveDragImage(float rawX, float rawY) {
        int[] hostLocation = new int[2];
        overlayHost.getLocationOnScreen(hostLocation);
        int left = (int) rawX - touchOffsetX - hostLocation[0];
        int top = (int) rawY - touchOffsetY - hostLocation[1];
        dragDrawable.setBounds(left, top, left + dragDrawable.getIntrinsicWidth(),
                top + dragDrawable.getIntrinsicHeight());
        overlayHost.invalidate();
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            motionDownX = ev.getRawX();
            motionDownY = ev.getRawY();
        }
        return dragging;
    }

    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveDragImage(ev.getRawX(), ev.getRawY());
                break;
            case MotionEvent.ACTION_UP:
                drop(ev.getRawX(), ev.getRawY());
                endDrag();
                break;
            case MotionEvent.ACTION_CANCEL:
                endDrag();
                break;
            default:
                break;
        }
        return true;
    }

    /** Hands the drop to the first shown target under the finger. */
    private void drop(float rawX, float rawY) {
        int[] location = new int[2];
        for (HorizontalListView target : dropTargets) {
            if (!target.isShown()) {
                continue;
            }
            target.getLocationOnScreen(location);
            int x = (int) rawX - location[0];
            int y = (int) rawY - location[1];
            if (x >= 0 && y >= 0 && x < target.getWidth() && y < target.getHeight()) {
                target.receiveItem(x, y);
                return;
            }
        }
    }

    private void endDrag() {
        dragging = false;
        if (overlayHost != null && dragDrawable != null) {
            overlayHost.getOverlay().remove(dragDrawable);
            overlayHost.invalidate();
        }
        overlayHost = null;
        dragDrawable = null;
        if (dragListener != null) {
            dragListener.onDragEnd();
        }
    }

    public interface DragListener {
        /**
         * @param type the drag action passed to startDrag
         * @param result the drag info passed to startDrag
         * @param fromType id of the view the drag started from
         */
        void onDragStart(int type, DragSource dragSource, Object result, int fromType);

        void onDragEnd();
    }
}
