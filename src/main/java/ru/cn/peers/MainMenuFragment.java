package ru.cn.peers;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.cn.CustomListFragment;

/**
 * The main menu: the film categories (tag names with titles, from resources) and, on the TV screen,
 * a Search entry. A pick, by click or by moving the selection with selectNext/selectPrev, goes to
 * the MainMenuFragmentListener, and to the hosting activity when it is an
 * OnCategorySelectedListener; keys from the list go to a hosting OnMainMenuRightKeyPressedListener.
 */
public class MainMenuFragment extends CustomListFragment {

	public interface MainMenuFragmentListener {
		void onCategorySelected(String tag, String title);

		void onSearchSelected();
	}

	public interface OnCategorySelectedListener {
		void onCategorySelected(String category);
	}

	public interface OnMainMenuRightKeyPressedListener {
		boolean onMainMenuKeyPressed(int keyCode);
	}

	private static final int ITEM_HEIGHT_DP = 48;

	private String[] tags;
	private String[] titles;
	/** The phone and tablet screens search from their action bar, so only the TV screen has the entry. */
	private boolean hasSearch;
	private MainMenuFragmentListener listener = null;

	public void setMainMenuFragmentListener(MainMenuFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tags = getResources().getStringArray(R.array.main_menu_tags);
		titles = getResources().getStringArray(R.array.main_menu_titles);
		hasSearch = !(getActivity() instanceof OnCategorySelectedListener);

		List<String> items = new ArrayList<String>(Arrays.asList(titles));
		if (hasSearch)
			items.add(getString(R.string.main_menu_search));
		setListAdapter(new ArrayAdapter<String>(getActivity(), R.layout.main_menu_fragment_item, items));
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		Activity activity = getActivity();
		if (activity instanceof OnMainMenuRightKeyPressedListener) {
			final OnMainMenuRightKeyPressedListener keyListener = (OnMainMenuRightKeyPressedListener) activity;
			getListView().setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					return event.getAction() == KeyEvent.ACTION_DOWN && keyListener.onMainMenuKeyPressed(keyCode);
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The phone and tablet screens open on the first category, with its title.
		if (savedInstanceState == null && getActivity() instanceof MainActivityBase)
			((MainActivityBase) getActivity()).setTags(tags[0], titles[0]);
	}

	@Override
	protected int getItemHeight() {
		return ITEM_HEIGHT_DP;
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		pick(position);
	}

	@Override
	public boolean selectNext() {
		return super.selectNext() && pickSelected();
	}

	@Override
	public boolean selectPrev() {
		return super.selectPrev() && pickSelected();
	}

	/** Selects and picks the first category. */
	public void selectDefaultItem() {
		selectPosition(0);
		pick(0);
	}

	/** Selects and checks the category's row without picking it: it is the one already shown. */
	public void selectCategory(String tag) {
		int position = Arrays.asList(tags).indexOf(tag);
		if (position >= 0) {
			selectPosition(position);
			getListView().setItemChecked(position, true);
		}
	}

	public boolean requestFocus() {
		return getListView().requestFocus();
	}

	private boolean pickSelected() {
		int position = getListView().getSelectedItemPosition();
		if (position != ListView.INVALID_POSITION)
			pick(position);
		return true;
	}

	private void pick(int position) {
		getListView().setItemChecked(position, true);
		if (position >= tags.length) {
			if (listener != null)
				listener.onSearchSelected();
			return;
		}
		if (listener != null)
			listener.onCategorySelected(tags[position], titles[position]);
		if (getActivity() instanceof OnCategorySelectedListener)
			((OnCategorySelectedListener) getActivity()).onCategorySelected(tags[position]);
	}
}
