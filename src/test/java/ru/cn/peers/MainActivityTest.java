/*
 * Drives MainActivity under Robolectric in a landscape TV-sized configuration, with Host's film
 * server and PikachuService set up before each activity is built. Tests act through D-pad key
 * events, item clicks and back presses, then read what the fragments show through their list
 * adapters' cursors. Loaders finish off the main thread, so every check on loaded content goes
 * through until, which idles the main looper and polls for up to ten seconds. key and the explicit
 * idle calls after clicks and back presses run fragment transactions and focus changes before
 * anything is asserted.
 */
package ru.cn.peers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import ru.cn.pikachu.PikachuService;
import ru.cn.start.Host;

/**
 * Start, categories, D-pad, search and a film on the TV screen, as the program joins them, against
 * the film-service stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television")
public class MainActivityTest {

	/**
	 * Kept so the recreation test can rebuild the same activity through it.
	 */
	ActivityController<MainActivity> controller;
	MainActivity activity;
	/**
	 * The ListView inside the main menu fragment, where row 6 is Search; after recreation it must
	 * be looked up again, because the old view belonged to the destroyed activity.
	 */
	ListView menu;

	/**
	 * Runs before each test; it returns only once the popular list has a title, so every test
	 * begins with the default category loaded.
	 */
	@Before
	public void start() throws Exception {
		// Both Host calls come before buildActivity, so the activity is created with them already
		// in place.
		Host.filmServer();
		Host.bind(RuntimeEnvironment.getApplication(), PikachuService.class);
		// setup() takes the activity through create, start and resume, so its fragments and views
		// exist on return.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		menu = (ListView) activity.findViewById(R.id.main_menu_fragment).findViewById(android.R.id.list);
		until(() -> titles(list(R.id.films_list_fragment_popular)).size() > 0);
	}

	@Test
	public void startShowsMenuAndThreeListsOfDefaultCategory() throws Exception {
		assertTrue(activity.isFullScreen());
		assertNotNull(((PeersApplication) activity.getApplication()).pikachuService);
		// Seven menu rows, with Search last at index 6, which other tests click as (null, 6, 6).
		assertEquals(7, menu.getCount());
		assertEquals("Search", menu.getItemAtPosition(6));
		assertEquals(0, menu.getCheckedItemPosition());
		assertEquals("All films", text(R.id.films_collections_fragment, R.id.title));
		// start() waited only for the popular list; the new and best lists can fill later.
		until(() -> titles(list(R.id.films_list_fragment_new)).size() > 0 && titles(list(R.id.films_list_fragment_best)).size() > 0);
		assertEquals("Sherlock Jr.", titles(list(R.id.films_list_fragment_new)).get(0));
		assertEquals("Metropolis", titles(list(R.id.films_list_fragment_best)).get(0));
		assertEquals("Metropolis", titles(list(R.id.films_list_fragment_popular)).get(0));
		// A poster's drawable is set only after its image arrives, so it is checked last and
		// through until.
		until(() -> ((ImageView) list(R.id.films_list_fragment_new).getChildAt(0).findViewById(R.id.poster)).getDrawable() != null);
	}

	/**
	 * Moving the selection alone switches the category: three Downs from row 0 reach row 3, titled
	 * Horror. A click on row 2 then gives Drama.
	 */
	@Test
	public void categoryPickRetitlesAndRefills() throws Exception {
		menu.requestFocus();
		for (int i = 0; i < 3; i++)
			key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertEquals("Horror", text(R.id.films_collections_fragment, R.id.title));
		until(() -> titles(list(R.id.films_list_fragment_popular)).size() == 3);
		assertTrue(titles(list(R.id.films_list_fragment_new)).contains("Nosferatu"));

		menu.performItemClick(null, 2, 2);
		assertEquals("Drama", text(R.id.films_collections_fragment, R.id.title));
		until(() -> titles(list(R.id.films_list_fragment_best)).size() == 5);
	}

	@Test
	public void dpadMovesBetweenMenuAndLists() throws Exception {
		menu.requestFocus();
		// A key event leaves touch mode, so Right from the menu gives the new list real focus.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		AbsListView fresh = list(R.id.films_list_fragment_new);
		assertTrue(fresh.isFocused() && !fresh.isInTouchMode());
		// Right moves along the list, past its first row and onto the films of later pages.
		for (int i = 1; i <= 8; i++) {
			// Each pass waits until the list holds more than i films before pressing Right, so the
			// selection can reach position i; the eighth Right needs a ninth film, so the wait
			// also covers later pages loading.
			int film = i;
			until(() -> fresh.getCount() > film);
			key(KeyEvent.KEYCODE_DPAD_RIGHT);
		}
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		// Eight Rights from position 0 reach 8, and one Left returns to 7.
		assertEquals(7, fresh.getSelectedItemPosition());
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		// The film screen replaces the content fragment; its title is compared with the title at
		// position 7, the one opened.
		View film = top();
		until(() -> text(film, R.id.title).equals(titles(fresh).get(7)));
		// Back pops the film screen, and focus goes back to the list that opened it.
		activity.onBackPressed();
		shadowOf(getMainLooper()).idle();
		assertTrue(fresh.isFocused());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(list(R.id.films_list_fragment_best).isFocused());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(list(R.id.films_list_fragment_popular).isFocused());
		// Left leads to the menu, and Right then returns to the popular list, the list focused
		// last, not the first list.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(menu.isFocused());
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(list(R.id.films_list_fragment_popular).isFocused());
	}

	@Test
	public void searchListsMatchesPagesOnAndBackReturnsToMenu() throws Exception {
		// The click opens search in content_layout; idle commits that transaction before top()
		// reads it.
		menu.performItemClick(null, 6, 6);
		shadowOf(getMainLooper()).idle();
		View search = top();
		((EditText) search.findViewById(R.id.search_edit_text)).setText("the");
		AbsListView results = (AbsListView) search.findViewById(android.R.id.list);
		// Four films a page: the seven matches need the second page.
		until(() -> titles(results).size() == 7);
		assertTrue(titles(results).contains("The Lost World"));

		// Back removes the search view, returns focus to the menu, and checks row 0 again, the
		// category in use before search.
		activity.onBackPressed();
		shadowOf(getMainLooper()).idle();
		assertFalse(search.isAttachedToWindow());
		assertTrue(menu.isFocused());
		assertEquals(0, menu.getCheckedItemPosition());
	}

	@Test
	public void searchWithTheServiceAwayShowsAnEmptyList() throws Exception {
		menu.performItemClick(null, 6, 6);
		shadowOf(getMainLooper()).idle();
		View search = top();
		AbsListView results = (AbsListView) search.findViewById(android.R.id.list);
		// Saved so the proxy port is restored after the failed search.
		String port = System.getProperty("http.proxyPort");
		// The socket is closed when the block ends, so its port is free with nothing listening;
		// HTTP requests sent through the JVM's proxy settings then fail to connect.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			((EditText) search.findViewById(R.id.search_edit_text)).setText("the");
			// The wait ends once the adapter has any cursor; the test expects the failed search to
			// still supply one, and that it is empty.
			until(() -> ((CursorAdapter) results.getAdapter()).getCursor() != null);
		} finally {
			// Restored in finally, so a timeout does not leave the closed port behind for later
			// tests in the same JVM.
			System.setProperty("http.proxyPort", port);
		}
		assertEquals(0, results.getCount());
		assertTrue(search.isShown());
	}

	@Test
	public void filmShowsDetailsPlaysFileAndBackRestoresFocus() throws Exception {
		menu.requestFocus();
		// Right then Down moves focus from the menu onto the best list, whose first film is
		// opened.
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		AbsListView best = list(R.id.films_list_fragment_best);
		best.performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idle();
		// The files list is found through the whole activity; its parent is the film screen's
		// view.
		ListView files = (ListView) activity.findViewById(R.id.files);
		View film = (View) files.getParent();
		// Files, ratings and actors arrive after the title, so all three are waited for before the
		// details are read.
		until(() -> files.getCount() == 2 && text(film, R.id.ratings).length() > 0 && text(film, R.id.actors).length() > 0);
		assertEquals("Metropolis", text(film, R.id.title));
		assertEquals("1927", text(film, R.id.year));
		assertTrue(text(film, R.id.description).startsWith("In a city of towers"));
		assertEquals("Directors: Fritz Lang", text(film, R.id.directors));
		assertEquals("Cast: Brigitte Helm, Gustav Frohlich", text(film, R.id.actors));
		assertEquals("Ratings: Peers 8.9/10 (530), Kinopoisk 8.0/10 (31000)", text(film, R.id.ratings));
		assertTrue(files.isFocused());

		// Position 1 is passed with id 0; the intent's position extra is 1, so it carries the
		// clicked position, not the id.
		files.performItemClick(null, 1, 0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals("ru.cn.player.PlayerActivity", play.getComponent().getClassName());
		assertEquals(102, play.getLongExtra("filmId", 0));
		assertEquals(1, play.getIntExtra("position", -1));

		activity.onBackPressed();
		shadowOf(getMainLooper()).idle();
		assertFalse(film.isAttachedToWindow());
		assertTrue(best.isFocused());
	}

	@Test
	public void quickCategoryMovesShowOnlyTheLastCategory() throws Exception {
		menu.requestFocus();
		for (int i = 0; i < 3; i++)
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		int[] lists = { R.id.films_list_fragment_new, R.id.films_list_fragment_best, R.id.films_list_fragment_popular };
		for (int id : lists) {
			// Sets are compared, so the order of the films within a list does not matter.
			until(() -> titles(list(id)).size() == 3);
			assertEquals(new HashSet<String>(Arrays.asList("Nosferatu", "The Cabinet of Dr. Caligari",
					"The Phantom of the Opera")), new HashSet<String>(titles(list(id))));
		}
	}

	@Test
	public void stacksFollowFilmFromSearchBackAndCategoryPick() throws Exception {
		menu.performItemClick(null, 6, 6);
		shadowOf(getMainLooper()).idle();
		View search = top();
		((EditText) search.findViewById(R.id.search_edit_text)).setText("kid");
		AbsListView results = (AbsListView) search.findViewById(android.R.id.list);
		until(() -> titles(results).size() == 1);
		results.performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idle();
		View film = top();
		until(() -> text(film, R.id.title).equals("The Kid"));
		activity.onBackPressed();
		shadowOf(getMainLooper()).idle();
		assertFalse(film.isAttachedToWindow());
		// Back from the film returns focus to the search results that opened it.
		assertTrue(results.isFocused());

		results.performItemClick(null, 0, 0);
		shadowOf(getMainLooper()).idle();
		// Left from the film screen reaches the menu.
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertTrue(menu.isFocused());
		menu.performItemClick(null, 1, 1);
		// Picking a category clears the back stack, so neither the film nor the search stays open.
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertFalse(search.isAttachedToWindow());
		assertEquals("Comedy", text(R.id.films_collections_fragment, R.id.title));
		until(() -> titles(list(R.id.films_list_fragment_new)).size() == 4);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(list(R.id.films_list_fragment_new).isFocused());
		activity.onBackPressed();
		// With the back stack empty, back finishes the activity.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void recreationWithSearchOpenLeavesTheMenuWorking() throws Exception {
		menu.performItemClick(null, 6, 6);
		shadowOf(getMainLooper()).idle();
		// recreate() destroys the activity with search open and builds a new one, so activity and
		// menu are replaced with the new instances.
		activity = controller.recreate().get();
		menu = (ListView) activity.findViewById(R.id.main_menu_fragment).findViewById(android.R.id.list);
		menu.performItemClick(null, 1, 1);
		assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
		assertEquals("Comedy", text(R.id.films_collections_fragment, R.id.title));
		until(() -> titles(list(R.id.films_list_fragment_new)).size() == 4);
		menu.requestFocus();
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue(list(R.id.films_list_fragment_new).isFocused());
	}

	/**
	 * The fragment now in content_layout, where search and film screens open; call it only after
	 * idling, once the transaction has been committed.
	 */
	private View top() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.content_layout).getView();
	}

	/**
	 * Sends a full press, down then up, and idles so focus and fragment changes have happened when
	 * the call returns.
	 */
	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Finds the list inside the fragment with the given id; it throws if that fragment or its view
	 * is absent.
	 */
	private AbsListView list(int fragmentId) {
		return (AbsListView) activity.getSupportFragmentManager().findFragmentById(fragmentId).getView()
				.findViewById(android.R.id.list);
	}

	private String text(int parentId, int id) {
		return text(activity.findViewById(parentId), id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/**
	 * Reads column 1 of each adapter row as the title; with no adapter yet, the result is an empty
	 * list.
	 */
	static List<String> titles(AbsListView list) {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
			titles.add(((Cursor) list.getAdapter().getItem(i)).getString(1));
		return titles;
	}

	/** Runs the main looper until the condition holds, while the loaders work (10 s at most). */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// Idles before each check, so work posted to the main looper has run. The deadline is
		// tested after the condition, so a condition that holds at the last pass still passes. The
		// 50 ms sleeps let loader threads progress, about 200 passes in all.
		for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(50)) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}
}
