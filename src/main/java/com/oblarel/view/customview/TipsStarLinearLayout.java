/*
 * Shows a rating in whole and half steps as a horizontal row of five star ImageViews.
 * fillStarsWithPadding builds the stars from a count and three drawable ids, and keeps the ids so
 * that a drag can rebuild the row later; setRating and setCount clear the existing views first.
 * When sliding is enabled, a touch is turned into a rating using the width recorded in onMeasure
 * and snapToHalf, and the row is rebuilt only when the snapped rating changes.
 */
package com.oblarel.view.customview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblarel.R;

public class TipsStarLinearLayout extends LinearLayout {
	public int measuredHeight;
	/**
	 * Subtracted four times from both the width and the touch x in setCount; this class never sets
	 * it, so it stays 0 unless a caller assigns it.
	 */
	public int itemPadding;
	private LayoutParams starLayoutParams = null;
	private boolean slideEnabled = false;
	private float count = 0;
	private int fullStarRes;
	private int halfStarRes ;
	private int emptyStarRes ;
	private float lastCount = 0 ;
	private int measuredWidth ;
	private float downX ;
	private float downY;

	@SuppressLint("NewApi")
	public TipsStarLinearLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initLayout(context);
	}
	
	public TipsStarLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initLayout(context);
	}
	
	public TipsStarLinearLayout(Context context) {
		super(context);
		initLayout(context);
	}
	
	private void initLayout(Context context) {
		setOrientation(HORIZONTAL);
	}
	
	/**
	 * @param slide  true 为可以手动滑动
	 */
	public void setSlide(boolean slide) {
		slideEnabled = slide;
	}
	
	/**
	 * @param count 填充数量
	 */
	public void setItem(double count) {
		fillStars(count,R.drawable.im_stars_select,R.drawable.im_stars_mid ,R.drawable.im_stars_normal);
	}
	
	/**
	 * @param count 设置count 
	 * @param full  满星
	 * @param half  半星
	 * @param empty 空星
	 */
	public void fillStars(double count,int full,int half,int empty) {
		fillStarsWithPadding(count, full, half, empty, 0, 0);
	}
	
	/**
	 * For example, 3.5 gives three full stars, one half and one empty, and 3.0 gives three full
	 * and two empty; any nonzero first decimal, such as 3.2, gives a half star. The five views are
	 * appended to whatever the row already holds.
	 */
	public void fillStarsWithPadding(double count,int full,int half,int empty,int padding, int itemWidthAndHeight) {
		fullStarRes = full;
		halfStarRes = half;
		emptyStarRes = empty;
		this.count = (float)count;
		lastCount = this.count;
		// countNum is the whole part and countFen is the first decimal digit.
		int countNum = (int) (count * 10 / 10);
		int countFen = (int) (count * 10 % 10);
		for (int i = 0; i < 5; i++) {
			ImageView imageView = new ImageView(getContext());
			if (i < countNum) {
				imageView.setImageResource(full);
			}else if(i == countNum) {
				if (countFen == 0) {
					imageView.setImageResource(empty);
				}else {
					imageView.setImageResource(half);
				}
			}else {
				imageView.setImageResource(empty);
			}
			// A padding of 0 becomes 10 px of right padding, and a size of 0 keeps the default
			// layout params.
			if (padding == 0) {
				padding = 10;
			}
			imageView.setPadding(0, 0, padding, 0);
			if (itemWidthAndHeight != 0) {
				starLayoutParams = new LayoutParams(itemWidthAndHeight,itemWidthAndHeight);
				imageView.setLayoutParams(starLayoutParams);
			}
			this.addView(imageView);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The spec sizes are stored before the children are measured; setCount uses measuredWidth
		// as the row width.
		measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With sliding enabled, DOWN and MOVE are consumed and update the rating; other actions,
		// and all touches when sliding is off, go to LinearLayout.
		if (slideEnabled) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				setCount(downX);
				return true;
			case MotionEvent.ACTION_MOVE:
				setCount(event.getX());
				postInvalidate();
				return true;
			}
		}

		return super.onTouchEvent(event);
	}
	
	private void setCount(float touchX) {
		// Star width is (measuredWidth − 4·itemPadding)/5 in integer math; with width 500 and
		// padding 0 it is 100, so a touch at 245 maps to 2.45 and snaps to 2.5.
		count = snapToHalf((touchX - itemPadding * 4)/((measuredWidth - itemPadding * 4) / 5));
		// Only a changed rating rebuilds the row, so moving within one step causes no view churn.
		if (lastCount != count) {
			removeAllViews();
			fillStars(count,fullStarRes,halfStarRes,emptyStarRes);
			lastCount = count; 
		}
	}
	
	/**
	 * For example, 2.37 gives 2, 2.45 gives 2.5 and 2.68 gives 3; a result above 5, such as 5.9
	 * rounding to 6, is capped at 5.
	 */
	static float snapToHalf(float count) {
		//保留一位小数点，处理星星对齐算法如下：
		//1、如果小数点的第一位在0-3之间那么星星对齐百分位0.0，对齐0.1-0.2、0.3
		//2、如果小数点的第一位在4-5之间那么星星对齐百分位0.5，对齐0.4、0.5
		//3、如果小数点的第一位在6-9之间那么星星对齐百分位1.0，对齐  0.6、0.7、0.8、0.9
		int fenNum = (int) count;
		//小数点第一位的值
		int fenLast = (int) (count * 10) % 10;
		if (fenLast <= 3) {
			count = fenNum;
		}else if (fenLast < 6) {
			count = (float) (fenNum + 0.5);
		}else {
			count = fenNum + 1;
		}
		if (count > 5) {
			count = 5f;
		}
		return count;
	}

	/**
	 * Replaces the stars with the given rating drawn from the given drawables.
	 */
	public void setRating(double count, int full, int half, int empty) {
		removeAllViews();
		fillStars(count, full, half, empty);
	}

	/**
	 * Returns the value last set by fillStarsWithPadding or by a drag.
	 */
	public float getCount() {
		return count;
	}
	
	

}
