/*
 * Runs the tablet screen in an extra-large landscape configuration, using the phone test's helpers
 * to start it, wait on the list and open films. The first test checks the default list, category
 * and sort changes, search, and where the film layer sits beside the menus. The second test
 * switches the UI mode to television, where a search toggle appears and the D-pad moves focus
 * across the two menus and the list.
 */
package ru.cn.peers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.cn.peers.MainActivityPhoneTest.awaitList;
import static ru.cn.peers.MainActivityPhoneTest.click;
import static ru.cn.peers.MainActivityPhoneTest.menu;
import static ru.cn.peers.MainActivityPhoneTest.openFilm;
import static org.robolectric.Shadows.shadowOf;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.actionbarsherlock.widget.SearchView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.cn.utils.Utils;

/**
 * The tablet screen: its menus, search and film layer, and on a TV its search toggle and
 * D-pad moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge-land")
public class MainActivityTabletTest {

	@Test
	public void menusSearchAndTheFilmLayerBesideTheMenus() throws Exception {
		MainActivityTablet a = MainActivityPhoneTest.start(MainActivityTablet.class).get();
		// Off a TV the search toggle is hidden.
		assertEquals(View.GONE, a.findViewById(R.id.search_item).getVisibility());
		final AdapterView<?> films = MainActivityPhoneTest.list(a);
		MainActivityPhoneTest.await(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The default list is loaded once its first row's column 1, the title, is
				// Nosferatu.
				return films.getCount() > 0 && "Nosferatu".equals(((Cursor) films.getItemAtPosition(0)).getString(1));
			}
		});
		// The main menu starts with position 0 checked.
		assertEquals(0, a.mainMenuFragment.getListView().getCheckedItemPosition());
		click(a.mainMenuFragment.getListView(), 2);
		// Five dramas: the grid shows the first page's last film, so the second page follows.
		awaitList(a, "Metropolis", "The Kid", "Battleship Potemkin", "The Phantom of the Opera", "Les Vampires");
		// Second menu position 1 orders the same five dramas differently.
		click(a.secondMenuFragment.getListView(), 1);
		awaitList(a, "Metropolis", "Battleship Potemkin", "The Kid", "Les Vampires", "The Phantom of the Opera");

		((SearchView) menu(a).findItem(1).getActionView()).setQuery("phantom", true);
		awaitList(a, "The Phantom of the Opera");
		openFilm(a, 0, "The Phantom of the Opera");
		assertTrue(a.filmSlider.isOpened());
		// The film layer opens with a 280 dp left margin, so it sits beside the menus instead of
		// over them.
		assertEquals((int) Utils.dpToPx(280), ((ViewGroup.MarginLayoutParams) a.filmSlider.getLayoutParams()).leftMargin);
	}

	@Test
	@Config(qualifiers = "xlarge-land-television")
	public void onATvTheSearchToggleAndTheDpadMoveBetweenMenusAndList() throws Exception {
		// Robolectric's UiModeManager doesn't follow the qualifier by itself.
		shadowOf((UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE))
				.setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
		MainActivityTablet a = MainActivityPhoneTest.start(MainActivityTablet.class).get();
		ToggleButton toggle = (ToggleButton) a.findViewById(R.id.search_item);
		// In television mode the toggle is shown.
		assertEquals(View.VISIBLE, toggle.getVisibility());
		toggle.performClick();
		assertTrue(a.filmsListFragment.isSearchVisible());
		EditText box = (EditText) a.findViewById(R.id.search_edit_text);
		box.setText("moon");
		// A one-element array lets the lambda count the searches, since it can only capture
		// effectively final locals.
		int[] searches = { 0 };
		// The replacement listener counts each search and then forwards the query to the screen as
		// before.
		a.filmsListFragment.setSearchListener(query -> {
			searches[0]++;
			a.setQueryString(query);
		});
		// One hardware Enter, its down and up events: one search, each match listed once.
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		box.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertEquals(1, searches[0]);
		awaitList(a, "A Trip to the Moon");
		// Unchecking the toggle hides the search box; it is checked again so the category click
		// below can be seen to clear it.
		toggle.performClick();
		assertFalse(a.filmsListFragment.isSearchVisible());
		toggle.performClick();
		click(a.mainMenuFragment.getListView(), 5);
		// Choosing a category unchecks the toggle and hides the search box.
		assertFalse(toggle.isChecked() || a.filmsListFragment.isSearchVisible());
		awaitList(a, "Les Vampires", "The Perils of Pauline");

		View mainMenu = a.mainMenuFragment.getListView();
		View secondMenu = a.secondMenuFragment.getListView();
		View list = MainActivityPhoneTest.list(a);
		mainMenu.requestFocus();
		// Right moves focus from the main menu to the second menu, then to the list, and Left from
		// the list back to the second menu.
		mainMenu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(secondMenu.hasFocus());
		secondMenu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertTrue(list.hasFocus());
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(secondMenu.hasFocus());
	}
}
