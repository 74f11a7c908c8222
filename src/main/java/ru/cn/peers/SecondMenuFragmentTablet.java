package ru.cn.peers;

import android.widget.ListView;

/**
 * The tablet's sort-order menu, which the D-pad can move focus into.
 */
public class SecondMenuFragmentTablet extends SecondMenuFragmentBase {

	/** Focuses the menu on its checked order, or on its first while none is checked. */
	public void focus() {
		ListView listView = getListView();
		listView.requestFocus();
		listView.setSelection(Math.max(listView.getCheckedItemPosition(), 0));
	}
}
