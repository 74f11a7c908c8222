package ru.cn.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cn.start.Host;

/** The peers provider, served by PeersService once the service is bound. */
@RunWith(RobolectricTestRunner.class)
public class PeersContentProviderTest {

	@Test
	public void filmsComeFromPeersServiceOnceBound() throws Exception {
		Host.filmServer();
		Application app = RuntimeEnvironment.getApplication();
		Host.bind(app, PeersService.class);
		Uri uri = Uri.parse("content://ru.cn.peers/films?tags=horror&sort=popularity-d");
		// The first query comes before the service is bound; its cursor is told once it is.
		Cursor first = app.getContentResolver().query(uri, null, null, null, null);
		// An array, so the anonymous observer can set the flag.
		boolean[] changed = { false };
		first.registerContentObserver(new ContentObserver(null) {
			@Override
			public void onChange(boolean selfChange) {
				changed[0] = true;
			}
		});
		assertEquals(0, first.getCount());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(changed[0]);

		Cursor c = app.getContentResolver().query(uri, null, null, null, null);
		assertEquals(3, c.getCount());
		c.moveToFirst();
		// Rows follow sort=popularity-d, so the first is the most popular of the three.
		assertEquals("Nosferatu", c.getString(c.getColumnIndexOrThrow(PeersContentProvider.CURSOR_COLUMN_TITLE)));
		assertEquals("http://api.filmservice.example/films/xml/film/101?api-version=2",
				c.getString(c.getColumnIndexOrThrow(PeersContentProvider.CURSOR_COLUMN_URL)));
	}
}
