package com.oblarel.view.drag;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Container of a draggable item. While its controller runs a drag, it takes over the touch events
 * from its children and hands them to the controller.
 */
public class DragLayer extends FrameLayout implements DragSource {
    private DragController dragController;

    public DragLayer(Context context) {
        super(context);
    }

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragLayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setDragController(DragController dragController) {
        this.dragController = dragController;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (dragController != null && dragController.onInterceptTouchEvent(ev)) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (dragController != null && dragController.isDragging()) {
            return dragController.onTouchEvent(ev);
        }
        return super.onTouchEvent(ev);
    }
}
