/*
 * Switches the window between full-screen mode and windowed mode. Full-screen mode sets
 * FLAG_FULLSCREEN, hides the action bar and hides the navigation bar. isFullScreen reads that
 * window flag, and every other method uses it to decide what to do. While in full-screen, if the
 * system shows the bars again, the visibility listener posts a runnable that hides the navigation
 * bar again after 3000 ms. onCreate must run first, because it stores the decor view that every
 * other method uses.
 */
package ru.cn.activity;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public abstract class FullScreenActivity extends FragmentActivity {
	
	private static final String LOG_TAG = "FullScreenActivity";
	private View dv;
	
	/**
	 * Checks the mode again when it runs, so switching to windowed mode during the delay leaves
	 * the bars visible.
	 */
	private Runnable dvHideRunnable = new Runnable() {
		@Override
		public void run() {
			if (isFullScreen())
			    dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}		
	};
	
	private OnSystemUiVisibilityChangeListener dvOnSystemUiVisibilityChangeListener = 
			new OnSystemUiVisibilityChangeListener() {
				public void onSystemUiVisibilityChange(int visibility) {
					// Reacts only when the visibility value is exactly SYSTEM_UI_FLAG_VISIBLE,
					// meaning no hide flags are set.
					if (visibility == View.SYSTEM_UI_FLAG_VISIBLE && isFullScreen())
						new Handler().postDelayed(dvHideRunnable, 3000);
				}
	};
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		dv = getWindow().getDecorView();
		dv.setOnSystemUiVisibilityChangeListener(dvOnSystemUiVisibilityChangeListener);
	}
	
	public boolean isFullScreen() {
		return (getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
	}
	
	@SuppressLint("InlinedApi")
	public boolean toggleFullScreen() {
		boolean ret;
		LayoutParams attrs = getWindow().getAttributes();
		ActionBar actionBar = this.getActionBar();
		if (!isFullScreen()) {
			if (actionBar != null)
				actionBar.hide();
			attrs.flags |= LayoutParams.FLAG_FULLSCREEN;
			dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
			ret = true;
			Log.i(LOG_TAG, "Fullscreen mode");
		} else {
			if (actionBar != null)
				actionBar.show();
			attrs.flags &= ~LayoutParams.FLAG_FULLSCREEN;
			dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
			ret = false;
			Log.i(LOG_TAG, "Window mode");
		}
		// The changed flags take effect only once the attributes are written back to the window.
		getWindow().setAttributes(attrs);
		return ret;
	}
	
	@SuppressLint("InlinedApi")
	@Override
	protected void onResume() {
		// On resume in full-screen mode, sets the navigation bar to hidden again.
		if (isFullScreen()) {
			LayoutParams attrs = getWindow().getAttributes();
			attrs.flags |= LayoutParams.FLAG_FULLSCREEN;
			dv.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		}
		super.onResume();
	}
	
}
