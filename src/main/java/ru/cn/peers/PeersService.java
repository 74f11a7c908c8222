package ru.cn.peers;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.List;

import ru.cn.api.films.FilmInfo;
import ru.cn.api.films.FilmsAPI;
import ru.cn.api.films.FilmsPage;
import ru.cn.api.films.SearchFilter;

/**
 * Talks to the film service for the peers provider (bound, getFilms) and for the phone and tablet
 * screens (started with operation 2: fetches one film and answers the caller's pending result with
 * it in the "film" extra).
 */
public class PeersService extends Service {

	private final IBinder binder = new MyBinder();

	public class MyBinder extends Binder {
		public PeersService getService() {
			return PeersService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/** The first page of films for the filter; null when the service cannot be read. */
	public List<FilmInfo> getFilms(SearchFilter filter) {
		try {
			FilmsPage page = FilmsAPI.getFilms(1, filter.tags, filter.sort, filter.q);
			return page == null ? null : page.items;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public int onStartCommand(final Intent intent, int flags, final int startId) {
		if (intent != null && intent.getIntExtra("operation", 0) == PeersContentProvider.REQUEST_FILM_DESCRIPTION) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					sendFilm(intent);
					stopSelf(startId);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	private void sendFilm(Intent request) {
		PendingIntent pendingIntent = request.getParcelableExtra("pintent");
		try {
			FilmInfo film = FilmsAPI.getFilm(request.getLongExtra("id", 0));
			pendingIntent.send(this, 0, new Intent().putExtra("film", film));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
