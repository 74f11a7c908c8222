/*
 * Serves a films query uri under the ru.cn.peers authority as a cursor of films fetched from
 * PeersService. Its tags, q and sort query parameters form a search filter, and each returned film
 * becomes one row of id, title, poster, year and URL. The service is reached through a binding,
 * and the first connection notifies the films uri so watching cursors reload. Any other uri,
 * film/# included, yields a null cursor; insert, update and delete change nothing.
 */
package ru.cn.peers;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.IBinder;
import android.provider.BaseColumns;
import android.util.Log;

import java.util.List;

import ru.cn.api.films.FilmInfo;
import ru.cn.api.films.SearchFilter;

public class PeersContentProvider extends ContentProvider {
	
	public final static String		PROVIDER_NAME 		  = "ru.cn.peers";
	public static final String		CURSOR_COLUMN_ID      = BaseColumns._ID;
	public static final String		CURSOR_COLUMN_NAME    = "name";
	public static final String		CURSOR_COLUMN_TITLE   = "title";
	public static final String		CURSOR_COLUMN_POSTER  = "poster";
	public static final String		CURSOR_COLUMN_YEAR    = "year";
	public static final String		CURSOR_COLUMN_URL	  = "URL";
	
	/**
	 * Column order for cursors; rows added in query must follow FILM_CURSOR_COLUMNS.
	 */
	public static final String[] 	TAG_CURSOR_COLUMNS 	  = { CURSOR_COLUMN_ID, CURSOR_COLUMN_TITLE,CURSOR_COLUMN_NAME };
	public static final String[] 	FILM_CURSOR_COLUMNS   = { CURSOR_COLUMN_ID, CURSOR_COLUMN_TITLE,CURSOR_COLUMN_POSTER,CURSOR_COLUMN_YEAR,CURSOR_COLUMN_URL};
	
	/**
	 * Used both as uri match codes and as the operation code sent to PeersService.
	 */
	public static final int REQUEST_FILMS_LIST = 1;
	public static final int REQUEST_FILM_DESCRIPTION = 2;
	
	private final static String LOG_TAG = "PeersContentProvider";
	
	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(PROVIDER_NAME, "films", REQUEST_FILMS_LIST);
		// The # matches a numeric segment, so film/42 gives REQUEST_FILM_DESCRIPTION.
		uriMatcher.addURI(PROVIDER_NAME, "film/#", REQUEST_FILM_DESCRIPTION);
	}
	
    /**
     * The connection is created in onCreate and reused by every query; service holds the bound
     * PeersService or null.
     */
    private ServiceConnection serviceConnection = null;
    private PeersService service = null;
    
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
    	serviceConnection = new ServiceConnection() 
    	{
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				Log.d(LOG_TAG,"onServiceDisconnected");
				service = null;
			}
			
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) 
			{
				Log.d(LOG_TAG,"onServiceConnected");
				boolean firstConnection = (service == null);
				service = ((PeersService.MyBinder)binder).getService();
				// Lists queried before the first bind came back empty; this makes their loaders
				// query again.
				if (firstConnection)
					getContext().getContentResolver().notifyChange(Uri.parse("content://" + PROVIDER_NAME + "/films"), null);
			}
		};
		return false;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,String[] selectionArgs, String sortOrder) 
	{
		// Queries run one at a time on the provider, so binding, fetching and unbinding around the
		// shared service field do not interleave.
		synchronized (this)
		{
			Cursor cursor = null;
			Intent intent = new Intent(getContext(),PeersService.class);
			Log.d(LOG_TAG, "query: " +  uri.toString());
			
			switch(uriMatcher.match(uri))
			{
				case REQUEST_FILMS_LIST:
					// Ties this cursor to notifyChange calls on the same films uri, including the
					// one sent on first connection.
					cursor = new MatrixCursor(FILM_CURSOR_COLUMNS);
					cursor.setNotificationUri(getContext().getContentResolver(), uri);
					// The binder normally arrives asynchronously, so service may still be null on
					// the first query and the cursor then comes back empty until the connection
					// notifies it; a later query can reuse a connection left over from before.
					if (getContext().bindService(intent,serviceConnection,Context.BIND_AUTO_CREATE)) 
					{
						if(service != null)
						{
							// For example films?tags=comedy&sort=year gives tags comedy, a null q
							// and sort year.
							SearchFilter filter = new SearchFilter();

							filter.tags = uri.getQueryParameter("tags");
							filter.q = uri.getQueryParameter("q");
							filter.sort = uri.getQueryParameter("sort");
							
							List<FilmInfo> list = service.getFilms(filter);
							// Unbinds right after the fetch, since the list is already in hand.
							getContext().unbindService(serviceConnection);
							if(list != null)
							{
								Log.d(LOG_TAG, "Available " + Integer.toString(list.size()) + " items");
								
								// A NullPointerException while adding a row is printed and that
								// film is skipped; the remaining films are still added.
								for(FilmInfo info : list)
								{
									try {
										((MatrixCursor) cursor).addRow(new Object[] {info.id,info.title,info.poster,info.year,info.filmApiURL});
									}
									catch(NullPointerException e) {
										e.printStackTrace();
									}
									
								}
							}
				       }
					}
					
					break;
			}
			// Null for any uri other than films.
			return cursor; 
		}
	}

}
