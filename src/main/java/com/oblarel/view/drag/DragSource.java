package com.oblarel.view.drag;

/**
 * A view a drag can start from. It passes the touch events of a running drag to its controller.
 */
public interface DragSource {
    void setDragController(DragController dragController);
}
