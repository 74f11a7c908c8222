/*
 * Maps D-pad keys, plus Ctrl left and right, onto per-direction hooks that subclasses override.
 * Every press of those keys calls the repeating hook with the repeat count. The first press of a
 * hold also calls the unique hook, before the repeating one. Those keys are consumed on both press
 * and release, and any other key returns false so the view handles it.
 */
package ru.cn;

import android.view.KeyEvent;

public class NavigationKeyListener extends KeyListener{
	
	protected void keyUp(int repeatCount) {};
	
	protected void uniqueKeyUp() {};

	protected void keyDown(int repeatCount) {};
	
	protected void uniqueKeyDown() {};
	
	protected void keyLeft(int repeatCount) {};
	
	protected void uniqueKeyLeft() {};
	
	protected void keyRight(int repeatCount) {};
	
	protected void uniqueKeyRight() {};

	@Override
	protected boolean key(int keyCode, int action, int repeatCount) {
		boolean down = action == KeyEvent.ACTION_DOWN;
		// True only for the first ACTION_DOWN of a hold, where the repeat count is 0; ACTION_UP
		// calls no hook but still returns true.
		boolean uniqueDown = down && repeatCount == 0;
		
		switch(keyCode) {
		case KeyEvent.KEYCODE_DPAD_UP:
			if(uniqueDown)
				uniqueKeyUp();
			if(down)
				keyUp(repeatCount);
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			if(uniqueDown)
				uniqueKeyDown();
			if(down)
				keyDown(repeatCount);
			break;
		case KeyEvent.KEYCODE_CTRL_LEFT:
		case KeyEvent.KEYCODE_DPAD_LEFT:
			if(uniqueDown)
				uniqueKeyLeft();
			if(down)
				keyLeft(repeatCount);
			break;
		case KeyEvent.KEYCODE_CTRL_RIGHT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if(uniqueDown)
				uniqueKeyRight();
			if(down)
				keyRight(repeatCount);
			break;
		default:
			return false;
		}

		return true;
	};
}
