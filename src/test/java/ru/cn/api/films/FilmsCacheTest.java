/*
 * Checks that pages added for one filter merge, and that the cache holds five filters, dropping
 * the oldest.
 */
package ru.cn.api.films;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The cache that lets the films provider append pages per filter. */
public class FilmsCacheTest {

	private static SearchFilter filter(String tags) {
		SearchFilter f = new SearchFilter();
		f.tags = tags;
		return f;
	}

	private static FilmsPage page(int number) {
		FilmsPage p = new FilmsPage();
		p.page = number;
		p.items.add(new FilmInfo());
		return p;
	}

	@Test
	public void aSixthFilterEvictsTheOldestAndAKnownFilterGrows() {
		FilmsCache cache = new FilmsCache();
		// The second page for the same filter joins the first: the entry takes page number 2 and
		// holds both items.
		cache.add(filter("t0"), page(1));
		cache.add(filter("t0"), page(2));
		assertEquals(2, cache.get(filter("t0")).page);
		assertEquals(2, cache.get(filter("t0")).items.size());
		// This makes six filters, so t0, the oldest, is dropped while t1 stays. Each lookup uses a
		// new filter object, so matching relies on SearchFilter values, not identity.
		for (int i = 1; i <= 5; i++)
			cache.add(filter("t" + i), page(1));
		assertNull(cache.get(filter("t0")));
		assertEquals(1, cache.get(filter("t1")).page);
	}
}
