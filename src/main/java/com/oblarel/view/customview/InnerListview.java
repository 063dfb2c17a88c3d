package com.oblarel.view.customview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ListView;

public class InnerListview extends ListView {

	private int lastDownY;

	public InnerListview(Context context) {
		super(context);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return super.onInterceptTouchEvent(ev);
	}

	/**
	 * During a move that pushes past the list's top or bottom edge, the move is left unconsumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		
		// Raw screen Y is used, so the offset stays independent of the list's own position.
		int actionY = (int) ev.getRawY();
		int lastVisiblePosition = this.getLastVisiblePosition();
		int firstVisiblePosition = this.getFirstVisiblePosition();

		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			lastDownY = actionY;
			break;
		case MotionEvent.ACTION_MOVE:
			// Leave the move unhandled once the list is at its top or bottom edge.
			if (actionY - lastDownY > 0) {
				// A list with no visible child is treated as being at its edge.
				if (getChildCount() == 0 || (firstVisiblePosition == 0 && getChildAt(0).getTop() >= 0)) {
					return false;
				}
			} else {
				if (getChildCount() == 0 || (lastVisiblePosition == this.getAdapter().getCount() - 1
						   && getChildAt(getChildCount() - 1).getBottom() <= getHeight())) {
					return false;
				}
			}
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

}
