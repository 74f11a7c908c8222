/*
 * Builds request URLs for version 2 of the film service's XML API. It fetches either one page of
 * the film list or search results, or one film's details, and passes the body to FilmsParser. A
 * non-200 status raises HttpException. A body that cannot be read, or a null body, raises
 * NetworkException. An empty body raises ParseException.
 */
package ru.cn.api.films;

import android.net.Uri;
import android.util.Log;

import ru.cn.api.BaseAPI;
import ru.cn.http.HttpClient;
import ru.cn.http.HttpException;
import ru.cn.http.NetworkException;

public class FilmsAPI extends BaseAPI {
	
	private static final String LOG_TAG = "FilmsAPI";
	
	public static FilmsPage getFilms(int page, String tag, String sort, String q) throws NetworkException, ParseException {
		String xml;
		HttpClient httpClient = new HttpClient();
		
		// Pages are 1-based; 0 or a negative page is clamped to 1.
		if (page < 1)
			page = 1;
		
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.authority("api.filmservice.example");
		builder.appendPath("films").appendPath("xml");
		builder.appendQueryParameter("p", Integer.toString(page));
		builder.appendQueryParameter("api-version", Integer.toString(2));
		
		// A null tag or sort is left out of the query, but an empty string is still sent as an
		// empty parameter.
		if (tag != null)
			builder.appendQueryParameter("tag", tag);
		if (sort != null)
			builder.appendQueryParameter("sort", sort);
		
		// A non-empty query switches the endpoint to search; e.g. page 2 and q "abc" give path
		// films/xml/search with p=2, api-version=2 and q=abc. A null or empty q uses
		// films/xml/list.
		if (q != null && q.length() > 0) {
			builder.appendQueryParameter("q", q);
			builder.appendPath("search");
		} else {
			builder.appendPath("list");
		}
		
		String requestUrl = builder.build().toString();
		Log.d(LOG_TAG, "Get films list from " + requestUrl);
		httpClient.sendRequest(requestUrl);
		if (httpClient.getStatusCode() != 200)
			throw new HttpException(httpClient.getStatusCode());
		
		try {
			xml = httpClient.getContent();
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkException("Unknown exception");
		}
		// A null body is treated as a network failure, while an empty body is treated as a parse
		// failure.
		if (xml == null) {
			throw new NetworkException("Network error");
		}
		if (xml.length() == 0)
			throw new ParseException("Empty content");
		
		return FilmsParser.parseFilmsList(xml);
	}
	
	public static FilmInfo getFilm(long id) throws NetworkException, ParseException {
		String xml;
		HttpClient httpClient = new HttpClient();
		Uri.Builder builder = new Uri.Builder();
		builder.scheme("http");
		builder.authority("api.filmservice.example");
		builder.appendPath("films").appendPath("xml").appendPath("film");
		// The id becomes the last path segment in decimal form; e.g. 42 gives films/xml/film/42.
		builder.appendPath(String.valueOf(id));
		builder.appendQueryParameter("api-version", Integer.toString(2));
		
		String requestUrl = builder.build().toString();
		httpClient.sendRequest(requestUrl);
		if (httpClient.getStatusCode() != 200)
			throw new HttpException(httpClient.getStatusCode());
		
		try {
			xml = httpClient.getContent();
		} catch (Exception e) {
			e.printStackTrace();
			throw new NetworkException("Unknown exception");
		}
		if (xml == null) {
			throw new NetworkException("Network error");
		}
		if (xml.length() == 0)
			throw new ParseException("Empty content");
		
		return FilmsParser.parseFilmInfo(xml);
	}

}
