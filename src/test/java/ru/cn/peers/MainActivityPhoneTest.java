/*
 * Tests the phone screen and the helpers the tablet test reuses. The start method binds the film,
 * Pikachu, UPnP and Peers services before building the activity. Opening a film goes through a
 * started PeersService request whose result comes back to onActivityResult through a broadcast
 * pending intent. The tests cover the sliding layers for the list and the film, search, Share,
 * Exit, the outside player used when no TV is known, and the registry check on a new connection
 * and on a registry that never answers.
 */
package ru.cn.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AdapterView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;

import ru.cn.dlna.MyUpnpService;
import ru.cn.peers.views.SlidingLayer;
import ru.cn.pikachu.PikachuService;
import ru.cn.registry.RegistryInfoChecker;
import ru.cn.start.Host;

/**
 * The phone screen and what both screens share: Share, Exit, playing a file with no TV known and
 * the registry check on a regained connection.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityPhoneTest {

	/**
	 * Static so that openFilm, which is also called from the tablet test, can run requests on the
	 * service the last start call bound.
	 */
	private static PeersService peersService;
	private ActivityController<MainActivityPhone> controller;
	private MainActivityPhone activity;

	/** Binds the services as Android would, then creates the screen. */
	static <T extends Activity> ActivityController<T> start(Class<T> screen) throws Exception {
		// Everything is bound before the activity is built, so the screen sees the services as
		// soon as it is created.
		Host.filmServer();
		PeersApplication app = (PeersApplication) RuntimeEnvironment.getApplication();
		Host.bind(app, PikachuService.class);
		Host.bind(app, MyUpnpService.class);
		peersService = Host.bind(app, PeersService.class);
		// setup takes the activity through creation, start and resume, so menus and fragments
		// exist when the tests begin.
		return Robolectric.buildActivity(screen).setup();
	}

	/** Idles the main looper, with short sleeps for the loaders' threads, until the check holds. */
	static void await(Callable<Boolean> check) throws Exception {
		// Up to 200 rounds of idling and 50 ms sleeps, about 10 s; the final assert reports a
		// check that never held.
		for (int i = 0; i < 200 && !check.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		assertTrue(check.call());
	}

	static void click(AdapterView<?> view, int position) {
		// Passes the adapter's own id for the position, then idles so work the click posts to the
		// main looper has run.
		view.performItemClick(null, position, view.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AdapterView<?> list(MainActivityBase a) {
		return (AdapterView<?>) a.filmsListFragment.getView().findViewById(android.R.id.list);
	}

	/** Waits for the film list to show these titles, in this order. */
	static void awaitList(final MainActivityBase a, String... titles) throws Exception {
		// The check needs the exact titles in the exact order; an extra or missing row fails it.
		final List<String> expected = Arrays.asList(titles);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				AdapterView<?> list = list(a);
				List<String> shown = new ArrayList<String>();
				for (int i = 0; i < list.getCount(); i++) {
					Cursor c = (Cursor) list.getItemAtPosition(i);
					// Each list item is the cursor moved to that row, so the title column is read
					// straight from it.
					shown.add(c.getString(c.getColumnIndex("title")));
				}
				return shown.equals(expected);
			}
		});
	}

	/**
	 * Picks the list's film at the position. Robolectric makes no pending result for the activity,
	 * so, as Android would, the started PeersService request runs with a pending intent whose
	 * delivery reaches the activity's onActivityResult.
	 */
	static void openFilm(final MainActivityBase a, int position, final String title) throws Exception {
		// The click must start a PeersService request; the loop skips other started services, and
		// it runs out with a null intent if none was started.
		click(list(a), position);
		Intent request;
		do
			request = shadowOf(a.getApplication()).getNextStartedService();
		while (!request.getComponent().getClassName().equals(PeersService.class.getName()));
		// The receiver is registered before the pending intent is attached, so the service's
		// answer cannot arrive with no one listening.
		a.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The result code is the one PeersService sends, 0.
				a.onActivityResult(PeersContentProvider.REQUEST_FILM_DESCRIPTION, 0, intent);
			}
		}, new IntentFilter("pending-result"), Context.RECEIVER_NOT_EXPORTED);
		// Mutable so the service can add its result extras when it sends the intent; setPackage
		// keeps the broadcast inside this app.
		request.putExtra("pintent", PendingIntent.getBroadcast(a, 0, new Intent("pending-result").setPackage(a.getPackageName()),
				PendingIntent.FLAG_MUTABLE));
		// Runs the request directly on the bound service, since Robolectric does not start
		// services by itself.
		peersService.onStartCommand(request, 0, 1);
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The film counts as open once the film fragment's title shows the expected one.
				return text(a, R.id.filmFragment, R.id.title).equals(title);
			}
		});
	}

	/** The screen's action-bar menu, as its onCreateOptionsMenu kept it. */
	static Menu menu(MainActivityBase a) throws Exception {
		Field field = MainActivityBase.class.getDeclaredField("menu");
		field.setAccessible(true);
		return (Menu) field.get(a);
	}

	static String text(Activity a, int parent, int id) {
		// Looking up inside the parent view picks the right TextView where the same id is used
		// elsewhere on screen.
		return ((TextView) a.findViewById(parent).findViewById(id)).getText().toString();
	}

	private SlidingLayer slider(int id) {
		return (SlidingLayer) activity.findViewById(id);
	}

	private void back() {
		// Both the down and the up event are sent, as a real key press does, and then the main
		// looper is idled so the screen has reacted before any check.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void setUp() throws Exception {
		controller = start(MainActivityPhone.class);
		activity = controller.get();
	}

	@Test
	public void menusSearchFilmLayerBackAndRecreation() throws Exception {
		assertFalse(slider(R.id.filmsListSlider).isShown() || slider(R.id.filmSlider).isShown());
		// Main menu position 1 opens the list layer with its films; second menu position 2 then
		// changes their order.
		click(activity.mainMenuFragment.getListView(), 1);
		awaitList(activity, "The General", "The Kid", "Sherlock Jr.", "Safety Last!");
		assertTrue(slider(R.id.filmsListSlider).isOpened());
		click(activity.secondMenuFragment.getListView(), 2);
		awaitList(activity, "The Kid", "The General", "Safety Last!", "Sherlock Jr.");

		((SearchView) menu(activity).findItem(1).getActionView()).setQuery("lost", true);
		awaitList(activity, "The Lost World");

		openFilm(activity, 0, "The Lost World");
		assertTrue(slider(R.id.filmSlider).isOpened());
		assertTrue(text(activity, R.id.filmFragment, R.id.directors).contains("Harry O. Hoyt"));

		// After recreation both layers must reopen and the list and film must be restored without
		// being picked again.
		activity = controller.recreate().get();
		assertTrue(slider(R.id.filmSlider).isOpened());
		assertTrue(slider(R.id.filmsListSlider).isOpened());
		awaitList(activity, "The Lost World");
		assertEquals("The Lost World", text(activity, R.id.filmFragment, R.id.title));
		// Item 3 is Share; the chooser carries the send intent in EXTRA_INTENT.
		menu(activity).performIdentifierAction(3, 0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("I like The Lost World "));
		// Back closes the film layer first, then the list layer, and the activity stays alive
		// after both.
		back();
		assertFalse(slider(R.id.filmSlider).isOpened());
		assertTrue(slider(R.id.filmsListSlider).isOpened());
		back();
		assertFalse(slider(R.id.filmsListSlider).isOpened());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void shareOffersTheOpenFilmsTextAndLink() throws Exception {
		click(activity.mainMenuFragment.getListView(), 5);
		awaitList(activity, "Les Vampires", "The Perils of Pauline");
		// Share is only added once a film is open.
		assertNull(menu(activity).findItem(3));
		openFilm(activity, 0, "Les Vampires");
		menu(activity).performIdentifierAction(3, 0);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("I like Les Vampires http://peers.example/entities/110", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareWaitsForTheFilmAndANewCategoryClosesTheFilmLayer() throws Exception {
		click(activity.mainMenuFragment.getListView(), 5);
		awaitList(activity, "Les Vampires", "The Perils of Pauline");
		// Clicking the list without running the PeersService request opens the film layer but
		// loads no film, so Share starts nothing.
		click(list(activity), 1);
		assertTrue(slider(R.id.filmSlider).isShown());
		menu(activity).performIdentifierAction(3, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// Choosing a new category closes the film layer and removes Share again.
		click(activity.mainMenuFragment.getListView(), 4);
		assertFalse(slider(R.id.filmSlider).isShown());
		assertNull(menu(activity).findItem(3));
		awaitList(activity, "Metropolis", "A Trip to the Moon", "The Lost World");
	}

	@Test
	public void exitStopsPikachuAndFinishes() throws Exception {
		// Item 2 is Exit: it unbinds exactly one service connection and finishes the activity.
		menu(activity).performIdentifierAction(2, 0);
		assertEquals(1, shadowOf(activity.getApplication()).getUnboundServiceConnections().size());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aFileWithNoTvGoesToAnOutsidePlayer() throws Exception {
		click(activity.mainMenuFragment.getListView(), 3);
		awaitList(activity, "Nosferatu", "The Cabinet of Dr. Caligari", "The Phantom of the Opera");
		openFilm(activity, 0, "Nosferatu");
		click((AdapterView<?>) activity.findViewById(R.id.files), 0);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("video/*", view.getType());
		assertTrue(view.getDataString().startsWith("http://127.0.0.1:8621/stream?token="));
		// The stream URL carries the file's magnet link in its file parameter.
		assertEquals("magnet:?xt=urn:btih:1010000000000000000000000000000000000101", view.getData().getQueryParameter("file"));
		assertEquals("Nosferatu", view.getStringExtra("title"));
	}

	@Test
	public void aRegainedConnectionStoresTheRegistryInfo() throws Exception {
		final PeersApplication app = (PeersApplication) activity.getApplication();
		// Cleared first so the wait below only passes once the broadcast has stored new registry
		// info.
		app.registryInfo = null;
		// Robolectric's active network is a connected one.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return app.registryInfo != null;
			}
		});
		assertTrue(app.registryInfo.document.startsWith("<Registry>"));
	}

	@Test
	public void aRegistryThatNeverAnswersGivesUpAfterTheTimeouts() throws Exception {
		String port = System.getProperty("http.proxyPort");
		// The socket is bound but never accepts, so requests sent through it get no answer until
		// they time out.
		try (ServerSocket silent = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
			long start = System.currentTimeMillis();
			assertNull(new RegistryInfoChecker().execute().get(30, TimeUnit.SECONDS));
			// Requires the checker's timeouts to take at least 20 s in total before it gives up
			// with null; the 30 s limit on get keeps the test from hanging.
			assertTrue(System.currentTimeMillis() - start >= 20000);
		} finally {
			System.setProperty("http.proxyPort", port);
		}
	}
}
