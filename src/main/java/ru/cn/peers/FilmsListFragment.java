package ru.cn.peers;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.cn.api.films.FilmsContentProviderContract;
import ru.cn.api.films.SearchFilter;

/**
 * A film list for one filter (tags, sort, query), loaded page by page from the films provider
 * with a CursorLoader. On the TV screen a FilmsListFragmentListener is set: the owner sets the filter
 * and calls reload, and picked films go to the listener. On the phone and tablet screens each new
 * filter shows at once, the list has its own search box whose submitted query goes to the
 * SearchListener, and a picked film opens in the hosting MainActivityBase.
 */
public class FilmsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public interface FilmsListFragmentListener {
		void onFilmSelected(long filmId);
	}

	public interface SearchListener {
		void readyToSearch(String query);
	}

	public interface OnFilmsListLeftKeyPressedListener {
		boolean onFilmsListLeftKeyPressed();
	}

	private SearchFilter searchFilter;
	/** Both stay -1 until the first cursor arrives, so no next page is asked for before it. */
	private int page = -1;
	private int pagesCount = -1;

	private FilmsListAdapter adapter;
	private EditText searchEditText;
	private TextView titleView;
	private GridView list;
	private ProgressBar progress;

	private FilmsListFragmentListener filmsListFragmentListener = null;
	private SearchListener searchListener = null;

	public void setFilmsListFragmentListener(FilmsListFragmentListener listener) {
		filmsListFragmentListener = listener;
	}

	public void setSearchListener(SearchListener listener) {
		searchListener = listener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		searchFilter = new SearchFilter();
		if (savedInstanceState != null) {
			searchFilter.tags = savedInstanceState.getString("tags");
			searchFilter.sort = savedInstanceState.getString("sort");
			searchFilter.q = savedInstanceState.getString("q");
		}

		adapter = new FilmsListAdapter(getActivity(), R.layout.films_list_fragment_item) {
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				View ret = super.getView(position, view, parent);
				// Reaching the last item asks the provider for the next page.
				if (page != pagesCount && position == getCount() - 1) {
					Uri uri = FilmsContentProviderContract.filmsUri(searchFilter.tags, searchFilter.sort, searchFilter.q);
					getActivity().getContentResolver().notifyChange(uri, null);
				}
				return ret;
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.films_list_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView = (TextView) view.findViewById(R.id.list_title);
		progress = (ProgressBar) view.findViewById(R.id.progress);

		searchEditText = (EditText) view.findViewById(R.id.search_edit_text);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter comes here on its down and on its up event: one search for both.
				if (searchListener != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
					searchListener.readyToSearch(v.getText().toString());
				return true;
			}
		});

		list = (GridView) view.findViewById(android.R.id.list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor c = (Cursor) adapter.getItem(position);
				long filmId = c.getLong(c.getColumnIndex("_id"));
				if (filmsListFragmentListener != null)
					filmsListFragmentListener.onFilmSelected(filmId);
				else
					// PeersService fetches the film by its id; nothing reads the URL.
					((MainActivityBase) getActivity()).showFilmFragment(filmId, null);
			}
		});

		Activity activity = getActivity();
		if (activity instanceof OnFilmsListLeftKeyPressedListener) {
			final OnFilmsListLeftKeyPressedListener keyListener = (OnFilmsListLeftKeyPressedListener) activity;
			list.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT || event.getAction() != KeyEvent.ACTION_DOWN)
						return false;
					// The grid moves its selection left first; from its first column the press
					// goes to the host.
					return list.onKeyDown(keyCode, event) || keyListener.onFilmsListLeftKeyPressed();
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// A recreated list shows its filter's films again, from the loader kept across the change
		// when there is one; the TV owner sets its lists up by itself.
		if (savedInstanceState != null && filmsListFragmentListener == null) {
			showTitle(savedInstanceState.getString("title"));
			getLoaderManager().initLoader(0, null, this);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("tags", searchFilter.tags);
		outState.putString("sort", searchFilter.sort);
		outState.putString("q", searchFilter.q);
		if (titleView.getVisibility() == View.VISIBLE)
			outState.putString("title", titleView.getText().toString());
	}

	/** Empties the list and loads the first page for the current filter. */
	public void reload() {
		page = -1;
		pagesCount = -1;
		adapter.swapCursor(null);
		progress.setVisibility(View.VISIBLE);
		getLoaderManager().restartLoader(0, null, this);
	}

	/** A category: it replaces any search query. */
	public void setTags(String tags) {
		searchFilter.tags = tags;
		searchFilter.q = null;
		showTitle(null);
		showNewList();
	}

	public void setTags(String tags, String title) {
		setTags(tags);
		showTitle(title);
	}

	/** A search goes through all films, whatever category was shown. */
	public void setQueryString(String q) {
		searchFilter.q = q;
		searchFilter.tags = null;
		showTitle(null);
		showNewList();
	}

	public void setSort(String sort) {
		searchFilter.sort = sort;
		showNewList();
	}

	/** The TV owner reloads by itself once the filter is complete. */
	private void showNewList() {
		if (filmsListFragmentListener == null)
			reload();
	}

	private void showTitle(String title) {
		titleView.setText(title);
		titleView.setVisibility(title == null ? View.GONE : View.VISIBLE);
	}

	public void showSearch() {
		searchEditText.setVisibility(View.VISIBLE);
		searchEditText.requestFocus();
	}

	public void hideSearch() {
		searchEditText.setVisibility(View.GONE);
	}

	public boolean isSearchVisible() {
		return searchEditText.getVisibility() == View.VISIBLE;
	}

	public void clearSearch() {
		searchEditText.setText("");
	}

	public void setFocus() {
		list.requestFocus();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Uri uri = FilmsContentProviderContract.filmsUri(searchFilter.tags, searchFilter.sort, searchFilter.q);
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		progress.setVisibility(View.GONE);
		if (cursor != null && cursor.getExtras() != null) {
			page = cursor.getExtras().getInt("page");
			pagesCount = cursor.getExtras().getInt("pagesCount");
		}
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}
}
