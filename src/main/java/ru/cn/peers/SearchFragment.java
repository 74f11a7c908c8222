/*
 * Shows a searchable grid of films that a CursorLoader reads from a content URI built from a
 * SearchFilter holding the query, tags and sort. Typing three or more characters stores the text
 * in the filter and restarts loader 0. onCreateLoader then builds the URI, and onLoadFinished
 * hands the cursor to the adapter and records the page and pagesCount extras. The adapter's
 * getView uses those two values to send a change notification when the last cell is drawn. Two key
 * listeners move D-pad focus between the field and the grid, and report an exit to the left
 * through SearchFragmentListener.
 */
package ru.cn.peers;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.cn.api.films.FilmsContentProviderContract;
import ru.cn.api.films.SearchFilter;

public class SearchFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, Focusable {
	private static final String LOG_TAG = "SearchFragment";
	
	private EditText searchEditText;
	private GridView list;
	private ProgressBar progress;
	/**
	 * Built in onCreate rather than with the view, so the same adapter is set on the grid again
	 * whenever the view is recreated.
	 */
	private FilmsListAdapter adapter;
	
	
    /**
     * Holds a single listener, so a later call replaces the earlier one; null turns the callbacks
     * off, since every call site checks for null.
     */
    void setListener(SearchFragmentListener l) {
		listener = l;
	}

	private SearchFilter searchFilter;
    
	/**
	 * Both start at -1, so they are equal until the first load finishes, which keeps getView from
	 * sending any notification before a result has arrived.
	 */
	private int page = -1;
	private	int pagesCount = -1;
	
	SearchFragmentListener listener = null;
	
	/**
	 * Callbacks to the host: onKeyLeft when focus cannot move further left inside this fragment,
	 * and onFilmSelected with the _id of the clicked grid row.
	 */
	public interface SearchFragmentListener {
        public void onKeyLeft();
        public void onFilmSelected(long filmId);
    }
	
	private void openKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
			 Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchEditText, InputMethodManager.SHOW_FORCED); 
	}
	
	private void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
				 Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0); 
	}
	
	// Listener
    private TextWatcher searchTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}
		
		@Override
        public void afterTextChanged(Editable s) {
            Log.e(LOG_TAG, s.toString());
            String searchString = s.toString();
            // Shorter text starts no search and leaves the previous query and results in place;
            // for example, deleting "abc" down to "ab" keeps showing the results for "abc".
            if (searchString.length() >= 3) {
	            searchFilter.q = searchString;
	            
	            // restartLoader drops loader 0 and calls onCreateLoader again, which reads the new
	            // q from searchFilter.
	            getLoaderManager().restartLoader(0, null, SearchFragment.this);
            }
        }
    };
    
    // Listener
    private View.OnKeyListener searchKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean consumed;
			boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
			
			switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Both press and release are consumed, but only the press moves focus to the
                    // grid.
                    if (down) {
	                	list.requestFocus();
	                }
                    consumed = true;
                    break;
                
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                	// The field gets the press first so its text cursor can move left; only when
                	// it does not handle the key, as with the cursor already at position 0, does
                	// the host's onKeyLeft run.
                	if (down && !searchEditText.onKeyDown(keyCode, event)) {
                		if (listener != null) {
                	      	listener.onKeyLeft();
                        }
                	}
                	consumed = true;
                    break;
                
                default:
                    consumed = false;
                    break;
            }
            return consumed;
		}
    };
    
 // Listener
    private View.OnKeyListener listKeyListener = new View.OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean consumed;
			boolean down = (event.getAction() == KeyEvent.ACTION_DOWN);
			
			switch (keyCode)
            {
                case KeyEvent.KEYCODE_DPAD_UP:
                	// The grid first tries to move its selection up a row; when it returns false,
                	// as on the top row, focus goes back to the search field and the keyboard
                	// opens.
                	if (down && !list.onKeyDown(keyCode, event)) {
                		searchEditText.requestFocus();
                		openKeyboard();
                	} 

                    consumed = true;
                    break;
                
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_CTRL_LEFT:
                	// When the grid cannot move further left, the press is reported to the host
                	// instead.
                	if (down && !list.onKeyDown(keyCode, event)) {
                		if (listener != null) {
		                	listener.onKeyLeft();
		                }
                	} 
                	consumed = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
		        case KeyEvent.KEYCODE_CTRL_RIGHT:
                	// Right and down go only to the grid and are consumed here whatever the grid
                	// does, so the key goes no further than the grid.
                	list.onKeyDown(keyCode, event);
                    consumed = true;
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                	list.onKeyDown(keyCode, event);
                    consumed = true;
                    break;
                
                default:
                    // Other keys are consumed only when the grid's own onKeyDown handled them.
                    consumed = list.onKeyDown(keyCode, event);
                    break;
            }
            return consumed;
		}
    };
    
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All three filter fields start null; the setters below fill them in before a reload.
		searchFilter = new SearchFilter();
		searchFilter.q = null;
		searchFilter.tags = null;
		searchFilter.sort = null;
		
		adapter = new FilmsListAdapter(getActivity(), R.layout.films_list_fragment_item) {
			public View getView(int position, View view, ViewGroup parent) {
				View ret = super.getView(position, view, parent);
				// Reaching the last item requests the next page
				if (page != pagesCount && position == getCount() - 1) {
		        	// With page 2 and pagesCount 5, drawing the last cell sends a change
		        	// notification for the URI built from the current filter; at page 5 of 5
		        	// nothing is sent. getView can run several times for the last cell, and each
		        	// run sends one notification.
		        	Uri uri = FilmsContentProviderContract.filmsUri(searchFilter.tags, searchFilter.sort, searchFilter.q);
		        	getActivity().getContentResolver().notifyChange(uri, null);
		        }
				return ret;
			}
		};
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		return inflater.inflate(R.layout.search_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		searchEditText = (EditText) view.findViewById(R.id.search_edit_text);
		searchEditText.addTextChangedListener(searchTextWatcher);
		searchEditText.setOnKeyListener(searchKeyListener);
		searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any editor action hides the keyboard. The focus request is posted so it runs on
				// a later pass of the main loop, after this action has been handled. Returning
				// true stops further handling of the action.
				closeKeyboard();
				new Handler().post(new Runnable() {
					
					@Override
					public void run() {
						searchEditText.requestFocus();
					}
				});
				return true;
			}
		});
		
		
		this.list = (GridView) view.findViewById(android.R.id.list);

		list.setAdapter(adapter);
		list.setOnKeyListener(listKeyListener);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					// The item is cast to Cursor, and its _id column supplies the film id passed
					// to the host.
					Cursor c = (Cursor) adapter.getItem(position);
					long filmId = c.getLong(c.getColumnIndex("_id"));
				 	listener.onFilmSelected(filmId);
				}
				
			}
		});
		
		progress = (ProgressBar) view.findViewById(R.id.progress);
	}
	
	
	public void reload() {
		// The grid is emptied first so old results are not shown under the progress bar until
		// onLoadFinished replaces them.
		adapter.changeCursor(null);
		progress.setVisibility(View.VISIBLE);
		
		getLoaderManager().restartLoader(0, null, this);
	}
	
	/**
	 * The three setters only change the filter; nothing reloads until reload() or the text watcher
	 * restarts the loader.
	 */
	public void setTags(String tags) {
		searchFilter.tags = tags;
	}
	
	public void setQueryString(String q) {
		searchFilter.q = q;
	}
	
	public void setSort(String sort) {
		searchFilter.sort = sort;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Uri uri = FilmsContentProviderContract.filmsUri(searchFilter.tags, searchFilter.sort, searchFilter.q);
		// Projection, selection and sort order are all null, so everything the provider filters on
		// travels in the URI.
		return new CursorLoader(getActivity(), uri, null, null, null, null);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// A null cursor changes nothing, so the progress bar stays visible.
		if (cursor != null) {
			Log.d(LOG_TAG, "Available " + cursor.getCount() + " items");
			Bundle extras = cursor.getExtras();
			// The paging check in getView depends on page and pagesCount. A cursor made while the
			// service could not be reached has empty extras: both read 0, so no next page is asked.
			this.page = extras.getInt("page");
			this.pagesCount = extras.getInt("pagesCount");
			adapter.changeCursor(cursor);
			progress.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		Log.d(LOG_TAG, "onLoaderReset");
		// Detaches the cursor the loader is about to release, so the grid no longer reads from it.
		adapter.swapCursor(null);
	}

	@Override
	public boolean requestFocus() {
		boolean ret;
		ret = list.requestFocus();
		if (!ret) {
			ret = searchEditText.requestFocus();
			if (ret) openKeyboard();
		}
		return ret;
	}
}
