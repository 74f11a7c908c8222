package ru.cn.api.films;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps pages of results for at most five filters, keyed by the filter's string form.
 */
public class FilmsCache {
	final private static int MAX_FILM_COLLECTIONS_COUNT = 5;
	private Map<String, FilmsPage> filmCollections;
	
	public FilmsCache(){
		filmCollections = new LinkedHashMap<String, FilmsPage>();
	}
	
	public synchronized void add(SearchFilter f, FilmsPage p){
		FilmsPage fp = filmCollections.get(f.toString());
		// A new filter is inserted; when there are more than five, the oldest insertion is
		// evicted, since the map keeps insertion order.
		if(fp == null){
			fp = p;
			filmCollections.put(f.toString(),fp);
			if (filmCollections.size() > MAX_FILM_COLLECTIONS_COUNT){
				String oldest = (String) filmCollections.keySet().toArray()[0];
				filmCollections.remove(oldest);
			}
		} else if (p.page > fp.page) {
			// For a filter already cached, a later page's items are added to the existing
			// collection and its page number is advanced.
			fp.page = p.page;
			fp.items.addAll(p.items);
		}
	}
	
	public synchronized FilmsPage get(SearchFilter f){
		return filmCollections.get(f.toString());
	}
}
