/*
 * One page of list results: its number, the page total and its films.
 */
package ru.cn.api.films;

import java.util.LinkedList;
import java.util.List;

public class FilmsPage {
    public int page;
    public int pagesCount;
    public List<FilmInfo> items = new LinkedList<FilmInfo>();
}
