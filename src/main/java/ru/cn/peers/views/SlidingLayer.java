package ru.cn.peers.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

/**
 * A layer that slides in from the right edge over the views beneath it and slides out again; while
 * open it spans its parent less the left and right margins, and while closed it is invisible.
 */
public class SlidingLayer extends FrameLayout {

	public interface OnInteractListener {
		public void onOpen();
		public void onClose();
		public void onOpened();
		public void onClosed();
	}

	private static final int ANIMATION_DURATION = 300;

	private OnInteractListener listener;
	private boolean closeOnTapEnabled = true;
	private boolean opened = false;

	/** A layer starts closed. */
	public SlidingLayer(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(INVISIBLE);
	}

	public void setOnInteractListener(OnInteractListener listener) {
		this.listener = listener;
	}

	/** When enabled, a tap on the open layer that no child takes closes it. */
	public void setCloseOnTapEnabled(boolean enabled) {
		closeOnTapEnabled = enabled;
	}

	public void setLeftMargin(int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		params.leftMargin = margin;
		setLayoutParams(params);
	}

	public void setRightMargin(int margin) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
		params.rightMargin = margin;
		setLayoutParams(params);
	}

	public boolean isOpened() {
		return opened;
	}

	public void openLayer(boolean smoothAnim) {
		if (opened)
			return;
		opened = true;
		setVisibility(VISIBLE);
		if (listener != null)
			listener.onOpen();
		slide(0, 1, smoothAnim);
	}

	public void closeLayer(boolean smoothAnim) {
		if (!opened)
			return;
		opened = false;
		if (listener != null)
			listener.onClose();
		slide(1, 0, smoothAnim);
	}

	/**
	 * Moves the layer between out of sight (1, its own width to the right) and in place (0), then
	 * finishes the switch; a newer switch cancels the older animation, whose end is then ignored.
	 */
	private void slide(float from, float to, boolean smoothAnim) {
		clearAnimation();
		final boolean opening = opened;
		if (!smoothAnim) {
			finish(opening);
			return;
		}
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
		animation.setDuration(ANIMATION_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (opened == opening)
					finish(opening);
			}
		});
		startAnimation(animation);
	}

	private void finish(boolean opening) {
		if (!opening)
			setVisibility(INVISIBLE);
		if (listener != null) {
			if (opening)
				listener.onOpened();
			else
				listener.onClosed();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (opened && closeOnTapEnabled && event.getAction() == MotionEvent.ACTION_UP) {
			closeLayer(true);
			return true;
		}
		// The open layer takes the touches it covers, so they don't reach the views beneath it.
		return opened;
	}
}
