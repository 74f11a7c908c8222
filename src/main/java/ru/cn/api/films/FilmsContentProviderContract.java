/*
 * Builds the content URIs that FilmsContentProvider's matcher recognises, all under the authority
 * and films path defined here. filmsUri adds only the non-null filter parameters, and the provider
 * reads them back by the same names: tags, sort and q. Each per-film builder appends the id as the
 * last path segment, where ContentUris.parseId finds it.
 */
package ru.cn.api.films;

import android.net.Uri;

public class FilmsContentProviderContract {

    /**
     * The provider's static matcher reads these once at class load, so URIs built here match only
     * while these fields keep those values.
     */
    public static String AUTHORITY = "ru.cn.api.films";
    public static String queryFilms = "films";

    /**
     * The list cursor uses title, poster and year through name(); description is not one of its
     * columns.
     */
    public enum FilmColumn {
        _id,
        title,
        description,
        poster,
        year
    }

    public static Uri filmsUri(String tags, String sort, String q) {
        Uri.Builder b = new Uri.Builder().scheme("content")
                .authority(AUTHORITY)
                .appendPath(queryFilms);

        if (tags != null) b.appendQueryParameter("tags", tags);
        if (sort != null) b.appendQueryParameter("sort", sort);
        if (q != null) b.appendQueryParameter("q", q);

        return b.build();
    }

    public static Uri filmInfoUri(long id) {
        return new Uri.Builder().scheme("content")
                .authority(AUTHORITY)
                .appendPath(queryFilms)
                .appendPath(String.valueOf(id))
                .build();
    }

    /**
     * The id follows the sub-path, matching films/directors/#; the actors, series and ratings
     * builders below differ only in that segment.
     */
    public static Uri filmDirectorsUri(long id) {
        return new Uri.Builder().scheme("content")
                .authority(AUTHORITY)
                .appendPath(queryFilms)
                .appendPath("directors")
                .appendPath(String.valueOf(id))
                .build();
    }

    public static Uri filmActorsUri(long id) {
        return new Uri.Builder().scheme("content")
                .authority(AUTHORITY)
                .appendPath(queryFilms)
                .appendPath("actors")
                .appendPath(String.valueOf(id))
                .build();
    }

    public static Uri filmSeriesUri(long id) {
        return new Uri.Builder().scheme("content")
                .authority(AUTHORITY)
                .appendPath(queryFilms)
                .appendPath("series")
                .appendPath(String.valueOf(id))
                .build();
    }

    public static Uri filmRatingsUri(long id) {
        return new Uri.Builder().scheme("content")
                .authority(AUTHORITY)
                .appendPath(queryFilms)
                .appendPath("ratings")
                .appendPath(String.valueOf(id))
                .build();
    }

}
