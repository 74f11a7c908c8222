/*
 * Unpacks each key event into its code, action and repeat count and passes them to key();
 * subclasses override key(), and the default reports every key as unhandled.
 */
package ru.cn;

import android.view.KeyEvent;
import android.view.View;

public class KeyListener implements View.OnKeyListener {
	
	protected boolean key(int keyCode, int action, int repeatCount) {
		return false;
	}
	
	@Override
	public boolean onKey(View view, int keyCode, KeyEvent event) {
		return key(keyCode, event.getAction(), event.getRepeatCount());
	}
}
