/*
 * Hosts a main menu beside a content area and drives navigation between them with the D-pad. The
 * collections fragment is the base content; search and film fragments are added above it through
 * the fragment back stack. Two stacks mirror that back stack: fragmentsStack holds what is shown,
 * so a right press focuses the top entry, and popBackStack holds the action that restores focus
 * when the top fragment is removed. Every push or pop has to touch both stacks and the fragment
 * manager together, or they fall out of step.
 */
package ru.cn.peers;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ListView;

import java.util.Stack;

import ru.cn.NavigationKeyListener;
import ru.cn.activity.FullScreenActivity;
import ru.cn.player.PlayerActivity;

public class MainActivity extends FullScreenActivity {
	private MainMenuFragment mainMenuFragment;
	private ListView mainMenuFragmentList;
	private FilmsCollectionsFragment filmsCollectionsFragment;
	/**
	 * The bottom entry is the collections fragment pushed in onCreate; pops only follow back-stack
	 * entries, so it is never removed.
	 */
	private Stack<Fragment> fragmentsStack = new Stack<Fragment>();
	/**
	 * Always one entry shorter than fragmentsStack, since the base fragment has no restore action.
	 */
	private Stack<Runnable> popBackStack = new Stack<Runnable>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		((PeersApplication) getApplication()).startPikachuService();
		// Fragments restored above the base have no entries in the two stacks, so they are removed.
		if (savedInstanceState != null)
			getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

		mainMenuFragment = (MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.main_menu_fragment);
		mainMenuFragmentList = mainMenuFragment.getListView();
		mainMenuFragmentList.setOnKeyListener(mainMenuKeyListener);
		mainMenuFragment.setMainMenuFragmentListener(mainMenuFragmentListener);

		filmsCollectionsFragment = (FilmsCollectionsFragment) getSupportFragmentManager().findFragmentById(
				R.id.films_collections_fragment);
		filmsCollectionsFragment.setListener(filmsCollectionsFragmentListener);

		mainMenuFragment.selectDefaultItem();
		fragmentsStack.push(filmsCollectionsFragment);
		
		toggleFullScreen();
	}

	private MainMenuFragment.MainMenuFragmentListener mainMenuFragmentListener = new MainMenuFragment.MainMenuFragmentListener() {

		@Override
		public void onCategorySelected(String category, String title) {
			FragmentManager fm = getSupportFragmentManager();
			// Removes every added fragment at once, together with its entries in both stacks, so
			// the new category shows on the base fragment.
			while (fm.getBackStackEntryCount() > 0) {
				fm.popBackStackImmediate();
				popBackStack.pop();
				fragmentsStack.pop();
			}
			filmsCollectionsFragment.setCategory(category, title);
		}

		@Override
		public void onSearchSelected() {

			final SearchFragment f = new FocusedSearchFragment();
			
			f.setListener(new SearchFragment.SearchFragmentListener() {
				@Override
				public void onKeyLeft() {
					mainMenuFragment.requestFocus();
				}

				@Override
				public void onFilmSelected(long filmId) {
					showFilmFragment(filmId, new Runnable() {
						@Override
						public void run() {
							f.requestFocus();
						}
					});
				}
			});

			// Backing out of search returns focus to the menu and highlights the category still
			// shown, if there is one.
			showFragment(f, new Runnable() {
				@Override
				public void run() {
					mainMenuFragment.requestFocus();
					String cat = filmsCollectionsFragment.getCategory();
					if (cat != null)
						mainMenuFragment.selectCategory(cat);
				}
			});
		}
	};

	/**
	 * A subclass so that focus moves into search as soon as its view exists; public and static so
	 * that the fragment manager can create it again when the activity is restored.
	 */
	public static class FocusedSearchFragment extends SearchFragment {
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);
			requestFocus();
		}
	}

	NavigationKeyListener mainMenuKeyListener = new NavigationKeyListener() {

		@Override
		protected void keyDown(int repeatCount) {
			mainMenuFragment.selectNext();
		}

		@Override
		protected void keyUp(int repeatCount) {
			mainMenuFragment.selectPrev();
		}

		@Override
		protected void uniqueKeyRight() {
			// The top of fragmentsStack is the visible content; a Focusable picks its own inner
			// view, otherwise its root view takes focus.
			Fragment f = fragmentsStack.peek();

			if (f instanceof Focusable)
				((Focusable) f).requestFocus();
			else
				f.getView().requestFocus();
		}
	};

	FilmsCollectionsFragment.FilmsCollectionsFragmentListener filmsCollectionsFragmentListener = new FilmsCollectionsFragment.FilmsCollectionsFragmentListener() {

		@Override
		public void onKeyLeft() {
			mainMenuFragment.requestFocus();
		}

		@Override
		public void onFilmSelected(long filmId) {
			showFilmFragment(filmId, new Runnable() {
				@Override
				public void run() {
					filmsCollectionsFragment.requestFocus();
				}
			});
		}
	};

	/**
	 * A left press on a film goes to the menu, and choosing a file opens PlayerActivity with the
	 * film id and start position as extras.
	 */
	private void showFilmFragment(long filmId, Runnable popBackStackRunnable) {
		FilmFragment f = new FilmFragment();

		f.setFilmFragmentListener(new FilmFragment.FilmFragmentListener() {
			@Override
			public void keyLeft() {
				mainMenuFragment.requestFocus();
			}

			@Override
			public void fileSelected(long filmId, int start) {
				Intent i = new Intent(getApplicationContext(), PlayerActivity.class);
				i.putExtra("filmId", filmId);
				i.putExtra("position", start);
				startActivity(i);
			}
		});

		f.setFilm(filmId);
		showFragment(f, popBackStackRunnable);
	}

	private void showFragment(Fragment f, Runnable r) {
		FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
		tr.add(R.id.content_layout, f);
		tr.addToBackStack(null);
		// commit runs later, while the stacks are pushed right away, so the stacks lead the
		// fragment manager until the transaction runs.
		tr.commit();
		popBackStack.push(r);
		fragmentsStack.push(f);
	}

	@Override
	public void onBackPressed() {
		// super pops the fragment back stack, or finishes the activity when it is empty; then the
		// removed fragment's restore action runs and both stacks drop their top entry.
		super.onBackPressed();
		if (popBackStack.size() > 0) {
			popBackStack.peek().run();
			popBackStack.pop();
			fragmentsStack.pop();
		}
	}
}
