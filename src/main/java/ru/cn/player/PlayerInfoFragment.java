/*
 * setFilm stores the film id and file position, clears both titles and restarts two loaders.
 * onCreateLoader picks the film-info URI or the series URI by loader id, and onLoadFinished writes
 * the "title" column of the matching row into the matching view. setFilm touches the text views,
 * so it has to be called after onCreateView.
 */
package ru.cn.player;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.cn.api.films.FilmsContentProviderContract;
import ru.cn.peers.R;

/**
 * The player's info overlay: the film's title and the title of the file being played, both read
 * from the films provider.
 */
public class PlayerInfoFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Loader ids, used again in onLoadFinished to decide which view gets the title.
	 */
	private static final int LOADER_FILM = 0;
	private static final int LOADER_FILES = 1;

	private TextView filmTitle;
	private TextView fileTitle;
	private long filmId;
	private int position;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player_info_fragment, container, false);
		filmTitle = (TextView) view.findViewById(R.id.film_title);
		fileTitle = (TextView) view.findViewById(R.id.file_title);
		return view;
	}

	public void setFilm(long filmId, int position) {
		this.filmId = filmId;
		this.position = position;
		// Clearing first keeps the previous film's titles from showing while the new queries run.
		filmTitle.setText(null);
		fileTitle.setText(null);
		// restartLoader, not initLoader, so loaders that already exist query the new filmId
		// instead of returning their old results.
		getLoaderManager().restartLoader(LOADER_FILM, null, this);
		getLoaderManager().restartLoader(LOADER_FILES, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), id == LOADER_FILM ? FilmsContentProviderContract.filmInfoUri(filmId)
				: FilmsContentProviderContract.filmSeriesUri(filmId), null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		boolean film = loader.getId() == LOADER_FILM;
		// The film cursor is read at its first row, and the series cursor at the file's position,
		// so position 2 gives the third file. A null cursor or a missing row leaves that view
		// blank.
		if (cursor == null || !cursor.moveToPosition(film ? 0 : position))
			return;
		String title = cursor.getString(cursor.getColumnIndex("title"));
		(film ? filmTitle : fileTitle).setText(title);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
