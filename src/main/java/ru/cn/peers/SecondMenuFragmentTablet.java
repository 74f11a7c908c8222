package ru.cn.peers;

import android.widget.ListView;

/**
 * The tablet's sort-order menu, which the D-pad can move focus into.
 */
public class SecondMenuFragmentTablet extends SecondMenuFragmentBase {

	/** Focuses the menu on its checked order. */
	public void focus() {
		ListView listView = getListView();
		listView.requestFocus();
		listView.setSelection(listView.getCheckedItemPosition());
	}
}
