/*
 * Checks the films content provider end to end: list queries by tag, sort or search text, per-film
 * detail queries, and the parser on indented XML. List queries keep state between calls on the
 * same URI, so each repeat appends the next page, and the page number and page count come back in
 * the cursor's extras. The last test points the HTTP proxy port at a dead port and then at a
 * redirect loop, and expects empty cursors rather than errors.
 */
package ru.cn.api.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import java.net.InetSocketAddress;
import java.net.ServerSocket;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cn.start.Host;

/** The films provider as the screens query it, fed by the film-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FilmsContentProviderTest {

	/**
	 * Taken fresh from the Robolectric application before each test; every query below goes
	 * through it, so it reaches the provider registered for these URIs.
	 */
	private ContentResolver resolver;

	@Before
	public void setUp() throws Exception {
		// Called before any query so the provider has a film service to read from in every test.
		Host.filmServer();
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private Cursor query(Uri uri) {
		return resolver.query(uri, null, null, null, null);
	}

	/**
	 * Moves the cursor to the row before reading, so callers can read rows in any order; an
	 * unknown column name throws rather than returning -1.
	 */
	private static String column(Cursor c, int row, String name) {
		c.moveToPosition(row);
		return c.getString(c.getColumnIndexOrThrow(name));
	}

	@Test
	public void tagAndSortFillTheListAndALastPageIsNotFetchedAgain() {
		Uri uri = FilmsContentProviderContract.filmsUri("horror", "popularity-d", null);
		Cursor c = query(uri);
		assertEquals(3, c.getCount());
		assertEquals("Nosferatu", column(c, 0, "title"));
		assertEquals("The Phantom of the Opera", column(c, 2, "title"));
		// The horror list has only one page, so querying the same URI again must not fetch it
		// again, and the count stays at 3 instead of doubling.
		assertEquals(3, query(uri).getCount());
	}

	@Test
	public void eachQueryAppendsTheNextPageAndAllMeansNoTag() {
		Uri uri = FilmsContentProviderContract.filmsUri("all", "published-d", null);
		Cursor first = query(uri);
		// A page here holds 4 films out of 4 pages, and "all" sends no tag, so the whole catalogue
		// is paged.
		assertEquals(4, first.getCount());
		assertEquals(1, first.getExtras().getInt("page"));
		assertEquals(4, first.getExtras().getInt("pagesCount"));
		assertEquals("Sherlock Jr.", column(first, 0, "title"));
		// Same URI again: page 2 is appended to page 1, giving 4 + 4 = 8 rows, and the extras now
		// report page 2.
		Cursor second = query(uri);
		assertEquals(8, second.getCount());
		assertEquals(2, second.getExtras().getInt("page"));
	}

	@Test
	public void searchListsMatchingTitles() {
		Cursor c = query(FilmsContentProviderContract.filmsUri(null, null, "vampires"));
		assertEquals(1, c.getCount());
		assertEquals("Les Vampires", column(c, 0, "title"));
		assertEquals(1915, c.getInt(c.getColumnIndexOrThrow("year")));
	}

	@Test
	public void filmInfoDirectorsActorsSeriesAndRatings() {
		Cursor info = query(FilmsContentProviderContract.filmInfoUri(110));
		assertEquals("Les Vampires", column(info, 0, "title"));
		// Film 110 is a serial, with three episode rows below; film 101 further down reports 0.
		assertEquals(1, info.getInt(info.getColumnIndexOrThrow("is_serial")));
		assertEquals("Louis Feuillade", column(query(FilmsContentProviderContract.filmDirectorsUri(110)), 0, "title"));
		Cursor actors = query(FilmsContentProviderContract.filmActorsUri(110));
		assertEquals(2, actors.getCount());
		assertEquals("Musidora", column(actors, 0, "title"));
		Cursor series = query(FilmsContentProviderContract.filmSeriesUri(110));
		assertEquals(3, series.getCount());
		assertEquals("Episode 2: The Ring That Kills", column(series, 1, "title"));
		Cursor ratings = query(FilmsContentProviderContract.filmRatingsUri(110));
		assertEquals("cn", column(ratings, 0, "type"));
		// The rank is a float, so it is compared within 0.001 rather than exactly.
		assertEquals(7.7f, ratings.getFloat(ratings.getColumnIndexOrThrow("rank")), 0.001);

		Cursor film = query(FilmsContentProviderContract.filmInfoUri(101));
		film.moveToFirst();
		assertEquals(0, film.getInt(film.getColumnIndexOrThrow("is_serial")));
	}

	@Test
	public void indentedResponsesParseLikeCompactOnes() {
		// The newlines and spaces between tags must be skipped, so Page, PagesCount and each Item
		// field read the same as in compact XML.
		FilmsPage page = FilmsParser.parseFilmsList("<Films>\n <Page>2</Page>\n <PagesCount>3</PagesCount>\n <Items>\n"
				+ "  <Item>\n   <Title>Metropolis</Title>\n   <Poster>http://p/1.jpg</Poster>\n"
				+ "   <URL>http://api/films/xml/film/102</URL>\n   <Year>1927</Year>\n  </Item>\n </Items>\n</Films>\n");
		assertEquals(2, page.page);
		assertEquals(3, page.pagesCount);
		assertEquals("Metropolis", page.items.get(0).title);
		assertEquals("http://p/1.jpg", page.items.get(0).poster);
		// Year is a boxed Integer; the cast unboxes it for the int overload of assertEquals.
		assertEquals(1927, (int) page.items.get(0).year);

		FilmInfo film = FilmsParser.parseFilmInfo("<Film>\n <Id>102</Id>\n <Title>Metropolis</Title>\n <Year>1927</Year>\n"
				+ " <Desc>A city</Desc>\n <Ratings>\n  <Rating>\n   <Type>cn</Type>\n   <Count>530</Count>\n  </Rating>\n"
				+ " </Ratings>\n</Film>\n");
		assertEquals("Metropolis", film.title);
		assertEquals("A city", film.description);
		assertEquals(1927, (int) film.year);
		assertEquals(530, (int) film.ratings.get(0).count);
	}

	@Test
	public void aFailingServiceGivesEmptyCursors() throws Exception {
		// Film 999 makes the service fail, and the provider answers with an empty cursor rather
		// than throwing.
		assertEquals(0, query(FilmsContentProviderContract.filmInfoUri(999)).getCount());

		String port = System.getProperty("http.proxyPort");
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so requests sent through that proxy port are refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		try {
			Cursor c = query(FilmsContentProviderContract.filmsUri("drama", null, null));
			assertEquals(0, c.getCount());
			// On failure no page or pagesCount is put in the extras.
			assertTrue(c.getExtras().isEmpty());
		} finally {
			// Assumes http.proxyPort was set before the test, since System.setProperty rejects a
			// null value.
			System.setProperty("http.proxyPort", port);
		}

		// A service whose redirects point back and forth between two addresses.
		HttpServer loop = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		loop.createContext("/", exchange -> {
			// "/a" redirects to "/b" and any other path to "/a", so a client following redirects
			// never reaches a body.
			exchange.getResponseHeaders().set("Location", exchange.getRequestURI().getPath().equals("/a") ? "/b" : "/a");
			// A length of -1 sends the 302 with no response body.
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		loop.start();
		System.setProperty("http.proxyPort", String.valueOf(loop.getAddress().getPort()));
		try {
			// The redirect loop must still end in an empty cursor, not hang the query.
			assertEquals(0, query(FilmsContentProviderContract.filmsUri("comedy", null, null)).getCount());
		} finally {
			System.setProperty("http.proxyPort", port);
			// Stops the loop server at once; the proxy port is restored first so later tests do
			// not route to it.
			loop.stop(0);
		}
	}
}
