package ru.cn.player;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import ru.cn.api.films.FilmsContentProviderContract;
import ru.cn.peers.R;
import ru.cn.utils.Utils;

/**
 * Holds the video view and plays one file of a film: the film's files are read from the films
 * provider, and the chosen file's stream address comes from the local stream engine.
 */
public class SimplePlayerFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public interface SimplePlayerFragmentListener {
		void onFilmChanged(long filmId, int position);
	}

	private VideoView videoView;
	private SimplePlayerFragmentListener listener;
	private long filmId;
	private int position;
	private boolean hasAddress = false;
	private boolean playWanted = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_player_fragment, container, false);
		videoView = (VideoView) view.findViewById(R.id.video_view);
		// Keys go to the activity's top view, not to the video view that takes focus by itself.
		videoView.setFocusable(false);
		return view;
	}

	public void SetSimplePlayerFragmentListener(SimplePlayerFragmentListener listener) {
		this.listener = listener;
	}

	public void setMediaController(PlayerController controller) {
		controller.setMediaPlayer(videoView);
	}

	/** Reads the film's files; the player gets file number position once they arrive. */
	public void setFilm(long filmId, int position) {
		this.filmId = filmId;
		this.position = position;
		hasAddress = false;
		getLoaderManager().restartLoader(0, null, this);
	}

	/** Starts playback now, or as soon as the stream address is known. */
	public void play() {
		playWanted = true;
		if (hasAddress)
			videoView.start();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		return new CursorLoader(getActivity(), FilmsContentProviderContract.filmSeriesUri(filmId),
				null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		if (cursor == null || !cursor.moveToPosition(position))
			return;
		String magnet = cursor.getString(cursor.getColumnIndex("magnet"));
		videoView.setVideoURI(Uri.parse(Utils.getPlayUri(magnet, true)));
		hasAddress = true;
		if (playWanted)
			videoView.start();
		if (listener != null)
			listener.onFilmChanged(filmId, position);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
}
