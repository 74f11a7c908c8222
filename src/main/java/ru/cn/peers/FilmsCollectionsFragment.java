/*
 * Shows three film lists for one category, stacked vertically in a ScrollView under a title, each
 * held by a child FilmsListFragment with its own sort key. setCategory retags and reloads all
 * three lists and scrolls to the top. The category and title survive recreation through the
 * saved-state bundle. D-pad listeners on the inner lists move focus between neighbouring lists,
 * scroll each into view and pass left presses and film picks to the owner's listener. Focus flags
 * remember the last focused list so requestFocus can return there.
 */
package ru.cn.peers;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;

import ru.cn.NavigationKeyListener;

public class FilmsCollectionsFragment extends Fragment implements Focusable {

	/**
	 * Null until setCategory is called; saved and restored so a recreated fragment shows the same
	 * category.
	 */
	private String currentCategory = null;
	private String currentCategoryTitle = null;

	private FilmsListFragment filmsListFragmentNew;
	private FilmsListFragment filmsListFragmentBest;
	private FilmsListFragment filmsListFragmentPopular;
	private TextView titleView;
	ScrollView scrollView;
	private View wrapperNew;
	private View wrapperBest;
	private View wrapperPopular;
	private View filmsListFragmentNewView;
	private View filmsListFragmentBestView;
	private View filmsListFragmentPopularView;

	/**
	 * Set by the host; every use checks for null, so callbacks are dropped while it is unset.
	 */
	FilmsCollectionsFragmentListener listener = null;

	void setListener(FilmsCollectionsFragmentListener listener) {
		this.listener = listener;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Null values are stored as they are and come back through setCategory in onViewCreated.
		outState.putString("category", currentCategory);
		outState.putString("categoryTitle", currentCategoryTitle);
		super.onSaveInstanceState(outState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.films_collections_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		titleView = (TextView) view.findViewById(R.id.title);
		scrollView = (ScrollView) view.findViewById(R.id.scroll);
		wrapperNew = view.findViewById(R.id.wrapper_new);
		wrapperBest = view.findViewById(R.id.wrapper_best);
		wrapperPopular = view.findViewById(R.id.wrapper_popular);

		// Looks up the three list fragments in the fragment manager that holds this one; they and
		// their views must already exist here, because getView is dereferenced below.
		filmsListFragmentNew = (FilmsListFragment) getFragmentManager().findFragmentById(R.id.films_list_fragment_new);
		filmsListFragmentBest = (FilmsListFragment) getFragmentManager().findFragmentById(R.id.films_list_fragment_best);
		filmsListFragmentPopular = (FilmsListFragment) getFragmentManager().findFragmentById(
				R.id.films_list_fragment_popular);

		filmsListFragmentNew.setFilmsListFragmentListener(filmsListFragmentListener);
		filmsListFragmentBest.setFilmsListFragmentListener(filmsListFragmentListener);
		filmsListFragmentPopular.setFilmsListFragmentListener(filmsListFragmentListener);

		// Key listeners and focus go to each fragment's inner list view, not to the fragment's
		// root view.
		filmsListFragmentNewView = filmsListFragmentNew.getView().findViewById(android.R.id.list);
		filmsListFragmentBestView = filmsListFragmentBest.getView().findViewById(android.R.id.list);
		filmsListFragmentPopularView = filmsListFragmentPopular.getView().findViewById(android.R.id.list);

		// All three lists share the same category tags and differ only in these sort keys.
		filmsListFragmentNew.setSort("published-d");
		filmsListFragmentBest.setSort("rating-cn-d");
		filmsListFragmentPopular.setSort("popularity-d");

		filmsListFragmentNewView.setOnKeyListener(filmsListNewKeyListener);
		filmsListFragmentBestView.setOnKeyListener(filmsListBestKeyListener);
		filmsListFragmentPopularView.setOnKeyListener(filmsListPopularKeyListener);

		// Runs only on recreation; on first creation the lists stay untagged until setCategory is
		// called.
		if (savedInstanceState != null) {
			String category = savedInstanceState.getString("category");
			String categoryTitle = savedInstanceState.getString("categoryTitle");
			setCategory(category, categoryTitle);
		}
	}

	/**
	 * Needs onViewCreated to have run, since it uses titleView and the list fragments. Tags are
	 * set before reload so each reload fetches the new category.
	 */
	public void setCategory(String category, String title) {
		currentCategory = category;
		currentCategoryTitle = title;
		titleView.setText(title);
		filmsListFragmentNew.setTags(category);
		filmsListFragmentBest.setTags(category);
		filmsListFragmentPopular.setTags(category);
		filmsListFragmentNew.reload();
		filmsListFragmentBest.reload();
		filmsListFragmentPopular.reload();

		// Returns to the top so the new category opens at the first list.
		scrollView.scrollTo(0, 0);
	}

	public String getCategory() {
		return currentCategory;
	}

	/**
	 * Passes film picks from any of the three lists to the host listener.
	 */
	FilmsListFragment.FilmsListFragmentListener filmsListFragmentListener = new FilmsListFragment.FilmsListFragmentListener() {
		@Override
		public void onFilmSelected(long filmId) {
			if (listener != null)
				listener.onFilmSelected(filmId);
		}
	};

	/**
	 * Left and right move the grid's selection along the list, film by film across its rows; only
	 * left from the first film goes on to the callbacks.
	 */
	private static class FilmsListKeyListener extends NavigationKeyListener {
		@Override
		public boolean onKey(View view, int keyCode, KeyEvent event) {
			AdapterView<?> list = (AdapterView<?>) view;
			int next = list.getSelectedItemPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
			boolean along = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
			if (!along || next < 0 || next >= list.getCount())
				return super.onKey(view, keyCode, event);
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				list.setSelection(next);
			return true;
		}
	}

	/**
	 * Down from the first list moves focus to the second; this list has no up override.
	 */
	private NavigationKeyListener filmsListNewKeyListener = new FilmsListKeyListener() {

		@Override
		protected void uniqueKeyDown() {
			requestFocusOnBest();
		}

		@Override
		protected void uniqueKeyLeft() {
			if (listener != null)
				listener.onKeyLeft();
		}
	};

	/**
	 * The middle list moves focus up or down to its neighbours.
	 */
	private NavigationKeyListener filmsListBestKeyListener = new FilmsListKeyListener() {

		@Override
		protected void uniqueKeyDown() {
			requestFocusOnPopular();
		}

		@Override
		protected void uniqueKeyUp() {
			requestFocusOnNew();
		}

		@Override
		protected void uniqueKeyLeft() {
			if (listener != null)
				listener.onKeyLeft();
		}
	};

	/**
	 * The last list has no down override.
	 */
	private NavigationKeyListener filmsListPopularKeyListener = new FilmsListKeyListener() {
		@Override
		protected void uniqueKeyUp() {
			requestFocusOnBest();
		}

		@Override
		protected void uniqueKeyLeft() {
			if (listener != null)
				listener.onKeyLeft();
		}
	};

	/**
	 * At most one flag is true; when all are false, requestFocus goes to the first list.
	 */
	private boolean focusOnNew = false;
	private boolean focusOnBest = false;
	private boolean focusOnPopular = false;

	private boolean requestFocusOnNew() {
		focusOnNew = true;
		focusOnBest = false;
		focusOnPopular = false;
		// The first list sits at the top, so scrolling to 0 brings it into view.
		scrollView.scrollTo(0, 0);
		return filmsListFragmentNewView.requestFocus();
	}

	private boolean requestFocusOnBest() {
		focusOnNew = false;
		focusOnBest = true;
		focusOnPopular = false;
		// center the "best" block within the scroll view
		int viewCenter = wrapperBest.getTop() + wrapperBest.getHeight() / 2;
		int scrollCenter = scrollView.getHeight() / 2;
		// Example: a block top of 600, a block height of 400 and a scroll view height of 800 give
		// 800 - 400 = 400 as the offset.
		scrollView.scrollTo(0, viewCenter - scrollCenter);
		return filmsListFragmentBestView.requestFocus();
	}

	private boolean requestFocusOnPopular() {
		focusOnNew = false;
		focusOnBest = false;
		focusOnPopular = true;
		// ScrollView clamps the offset to its maximum, so scrolling to the block's bottom edge
		// shows the end of the content.
		scrollView.scrollTo(0, wrapperPopular.getBottom());
		return filmsListFragmentPopularView.requestFocus();
	}

	@Override
	public boolean requestFocus() {
		// Returns focus to the list that held it last; only one flag is set at a time, so the
		// order of the checks does not matter.
		return focusOnBest ? requestFocusOnBest() : focusOnPopular ? requestFocusOnPopular() : requestFocusOnNew();
	}

	/**
	 * Implemented by the host to receive left presses from any list and the ids of picked films.
	 */
	public interface FilmsCollectionsFragmentListener {
		void onKeyLeft();

		void onFilmSelected(long filmId);
	}
}
