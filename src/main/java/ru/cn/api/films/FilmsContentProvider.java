/*
 * Serves film catalogue data to content resolvers as read-only in-memory cursors. Each incoming
 * URI is matched to one request kind: list, detail, directors, actors, series or ratings. The list
 * request pages through results: it looks up the page held for the same search filter, fetches the
 * next page from FilmsAPI while pages remain, stores it, and then reads back what the cache holds,
 * putting page and pagesCount into the cursor extras. Per-film requests all go through getFilm,
 * which keeps the most recently fetched film so sub-queries for the same id reuse one network
 * result.
 */
package ru.cn.api.films;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ru.cn.api.BaseAPI;
import ru.cn.http.NetworkException;

public class FilmsContentProvider extends ContentProvider {

    private static final String LOG_TAG = "PeersContentProvider";

    /**
     * Codes returned by uriMatcher for each URI shape; query switches on them, and a URI that
     * matches none of them leaves the returned cursor null.
     */
    public static final int URI_FILMS_LIST = 1;
    public static final int URI_FILM_INFO = 2;
    public static final int URI_FILM_DIRECTORS = 3;
    public static final int URI_FILM_ACTORS = 4;
    public static final int URI_FILM_RATINGS = 5;
    public static final int URI_FILM_SERIES = 6;

    private static final UriMatcher uriMatcher;

    static {
        // With NO_MATCH as the root code, match returns -1 for unknown URIs, which falls through
        // every case in query. The '#' wildcard matches only a numeric segment, so films/42 is the
        // info URI while films/actors/42 has three segments and reaches the actors code.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(FilmsContentProviderContract.AUTHORITY, FilmsContentProviderContract.queryFilms, URI_FILMS_LIST);
        uriMatcher.addURI(FilmsContentProviderContract.AUTHORITY, FilmsContentProviderContract.queryFilms + "/#", URI_FILM_INFO);
        uriMatcher.addURI(FilmsContentProviderContract.AUTHORITY, FilmsContentProviderContract.queryFilms + "/directors/#", URI_FILM_DIRECTORS);
        uriMatcher.addURI(FilmsContentProviderContract.AUTHORITY, FilmsContentProviderContract.queryFilms + "/actors/#", URI_FILM_ACTORS);
        uriMatcher.addURI(FilmsContentProviderContract.AUTHORITY, FilmsContentProviderContract.queryFilms + "/series/#", URI_FILM_SERIES);
        uriMatcher.addURI(FilmsContentProviderContract.AUTHORITY, FilmsContentProviderContract.queryFilms + "/ratings/#", URI_FILM_RATINGS);

    }

    /**
     * Looked up and filled with a SearchFilter as the key, which is why SearchFilter defines
     * equals; query reads and writes it for every list request.
     */
    FilmsCache filmsCache = new FilmsCache();
    /**
     * Single-entry film cache used only by getFilm: it holds the last film fetched, or null after
     * a fetch that returned nothing.
     */
    FilmInfo lastFilmInfo = null;

    @Override
    public boolean onCreate() {
        // There is nothing to set up; all data is fetched on demand during query.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Log.d(LOG_TAG, "query: " + uri.toString());

        MatrixCursorEx returnCursor = null;

        switch (uriMatcher.match(uri)) {
            case URI_FILMS_LIST:
                // The "_id" column comes first because Android cursor adapters require it; the
                // other names come from FilmColumn.name(), so callers can look up columns by the
                // same enum.
                String[] columns = new String[] { "_id", FilmsContentProviderContract.FilmColumn.title.name(),
                        FilmsContentProviderContract.FilmColumn.poster.name(), FilmsContentProviderContract.FilmColumn.year.name() };

                returnCursor = new MatrixCursorEx(columns);
                // Observers registered on this URI through the content resolver are told when it
                // changes.
                returnCursor.setNotificationUri(getContext().getContentResolver(), uri);

                SearchFilter f = new SearchFilter();
                f.tags = uri.getQueryParameter("tags");
                // The tag value "all" means no tag filter, so it is mapped to null and shares its
                // cache entry with a URI that has no tags parameter.
                if (f.tags != null && f.tags.equals("all")) {
                    f.tags = null;
                }
                f.q = uri.getQueryParameter("q");
                f.sort = uri.getQueryParameter("sort");


                FilmsPage page;
                try {
                    page = filmsCache.get(f);
                    // Works out which page to fetch. With nothing cached it asks for page 1, and
                    // with page 2 of 5 cached it asks for page 3. With page 5 of 5 cached it
                    // fetches nothing and returns the cached data again.
                    int pageNumber = 1;
                    boolean needToLoad = true;
                    if (page != null) {
                        pageNumber = page.page + 1;
                        if (pageNumber > page.pagesCount)
                            needToLoad = false;
                    }
                    if (needToLoad) {
                        // Each list query therefore advances by at most one page; a null result
                        // leaves the cache unchanged.
                        page = FilmsAPI.getFilms(pageNumber, f.tags, f.sort, f.q);
                        if (page != null) {
                            filmsCache.add(f, page);
                        }
                    }

                    // The page is re-read from the cache instead of using the fetched one, so the
                    // cursor shows what filmsCache holds for this filter after add.
                    page = filmsCache.get(f);
                    if (page != null) {
                        // Paging state travels in the cursor extras that MatrixCursorEx keeps; a
                        // caller can compare page with pagesCount to tell whether more pages
                        // remain.
                        Bundle extras = new Bundle();
                        extras.putInt("page", page.page);
                        extras.putInt("pagesCount", page.pagesCount);
                        returnCursor.setExtras(extras);

                        for (FilmInfo fl : page.items) {
                            try {
                                // Values must stay in the same order as the columns array above.
                                returnCursor.addRow(new Object[]{
                                        fl.id,
                                        fl.title,
                                        fl.poster,
                                        fl.year
                                });
                            } catch (NullPointerException npe) {
                                // A null entry in items throws here; it is logged and skipped so
                                // the rest of the page still fills the cursor.
                                npe.printStackTrace();
                            }
                        }
                    }
                } catch (NetworkException e) {
                    // Network and parse failures leave the cursor without rows instead of failing
                    // the query.
                    e.printStackTrace();
                } catch (BaseAPI.ParseException e) {
                    e.printStackTrace();
                }

                break;
            case URI_FILM_INFO:
                // parseId reads the trailing numeric segment, for example 42 from films/42.
                long id = ContentUris.parseId(uri);
                String[] filmColumns = new String[]{"_id", "title", "description", "poster", "year", "is_serial"};

                returnCursor = new MatrixCursorEx(filmColumns);
                // getFilm returns null on failure, and the cursor then has no rows.
                FilmInfo fi = getFilm(id);

                if (fi != null) {
                    // is_serial is 1 when any tag's name is "serial" and 0 otherwise; the loop
                    // stops at the first match.
                    int serial = 0;
                    for (FilmInfo.FilmTag tag : fi.tags) {
                        if (tag.name.equals("serial")) {
                            serial = 1;
                            break;
                        }
                    }
                    returnCursor.addRow(new Object[] { fi.id, fi.title, fi.description,  fi.poster, fi.year, serial });
                }

                break;

            case URI_FILM_DIRECTORS:
                // Directors, actors, series and ratings for one id all go through getFilm, so
                // opening them for the film just shown costs no further request.
                id = ContentUris.parseId(uri);
                String[] directorsColumns = new String[]{"_id", "name", "title"};
                returnCursor = new MatrixCursorEx(directorsColumns);
                fi = getFilm(id);
                if (fi != null) {
                    for (FilmInfo.Director director : fi.directors) {
                        returnCursor.addRow(new Object[] { director.id, director.name, director.title });
                    }
                }
                break;
            case URI_FILM_ACTORS:
                id = ContentUris.parseId(uri);
                String[] actorsColumns = new String[]{"_id", "name", "title"};
                returnCursor = new MatrixCursorEx(actorsColumns);
                fi = getFilm(id);
                if (fi != null) {
                    for (FilmInfo.Actor actor : fi.actors) {
                        returnCursor.addRow(new Object[] { actor.id, actor.name, actor.title });
                    }
                }
                break;
            case URI_FILM_SERIES:
                id = ContentUris.parseId(uri);
                String[] seriesColumns = new String[]{"_id", "title", "magnet", "size", "length", "image"};
                returnCursor = new MatrixCursorEx(seriesColumns);
                fi = getFilm(id);
                if (fi != null) {
                    for (FilmInfo.Series series : fi.series) {
                        // Series rows all carry _id 0 because the parser gives series no id of
                        // their own.
                        returnCursor.addRow(new Object[] { 0, series.title, series.magnet, series.size, series.length, series.image, });
                    }
                }
                break;
            case URI_FILM_RATINGS:
                id = ContentUris.parseId(uri);
                String[] ratingsColumns = new String[]{"_id", "type", "title", "count", "max", "rank"};
                returnCursor = new MatrixCursorEx(ratingsColumns);
                fi = getFilm(id);
                if (fi != null) {
                    for (FilmInfo.Rating rating : fi.ratings) {
                        // The rating type is written as its enum name, for example imdb, and _id
                        // is 0 for every row.
                        returnCursor.addRow(new Object[] { 0, rating.type.toString(), rating.title, rating.count, rating.max, rating.rank});
                    }
                }
                break;
        }

        // This is null for an unmatched URI.
        return returnCursor;
    }

    /**
     * synchronized so that concurrent queries cannot interleave the check and the update of
     * lastFilmInfo. A hit needs the same id as the held film. Otherwise the film is fetched and
     * its id is overwritten with the requested one, so a later call with that id hits even if the
     * response carried another Id. A null result clears the held film, while an exception leaves
     * it unchanged and returns null.
     */
    private synchronized FilmInfo getFilm(long id) {
        FilmInfo fi;

        if(this.lastFilmInfo != null && this.lastFilmInfo.id == id) {
            fi = this.lastFilmInfo;
        }
        else {
            try {
                fi = FilmsAPI.getFilm(id);
                if(fi != null)
                    fi.id = id;

                this.lastFilmInfo = fi;
            } catch (NetworkException e) {
                e.printStackTrace();
                fi = null;
            } catch (BaseAPI.ParseException e) {
                e.printStackTrace();
                fi = null;
            }
        }

        return fi;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The provider is read-only: writes are ignored and report no rows changed.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is declared for any URI.
        return null;
    }

}
