/*
 * Hosts the shared catalogue screen: a category menu, a sort menu, a films list and a sliding
 * layer that shows one film's details. Category, sort and search choices close an open film layer
 * and then pass the new filter to the list fragment. Opening a film asks PeersService for its
 * description through a pending result, which returns in onActivityResult and fills the film
 * fragment. On non-TV devices the options menu holds search, exit, share and one item per
 * discovered UPnP TV device, kept current by a listener registered here and removed in onDestroy.
 * Subclasses supply the layout and extend the back-key, home and filter hooks.
 */
package ru.cn.peers;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.flurry.android.FlurryAgent;

import java.util.Collection;

import ru.cn.dlna.PlayerActivity;
import ru.cn.dlna.TVDevice;
import ru.cn.dlna.UpnPDevicesMaintainer;
import ru.cn.api.films.FilmInfo;
import ru.cn.peers.views.SlidingLayer;
import ru.cn.registry.RegistryInfoChecker;
import ru.cn.utils.NetworkReceiver;
import ru.cn.utils.ShareDialog;
import ru.cn.utils.Utils;

public abstract class MainActivityBase extends SherlockFragmentActivity implements SlidingLayer.OnInteractListener,
				MainMenuFragment.OnCategorySelectedListener, SecondMenuFragmentBase.OnOrderSelectedListener {
	
	private final static String LOG_TAG = "MainActivityBase";

	/**
	 * Listens for connectivity changes from onCreate until onDestroy; each reconnect refreshes the
	 * registry info kept on the application.
	 */
	private NetworkReceiver receiver = null;

	protected MainMenuFragment mainMenuFragment;
	protected SecondMenuFragmentBase secondMenuFragment;
	protected FilmsListFragment filmsListFragment;
	private FilmFragment filmFragment;
	protected SlidingLayer filmSlider;
	private PeersApplication app;
	/**
	 * Kept so onDestroy can unregister it; it stays null until the options menu is built on a
	 * non-TV device.
	 */
	private UpnPDevicesMaintainer.DeviceListChangeListener deviceListChangeListener = null;
	/**
	 * The options menu as last created; null before that, so the slider callbacks check it before
	 * adding or removing the share item.
	 */
	private Menu menu;	
	
	/**
	 * Fixed ids for the menu items; device items take ids from getMenuIdByDevice, which moves away
	 * from these values.
	 */
	private final static int MENU_ITEM_SEARCH = 1;
	private final static int MENU_ITEM_EXIT = 2;
	private final static int MENU_ITEM_SHARE = 3;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(getContentViewId());		
		getSupportActionBar().setIcon(R.drawable.ic_launcher);

		filmsListFragment = (FilmsListFragment) getSupportFragmentManager().findFragmentById(R.id.filmsListFragment);
		filmsListFragment.setSearchListener(searchListener);

		filmFragment = (FilmFragment) getSupportFragmentManager().findFragmentById(R.id.filmFragment);

		mainMenuFragment = (MainMenuFragment) getSupportFragmentManager().findFragmentById(R.id.mainMenuFragment);

		secondMenuFragment = (SecondMenuFragmentBase) getSupportFragmentManager().findFragmentById(R.id.secondMenuFragment);
		
		// Restores whether the film layer was open, using the key written in onSaveInstanceState;
		// on a fresh start it begins closed.
		boolean filmSliderIsOpened = false;
		if (savedInstanceState != null)
			filmSliderIsOpened = savedInstanceState.getBoolean("filmSliderisOpened");		
		
		filmSlider = (SlidingLayer) findViewById(R.id.filmSlider);
		filmSlider.setOnInteractListener(this);
		filmSlider.setCloseOnTapEnabled(false);
		filmSlider.setRightMargin(0);
		// On a landscape tablet the film layer leaves 280dp free on its left, so the menus beside
		// it stay visible; elsewhere it spans the full width.
		if (Utils.isTablet() && Utils.isLand()) 
			filmSlider.setLeftMargin((int) Utils.dpToPx(280));
		else 
			filmSlider.setLeftMargin(0);
		
		// Opened or closed without animation so the restored state shows at once.
		if (filmSliderIsOpened)
			filmSlider.openLayer(false);
		else
			filmSlider.closeLayer(false);

		app = (PeersApplication) getApplication();
		// Binds the local Pikachu service and starts UPnP device discovery; the exit menu item
		// later unbinds the former.
		app.startPikachuService();
		app.startUPnPService();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		receiver = new NetworkReceiver();
		receiver.setOnNetworkStateChangeListener(new NetworkReceiver.OnNetworkStateChangeListener() {
			@Override
			public void onLostConnection() {
				
			}
			
			@Override
			public void onConnected() {
				// Each new connection fetches registry info in the background and stores the
				// result on the application when the task completes.
				RegistryInfoChecker infoChecker = new RegistryInfoChecker() {
					@Override
					protected void onPostExecute(RegistryInfoChecker.RegistryInfo info) {
						app.registryInfo = info;
					}
				};
				
				infoChecker.execute();
			}
		});
		// Paired with unregisterReceiver in onDestroy.
		registerReceiver(receiver, filter);
	}

	@Override
	protected void onStart() {
	    super.onStart();

		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    
	    FlurryAgent.onEndSession(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The listener exists only when the options menu was built on a non-TV device, hence the
		// null check.
		if (deviceListChangeListener != null)
			app.upnpDevicesMaintainer.RemoveDeviceListChangeListener(deviceListChangeListener);

		unregisterReceiver(receiver);
	}

	@Override
	public void onCategorySelected(String category) {
		setTags(category);
		filmsListFragment.hideSearch();
	}

	/**
	 * Every filter entry point closes an open film layer before the list reloads, so the new
	 * results are not hidden behind an old film.
	 */
	public void setTags(String tags) {
		if (filmSlider.isOpened())
			hideFilmFragment();
		filmsListFragment.setTags(tags);
	}
	
	public void setTags(String tags, String title) {
		if (filmSlider.isOpened())
			hideFilmFragment();
		
		// Marks the first main menu row as checked before showing the given tags under a title.
		mainMenuFragment.getListView().setItemChecked(0, true);
		filmsListFragment.setTags(tags, title);
	}
	
	private FilmsListFragment.SearchListener searchListener = new FilmsListFragment.SearchListener() {
		@Override
		public void readyToSearch(String query) {
			setQueryString(query);
		}
	};
	
	public void setQueryString(String query) {
		if (filmSlider.isOpened())
			hideFilmFragment();
		filmsListFragment.setQueryString(query);
	}

	@Override
	public void onOrderSelected(String sortField) {
		if (filmSlider.isOpened())
			hideFilmFragment();
		filmsListFragment.setSort(sortField);
	}

	/**
	 * Opens the film layer at once, then asks PeersService for the description. The service
	 * receives the id, the URL, a film/<id> uri under the provider authority with api-version 2,
	 * and a pending result; the reply reaches onActivityResult with request code
	 * REQUEST_FILM_DESCRIPTION.
	 */
	public void showFilmFragment(long id, String URL) {
		filmSlider.setVisibility(View.VISIBLE);
		filmSlider.openLayer(true);
		
		// Clears the previous film so its details do not show while the new one loads.
		filmFragment.setFilm(null);
		
		PendingIntent pendingIntent = createPendingResult(PeersContentProvider.REQUEST_FILM_DESCRIPTION, new Intent(), 0);
		
		Uri.Builder builder = new Uri.Builder().scheme("content").authority(PeersContentProvider.PROVIDER_NAME).appendPath("film").appendPath(Long.toString(id));
		builder.appendQueryParameter("api-version",Integer.toString(2));
		
		Uri uri = builder.build();
		
		Intent intent = new Intent(MainActivityBase.this,PeersService.class);
		intent.putExtra("operation", PeersContentProvider.REQUEST_FILM_DESCRIPTION);
		intent.putExtra("id", id);
		intent.putExtra("URL", URL);
		intent.putExtra("uri", uri);
		intent.putExtra("pintent", pendingIntent);
		startService(intent);		
	}

	public void hideFilmFragment() {
		filmSlider.closeLayer(true);
	}

	/**
	 * With at least one UPnP TV device known, a dialog lets the user pick where to play; otherwise
	 * the play uri built from the tags goes to any app that views video.
	 */
	public void playFilm(String tags, String title) {
		PeersApplication app = (PeersApplication) getApplication();

		if(app.upnpDevicesMaintainer.deviceCount() > 0){
			SwitchPlayerFragment f = new SwitchPlayerFragment();
			f.setQuery(tags);
			f.setActivity(this);
			f.show(getSupportFragmentManager(), "");
		}
		else{
			String playURI = Utils.getPlayUri(tags, true);

			Log.d(LOG_TAG, "Play uri: " + playURI);

			Intent viewMediaIntent = new Intent();
			viewMediaIntent.setAction(Intent.ACTION_VIEW);
			viewMediaIntent.setDataAndType(Uri.parse(playURI), "video/*");
			viewMediaIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			viewMediaIntent.putExtra("title", title);
			
			startActivity(viewMediaIntent);
		}
	}
	
	/**
	 * A reply whose action extra is GoHome returns to the home state and skips the rest; otherwise
	 * a film extra, when present, fills the film fragment. Replies with no data are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (data != null) {
			String action = data.getStringExtra("action");
			if (action != null) {
				if (action.equals("GoHome")) {
					goHome();
					return;
				}
			}
			FilmInfo currentFilm = data.getParcelableExtra("film");
			if (currentFilm != null) {
				filmFragment.setFilm(currentFilm);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		boolean parentCreated = false;

		// On TV the menu comes only from the superclass, so no search, exit, device or share items
		// and no device listener are created there.
		if (Utils.isTV())
			parentCreated = super.onCreateOptionsMenu(menu);
		else { 
			// Stored so the device listener and the slider callbacks can change items later.
			this.menu = menu;
			
			SearchView searchView = new SearchView(getSupportActionBar().getThemedContext());
			searchView.setQueryHint(getResources().getString(R.string.search_hint));
			final MenuItem searchItem = menu.add(0, MENU_ITEM_SEARCH, 0, "Search");
			// COLLAPSE_ACTION_VIEW lets the search field fold back to its icon, which
			// onQueryTextSubmit does after passing on the query.
			searchItem.setIcon(R.drawable.ic_action_search)
					  .setActionView(searchView)
					  .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

				@Override
				public boolean onQueryTextSubmit(String query) {
					setQueryString(query);
					searchItem.collapseActionView();
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Returning false leaves typing to the default handling; only a submitted
					// query filters the list.
					return false;
				}
			});

			menu.add(1, MENU_ITEM_EXIT, 0, R.string.menuItemExit);
			
			// One always-visible item per device already known, with its id derived from the
			// device.
			Collection<TVDevice> devices = app.upnpDevicesMaintainer.devicesCollection();
			for (TVDevice tvDevice : devices) {
				menu.add(1, getMenuIdByDevice(tvDevice), 0, tvDevice.getName())
					.setIcon(R.drawable.tv_device)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
						
			// Menus must be changed on the UI thread, so each device change is posted with
			// runOnUiThread. Removal uses the same id function as adding, so a device's hash code
			// must stay the same while it is listed.
			deviceListChangeListener = new UpnPDevicesMaintainer.DeviceListChangeListener() {
				
				@Override
				public void onDeviceRemoved(final TVDevice device) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							menu.removeItem(getMenuIdByDevice(device));
						}
					});
				}
				
				@Override
				public void onDeviceAdded(final TVDevice device) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							menu.add(1, getMenuIdByDevice(device), 0, device.getName())
								.setIcon(R.drawable.tv_device)
								.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						}
					});
				}
			};
			app.upnpDevicesMaintainer.AddDeviceListChangeListener(deviceListChangeListener);
					
			// The share item is present only while a film is open; onOpened and onClosed add and
			// remove it afterwards.
			if (filmSlider.isOpened()) 
				menu.add(1, MENU_ITEM_SHARE, 0, null)
					.setIcon(android.R.drawable.ic_menu_share)
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

			parentCreated = super.onCreateOptionsMenu(menu);
		}
		
		return parentCreated;
	}
	
	/**
	 * Uses the device's hash code as the menu id, adding 10 when it equals a fixed id; for example
	 * a hash code of 2, the exit id, becomes 12.
	 */
	private static int getMenuIdByDevice(TVDevice device) {
		int id = device.hashCode();
		
		if (id == MENU_ITEM_EXIT || 
			id == MENU_ITEM_SEARCH ||
			id == MENU_ITEM_SHARE ||
			id == android.R.id.home)
			id += 10;
		
		return id;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
			// Shares the open film's title after the localized liking phrase, with a web address
			// built from its id; nothing happens when no film is loaded yet.
			case MENU_ITEM_SHARE:
				FilmInfo filmInfo = filmFragment.getFilm();
				if (filmInfo != null) {
					String url = "http://peers.example/entities/" + filmInfo.id;					
					ShareDialog.share(getString(R.string.ILike) + " " + filmInfo.title, url, this);
				}
				break;

			// Exit unbinds the Pikachu service and then finishes the activity.
			case MENU_ITEM_EXIT:
				app.stopPikachuService();
				finish();
				break;

			case android.R.id.home:
				goHome();

			// Device items are looked up by their title, so the device whose name matches the item
			// text opens in the player screen.
			default:
				CharSequence title = item.getTitle();
				TVDevice device = app.upnpDevicesMaintainer.getDevice(title);
				if (device != null)
					ShowPlayerActivity(device);
				break;
		}
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Closes an open film layer and returns true so the key is consumed; subclasses chain further
	 * layers after this.
	 */
	protected boolean keyUpBackCode() {
		if (filmSlider.isOpened()) {
			filmSlider.closeLayer(true);
			return true;
		}
		else 
			return false;
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// D-pad left acts as back only while the film layer is open; when nothing was closed the
		// key goes to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK ||
			(keyCode == KeyEvent.KEYCODE_DPAD_LEFT && filmSlider.isOpened())) { 
			boolean result = keyUpBackCode();
			if (result)
				return result;
		}

		return super.onKeyUp(keyCode, event);
	}	
	
	/**
	 * Home means no film layer is open; onClosed uses this to decide whether to hide the up
	 * button.
	 */
	protected boolean isAtHome() {
		return !filmSlider.isOpened();
	}
	
	protected void goHome() {
		filmSlider.closeLayer(true);
	}	
	
	/**
	 * The flag is read back in onCreate under the same key.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("filmSliderisOpened", filmSlider.isOpened());
	}	
	
	@Override
	public void onOpen() {
		
	}

	@Override
	public void onClose() {
		
	}

	/**
	 * While a film is open the action bar shows an up button, which arrives in onMenuItemSelected
	 * as android.R.id.home, and the share item is added unless already present.
	 */
	@Override
	public void onOpened() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);	
		if (menu != null && menu.findItem(MENU_ITEM_SHARE) == null)
			menu.add(1, MENU_ITEM_SHARE, 0, null)
				.setIcon(android.R.drawable.ic_menu_share)
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	/**
	 * After the layer closes, the up button is hidden only when no other layer is open, the share
	 * item is removed, focus returns to the films list and the layer stays hidden until
	 * showFilmFragment shows it again.
	 */
	@Override
	public void onClosed() {
		if (isAtHome()) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
			getSupportActionBar().setHomeButtonEnabled(false);
		}
		if (menu != null) 
			menu.removeItem(MENU_ITEM_SHARE);
		filmsListFragment.getView().requestFocus();
		filmSlider.setVisibility(View.GONE);
	}

	/**
	 * Passes only the device name; request code 1 routes the result to onActivityResult, where a
	 * GoHome action returns to home.
	 */
	public void ShowPlayerActivity(TVDevice device) {
		Intent playerIntent = new Intent(this, PlayerActivity.class);
		playerIntent.putExtra("deviceName", device.getName());
		
		startActivityForResult(playerIntent, 1);
	}
	
	/**
	 * Layout resource for setContentView; it must contain the fragment and slider ids looked up in
	 * onCreate.
	 */
	protected abstract int getContentViewId();
}
