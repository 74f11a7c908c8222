/*
 * Tablet and TV layout of the catalogue. On TV it adds a search toggle button, routes D-pad keys
 * between the main menu, second menu and films list, and hides the navigation bar on resume from
 * API 14 on. Other tablets keep the base behaviour plus the two key listeners.
 */
package ru.cn.peers;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ToggleButton;

import ru.cn.utils.Utils;

public class MainActivityTablet extends MainActivityBase implements MainMenuFragment.OnMainMenuRightKeyPressedListener,
																	FilmsListFragment.OnFilmsListLeftKeyPressedListener {

	/**
	 * Found and set up only on TV, so it stays null elsewhere and is touched only behind isTV
	 * checks.
	 */
	private ToggleButton searchButton;
	
	@Override
	protected int getContentViewId() {
		return R.layout.main_activity_tablet;
	}
	
	@Override
	public void onCategorySelected(String category) {
		// On TV a category choice clears any search text and unchecks the search toggle before the
		// list switches.
		if (Utils.isTV()) {
			filmsListFragment.setQueryString("");
			searchButton.setChecked(false);
		}
		
		super.onCategorySelected(category);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Utils.isTV()) {
			searchButton = (ToggleButton) findViewById(R.id.search_item);		
			searchButton.setVisibility(View.VISIBLE);		
			searchButton.setOnClickListener(searchButtonListener);

			secondMenuFragment.setDpadKeyListener(new SecondMenuFragmentBase.DpadKeyListener() {
				@Override
				public void rightKeyPressed() {
					filmsListFragment.setFocus();
				}
			});
		}
	}

	/**
	 * Any key from the main menu closes an open film layer; D-pad right moves focus to the second
	 * menu and reports the key handled, other keys report false.
	 */
	@Override
	public boolean onMainMenuKeyPressed(int keyCode) {
		if (filmSlider.isOpened())
			filmSlider.closeLayer(true);
		
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
			((SecondMenuFragmentTablet) secondMenuFragment).focus();
			result = true;
		}
		else
			result = false;
		
		return result;
	}
	
	/**
	 * Focuses the second menu but returns false, so the key is reported as not handled.
	 */
	@Override
	public boolean onFilmsListLeftKeyPressed() {
		((SecondMenuFragmentTablet) secondMenuFragment).focus();
		return false;
	}

	/**
	 * Toggles the search field; when showing it, the main menu's checked row is unchecked and the
	 * search text cleared, so no category appears selected during a search.
	 */
	private View.OnClickListener searchButtonListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {			
			if (filmsListFragment.isSearchVisible())
				filmsListFragment.hideSearch();
			else {
				filmsListFragment.showSearch();
				mainMenuFragment.getListView().setItemChecked(mainMenuFragment.getListView().getCheckedItemPosition(), false);
				filmsListFragment.clearSearch();
			}
		}
	};	
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH) 
	@Override
	protected void onResume() {
		super.onResume();

		// SYSTEM_UI_FLAG_HIDE_NAVIGATION exists from API 14, hence the version check next to the
		// TV check.
		if (Utils.isTV() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
	}	
}
