/*
 * Fills the same views by one of two paths: five CursorLoaders keyed by filmId, or showFilm from a
 * FilmInfo. Both setters only store their value until the views exist; onViewCreated then picks
 * the loader path when filmId is at least 0, else showFilm. Whether a FilmFragmentListener is set
 * decides where picked files and D-pad left go.
 */
package ru.cn.peers;

import android.database.Cursor;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.cn.api.films.FilmInfo;
import ru.cn.api.films.FilmsContentProviderContract;

/**
 * A film's details and its files. On the TV screen setFilm(long) loads them from the films
 * provider, a picked file goes to the FilmFragmentListener and D-pad left to its keyLeft. On the
 * phone and tablet screens setFilm(FilmInfo) shows the film PeersService sent back and a picked file
 * plays through the hosting MainActivityBase.
 */
public class FilmFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Focusable {

	public interface FilmFragmentListener {
		void keyLeft();

		void fileSelected(long filmId, int index);
	}

	/**
	 * Ids must stay contiguous from LOADER_INFO to LOADER_SERIES: startLoaders loops over that
	 * range and onCreateLoader treats any other id as the series.
	 */
	private static final int LOADER_INFO = 0;
	private static final int LOADER_DIRECTORS = 1;
	private static final int LOADER_ACTORS = 2;
	private static final int LOADER_RATINGS = 3;
	private static final int LOADER_SERIES = 4;

	/**
	 * Non-null only on the TV screen, where it receives file picks and D-pad left.
	 */
	private FilmFragmentListener listener = null;
	/** The film the loaders show; -1 while none is set. */
	private long filmId = -1;
	/** The film PeersService sent back, on the phone and tablet screens. */
	private FilmInfo film = null;

	private TextView titleView;
	private TextView yearView;
	private TextView descriptionView;
	private TextView directorsView;
	private TextView actorsView;
	private TextView ratingsView;
	private ListView filesView;
	private SimpleCursorAdapter seriesAdapter;

	public void setFilmFragmentListener(FilmFragmentListener listener) {
		this.listener = listener;
	}

	/**
	 * Called before the views exist, this only stores the id; onViewCreated starts the loaders.
	 */
	public void setFilm(long filmId) {
		this.filmId = filmId;
		if (filesView != null)
			startLoaders();
	}

	/** Shows the film, or clears the details when it is null. */
	public void setFilm(FilmInfo film) {
		// As with the id, display waits for onViewCreated if the views are not built yet.
		this.film = film;
		if (filesView != null)
			showFilm();
	}

	public FilmInfo getFilm() {
		return film;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated film layer shows the same film.
		if (savedInstanceState != null)
			film = savedInstanceState.getParcelable("film");
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("film", film);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.film_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		titleView = (TextView) view.findViewById(R.id.title);
		yearView = (TextView) view.findViewById(R.id.year);
		descriptionView = (TextView) view.findViewById(R.id.description);
		directorsView = (TextView) view.findViewById(R.id.directors);
		actorsView = (TextView) view.findViewById(R.id.actors);
		ratingsView = (TextView) view.findViewById(R.id.ratings);
		filesView = (ListView) view.findViewById(R.id.files);

		// Starts without a cursor until the series loader delivers one. That cursor needs an _id
		// column, as CursorAdapter requires, and its "title" goes to text1.
		seriesAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_1, null,
				new String[] { "title" }, new int[] { android.R.id.text1 }, 0);

		filesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The listener gets the film id with the row index. Without it, the index picks
				// from film.series, in the order showFilm listed the files.
				if (listener != null) {
					listener.fileSelected(filmId, position);
				} else if (film != null) {
					FilmInfo.Series file = film.series.get(position);
					((MainActivityBase) getActivity()).playFilm(file.magnet, file.title);
				}
			}
		});
		// Set on both the root and the list because focus may rest on either.
		view.setOnKeyListener(keyLeftListener);
		filesView.setOnKeyListener(keyLeftListener);

		// With no id and no film, showFilm blanks every view and the list.
		if (filmId >= 0)
			startLoaders();
		else
			showFilm();
		// On the TV screen it takes focus from the lists it covers; focus moves to the files once
		// they arrive.
		if (listener != null)
			view.requestFocus();
	}

	private View.OnKeyListener keyLeftListener = new View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// When a listener is set, every D-pad left event is consumed, so the list never acts
			// on it. Only the first down calls keyLeft, so holding the key fires once.
			if (keyCode != KeyEvent.KEYCODE_DPAD_LEFT || listener == null)
				return false;
			if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
				listener.keyLeft();
			return true;
		}
	};

	@Override
	public boolean requestFocus() {
		// Falls back to the root view when the files list does not take focus.
		return filesView.requestFocus() || getView().requestFocus();
	}

	private void startLoaders() {
		// Restores the cursor adapter, since showFilm may have put an ArrayAdapter on the list.
		filesView.setAdapter(seriesAdapter);
		LoaderManager lm = getLoaderManager();
		// restartLoader rather than initLoader, so a new filmId discards the previous film's
		// results.
		for (int id = LOADER_INFO; id <= LOADER_SERIES; id++)
			lm.restartLoader(id, null, this);
	}

	private void showFilm() {
		List<String> files = new ArrayList<String>();
		if (film == null) {
			showInfo("", "", "");
			directorsView.setText("");
			actorsView.setText("");
			ratingsView.setText("");
		} else {
			// A year of 0 is shown blank.
			showInfo(film.title, film.year == 0 ? "" : String.valueOf(film.year), film.description);
			List<String> names = new ArrayList<String>();
			for (FilmInfo.Director d : film.directors)
				names.add(d.title);
			showList(directorsView, R.string.film_directors, names);
			names = new ArrayList<String>();
			for (FilmInfo.Actor a : film.actors)
				names.add(a.title);
			showList(actorsView, R.string.film_actors, names);
			names = new ArrayList<String>();
			for (FilmInfo.Rating r : film.ratings)
				names.add(getString(R.string.film_rating, r.title, String.valueOf(r.rank), r.max, r.count));
			showList(ratingsView, R.string.film_ratings, names);
			for (FilmInfo.Series s : film.series)
				files.add(s.title);
		}
		filesView.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, files));
	}

	private void showInfo(String title, String year, String description) {
		titleView.setText(title);
		yearView.setText(year);
		descriptionView.setText(description);
	}

	/** Shows the names after their label, or nothing when there are none. */
	private void showList(TextView view, int label, List<String> names) {
		StringBuilder b = new StringBuilder();
		for (String name : names) {
			if (b.length() > 0)
				b.append(", ");
			b.append(name);
		}
		// The joined names fill the label's format, e.g. ["A", "B"] becomes "A, B".
		view.setText(names.isEmpty() ? "" : getString(label, b));
	}

	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<String>();
		// Rewinds first, since a redelivered cursor may already sit past its last row.
		for (c.moveToPosition(-1); c.moveToNext();)
			values.add(c.getString(c.getColumnIndex(name)));
		return values;
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		switch (id) {
		case LOADER_INFO:
			return new CursorLoader(getActivity(), FilmsContentProviderContract.filmInfoUri(filmId), null, null, null, null);
		case LOADER_DIRECTORS:
			return new CursorLoader(getActivity(), FilmsContentProviderContract.filmDirectorsUri(filmId), null, null, null, null);
		case LOADER_ACTORS:
			return new CursorLoader(getActivity(), FilmsContentProviderContract.filmActorsUri(filmId), null, null, null, null);
		case LOADER_RATINGS:
			return new CursorLoader(getActivity(), FilmsContentProviderContract.filmRatingsUri(filmId), null, null, null, null);
		default:
			return new CursorLoader(getActivity(), FilmsContentProviderContract.filmSeriesUri(filmId), null, null, null, null);
		}
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
		// A null cursor leaves the views as they are.
		if (c == null)
			return;
		switch (loader.getId()) {
		case LOADER_INFO:
			// Only the first row of the info cursor is read.
			if (c.moveToFirst())
				showInfo(c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("year")),
						c.getString(c.getColumnIndex("description")));
			break;
		case LOADER_DIRECTORS:
			showList(directorsView, R.string.film_directors, column(c, "title"));
			break;
		case LOADER_ACTORS:
			showList(actorsView, R.string.film_actors, column(c, "title"));
			break;
		case LOADER_RATINGS:
			List<String> ratings = new ArrayList<String>();
			for (c.moveToPosition(-1); c.moveToNext();)
				ratings.add(getString(R.string.film_rating, c.getString(c.getColumnIndex("title")),
						c.getString(c.getColumnIndex("rank")), c.getInt(c.getColumnIndex("max")),
						c.getInt(c.getColumnIndex("count"))));
			showList(ratingsView, R.string.film_ratings, ratings);
			break;
		case LOADER_SERIES:
			// swapCursor leaves the cursor open for the loader, which owns and closes it.
			seriesAdapter.swapCursor(c);
			// Moves focus onto the files only if the fragment already holds it, as the TV screen
			// requests in onViewCreated.
			if (getView().hasFocus())
				filesView.requestFocus();
			break;
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the series cursor is kept by an adapter; the other loaders' data was copied into
		// text views.
		if (loader.getId() == LOADER_SERIES)
			seriesAdapter.swapCursor(null);
	}
}
