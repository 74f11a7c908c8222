/*
 * Shows the sort orders as a single-choice list whose titles come from one resource array and
 * whose sort fields come from another, matched by position. A click checks the row and, if the
 * hosting activity implements OnOrderSelectedListener, passes it the field at that position. A
 * D-pad listener set with setDpadKeyListener gets right-key presses from the list.
 */
package ru.cn.peers;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import ru.cn.KeyListener;

/**
 * The sort-order menu: a picked order's sort field goes to the hosting activity, and D-pad right
 * goes to the listener set by the activity.
 */
public class SecondMenuFragmentBase extends ListFragment {

	public interface OnOrderSelectedListener {
		public void onOrderSelected(String sortField);
	}

	public interface DpadKeyListener {
		public void rightKeyPressed();
	}

	private String[] sortFields;
	private DpadKeyListener dpadKeyListener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The two arrays are parallel, since a clicked position indexes sortFields directly, so
		// sort_fields needs at least as many entries as sort_titles, in the same order.
		sortFields = getResources().getStringArray(R.array.sort_fields);
		setListAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1,
				getResources().getStringArray(R.array.sort_titles)));

		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnKeyListener(new KeyListener() {
			@Override
			protected boolean key(int keyCode, int action, int repeatCount) {
				// Other keys, and the right key while no listener is set, return false so the list
				// still handles them itself, for example up and down moving through the orders.
				if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT || dpadKeyListener == null)
					return false;
				// Both the down and the up event of the right key are consumed, but only the down
				// one fires the callback, so one press calls rightKeyPressed once.
				if (action == KeyEvent.ACTION_DOWN)
					dpadKeyListener.rightKeyPressed();
				return true;
			}
		});
	}

	public void setDpadKeyListener(DpadKeyListener listener) {
		dpadKeyListener = listener;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Checking the row keeps the chosen order highlighted, and the tablet's focus() reads this
		// checked position to return to it.
		l.setItemChecked(position, true);
		if (getActivity() instanceof OnOrderSelectedListener)
			((OnOrderSelectedListener) getActivity()).onOrderSelected(sortFields[position]);
	}
}
