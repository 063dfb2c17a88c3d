/*
 * Pull-to-refresh header driven by SwipeRefreshLayout drag callbacks. Dragging moves it between a
 * normal state and a release state, and showLoading switches it to a progress spinner. Every
 * change goes through setState, which ignores repeats and chooses the arrow animation and hint
 * text from the previous state. hide and resetState set the state back to -1, so the next setState
 * call always takes effect.
 */
package com.oblarel.view.customview;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblarel.trip.R;

public class HeaderView extends FrameLayout implements
		SwipeRefreshLayout.OnDragListener {

	public static final String TAG = HeaderView.class.getSimpleName();

	private static final int STATE_NORMAL = 0;
	private static final int STATE_UP = 1;
	private static final int STATE_LOADING = 2;

	private ImageView arrowImage;
	private TextView hintText;
	private ProgressBar progressBar;

	/**
	 * -1 matches none of the three state constants, so the first setState call always runs.
	 */
	private int state = -1;

	private Animation rotateUpAnimation;
	private Animation rotateDownAnimation;

	private final int animationDuration = 180;

	public HeaderView(Context context) {
		super(context);
		initViews();
	}

	public void resetState() {
		state = -1;
	}

	public void initViews() {

		inflate(getContext(), R.layout.new_header, this);

		arrowImage = (ImageView) findViewById(R.id.xlistview_header_arrow);
		hintText = (TextView) findViewById(R.id.xlistview_header_hint_textview);
		progressBar = (ProgressBar) findViewById(R.id.xlistview_header_progressbar);
		progressBar.setVisibility(View.INVISIBLE);

		// Rotates about the arrow's centre, and fillAfter holds the end angle, so the arrow stays
		// flipped until rotateDownAnimation runs or clearAnimation is called.
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setDuration(animationDuration);
		rotateUpAnimation.setFillAfter(true);

		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setDuration(animationDuration);
		rotateDownAnimation.setFillAfter(true);
	}

	public void setState(int newState) {
		if (newState != this.state) {

			// Any state other than loading brings the arrow back and hides a spinner left over
			// from loading.
			if (newState != STATE_LOADING) {
				Log.d(TAG, "hide progress");
				arrowImage.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
			}

			switch (newState) {
			case STATE_NORMAL:
				String text = "下拉刷新";
				// Coming back from the release state turns the arrow down again; coming from
				// loading clears it and shows a finished message instead.
				if (this.state == STATE_UP) {
					arrowImage.startAnimation(rotateDownAnimation);
				}
				if (this.state == STATE_LOADING) {
					arrowImage.clearAnimation();
					text = "加载完毕";
				}
				this.hintText.setText(text);
				this.hintText.setTextColor(getResources().getColor(
						R.color.tracksNotes));
				break;

			case STATE_UP:
				if (this.state != STATE_UP) {
					arrowImage.clearAnimation();
					arrowImage.startAnimation(rotateUpAnimation);
					this.hintText.setTextColor(getResources().getColor(
							R.color.tracksTripName));
				}

				break;

			case STATE_LOADING:
				setVisibility(View.VISIBLE);
				arrowImage.clearAnimation();
				arrowImage.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);

				this.hintText.setText(R.string.listview_header_hint_loading);
				this.hintText.setTextColor(getResources().getColor(
						R.color.tracksNotes));

				break;
			default:
				break;
			}

			this.state = newState;
		}
	}

	public void showLoading() {
		setState(STATE_LOADING);
	}

	@Override
	public void onDrag(float offsetY, int state) {
		setVisibility(View.VISIBLE);
		Log.e(TAG, "onDragDown :" + offsetY);
		// The release threshold is the header height plus 50. With a height of 120, an offset of
		// 170 selects STATE_UP and 169 selects STATE_NORMAL.
		if (offsetY >= getHeight() + 50) {
			setState(STATE_UP);
		} else {
			setState(STATE_NORMAL);
		}
	}

	@Override
	public void onBackToTop(float backTopY) {
	}

	/**
	 * Resetting the state means a later drag or showLoading redraws the header fully instead of
	 * being skipped as a repeat.
	 */
	public void hide() {
		clearAnimation();
		setVisibility(View.GONE);
		resetState();
	}
}
