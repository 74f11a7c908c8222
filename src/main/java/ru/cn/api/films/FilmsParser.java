/*
 * Turns XML text into film objects with a pull parser, in two shapes: a page of the film list, or
 * the full details of one film. Both methods walk parser events in a single loop and remember the
 * name of the element last opened. Boolean flags, set on start tags and cleared on end tags, tell
 * which enclosing section a text node belongs to. Objects for repeated elements are created on
 * their start tag, filled from text events, and added to their list on the matching end tag.
 */
package ru.cn.api.films;

import android.net.Uri;

import java.io.IOException;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class FilmsParser {

    public interface ParseFilmInfoListener {
        void onParsedPagesCount(int pagesCount);
        void onParsedFilmInfo(FilmInfo fi);
    }

    /**
     * Reads a list response. PagesCount and Page set the page fields, while Title, Poster, URL and
     * Year fill the film whose Item is open. Returns null on an XML or I/O error.
     */
    public static FilmsPage parseFilmsList(String xmlData) {
        FilmsPage ret;

        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            // With namespace awareness, getName returns the local name, so prefixed elements still
            // match the plain names compared below.
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlData));
            ret = new FilmsPage();

            // Non-null only between an Item's start and end tags, so text outside an Item is not
            // assigned to any film.
            FilmInfo CurrentFilm = null;

            // Holds the last opened element name and is cleared on end tags, so whitespace after a
            // closing tag is attributed to no element.
            String CurrentTagName = null;

            // True inside a Tags section, so the Title and other fields of a film's tags do not
            // overwrite the film's own values.
            Boolean Tags = false;

            int eventType;
            // getEventType reports the current event and next() at the end of the loop advances
            // it, so every event, starting with START_DOCUMENT, passes through the switch once.
            while ((eventType = xpp.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        CurrentTagName = xpp.getName();

                        if (xpp.getName().equals("Item")) {
                            CurrentFilm = new FilmInfo();
                        } else if (xpp.getName().equals("Tags")) {
                            Tags = true;
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        CurrentTagName = "";
                        if (xpp.getName().equals("Item")) {
                            // The finished film joins the page in document order.
                            ret.items.add(CurrentFilm);
                            CurrentFilm = null;
                        } else if (xpp.getName().equals("Tags")) {
                            Tags = false;
                        }
                        break;
                    case XmlPullParser.TEXT:

                        if (CurrentTagName.equals("Title") && CurrentFilm != null && Tags == false) {
                            CurrentFilm.title = xpp.getText();
                        } else if (CurrentTagName.equals("Poster") && CurrentFilm != null && Tags == false) {
                            CurrentFilm.poster = xpp.getText();
                        } else if (CurrentTagName.equals("URL") && CurrentFilm != null && Tags == false) {

                            // The API link is stored with an api-version query appended, and the
                            // id comes from the link's last path segment. For example, a URL
                            // ending in /films/123 gives id 123 and that link plus ?api-version=2.
                            CurrentFilm.filmApiURL = xpp.getText() + "?api-version=2";

                            Uri uri = Uri.parse(xpp.getText());
                            CurrentFilm.id = Long.parseLong(uri.getLastPathSegment());

                        }
                        // This is not an else-branch of the film checks, so PagesCount and Page
                        // are read whether or not an Item is open.
                        if (CurrentTagName.equals("PagesCount") && Tags == false) {
                            ret.pagesCount = Integer.parseInt(xpp.getText());
                        }
                        else if (CurrentTagName.equals("Page") && Tags == false) {
                            ret.page = Integer.parseInt(xpp.getText());
                        }
                        else if (CurrentTagName.equals("Year") && CurrentFilm != null && Tags == false) {
                            CurrentFilm.year = Integer.parseInt(xpp.getText());
                        }
                        break;
                }

                xpp.next();
            }
        }
        catch (XmlPullParserException | IOException e) {
            ret = null;
        }

        return ret;
    }

    /**
     * Reads one film's detail response into a FilmInfo. Section flags record which list the parser
     * is inside. The current child object of that list (related film, rating, tag, actor, director
     * or series item) exists only between its own start and end tags. Shared element names such as
     * Title, Name and Id therefore go to the open child, or else to the film itself. Returns null
     * after printing the trace on an XML or I/O error.
     */
    public static FilmInfo parseFilmInfo(String xmlData) {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlData));
            FilmInfo film = new FilmInfo();

            FilmInfo.Series currentSeries = null;

            FilmInfo.Rating currentRating = null;

            FilmInfo.FilmTag currentFilmTag = null;

            FilmInfo.Actor currentActor = null;

            FilmInfo.Director currentDirector = null;

            FilmInfo.RelatedFilm currentRelatedFilm = null;

            String CurrentTagName = null;

            // Countries and Quality have no objects of their own; their flags only keep their
            // Title text off the film. SeeAlso likewise only suppresses Title, Poster and Preview.
            Boolean SeeAlso = false;
            Boolean RelatedFilms = false;
            Boolean Ratings = false;
            Boolean Countries = false;
            Boolean Actors = false;
            Boolean Directors = false;
            Boolean Quality = false;
            Boolean Tags = false;
            Boolean Items = false;

            int eventType;
            while ((eventType = xpp.getEventType()) != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_TAG:

                        CurrentTagName = xpp.getName();

                        if (xpp.getName().equals("SeeAlso")) {
                            SeeAlso = true;
                        } else if (xpp.getName().equals("RelatedFilms")) {
                            RelatedFilms = true;
                        } else if (xpp.getName().equals("RelatedFilm") && RelatedFilms == true) {
                            currentRelatedFilm = new FilmInfo.RelatedFilm();
                        } else if (xpp.getName().equals("Ratings")) {
                            Ratings = true;
                        } else if (xpp.getName().equals("Rating") && Ratings == true) {
                            currentRating = new FilmInfo.Rating();
                        } else if (xpp.getName().equals("Countries")) {
                            Countries = true;
                        } else if (xpp.getName().equals("Actors")) {
                            Actors = true;
                        } else if (xpp.getName().equals("Actor") && Actors == true) {
                            currentActor = new FilmInfo.Actor();
                        } else if (xpp.getName().equals("Directors")) {
                            Directors = true;
                        } else if (xpp.getName().equals("Director") && Directors == true) {
                            currentDirector = new FilmInfo.Director();
                        } else if (xpp.getName().equals("Quality")) {
                            Quality = true;
                        } else if (xpp.getName().equals("Tags")) {
                            Tags = true;
                        } else if (xpp.getName().equals("Tag") && Tags == true) {
                            currentFilmTag = new FilmInfo.FilmTag();
                        } else if (xpp.getName().equals("Items")) {
                            Items = true;
                        } else if (xpp.getName().equals("Item") && Items == true) {
                            // Each Item inside Items becomes one Series entry.
                            currentSeries = new FilmInfo.Series();
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        CurrentTagName = "";
                        // Each end tag either clears its section flag or adds the finished child
                        // to the film's list. The child reference is then nulled so later text
                        // cannot write into an object that is already in the list.
                        if (xpp.getName().equals("SeeAlso")) {
                            SeeAlso = false;
                        } else if (xpp.getName().equals("RelatedFilms")) {
                            RelatedFilms = false;
                        } else if (xpp.getName().equals("RelatedFilm") && RelatedFilms == true) {

                            film.relatedFilms.add(currentRelatedFilm);
                            currentRelatedFilm = null;
                        } else if (xpp.getName().equals("Ratings")) {
                            Ratings = false;
                        } else if (xpp.getName().equals("Rating") && Ratings == true) {

                            film.ratings.add(currentRating);
                            currentRating = null;
                        } else if (xpp.getName().equals("Countries")) {
                            Countries = false;
                        } else if (xpp.getName().equals("Actors")) {
                            Actors = false;
                        } else if (xpp.getName().equals("Actor") && Actors == true) {

                            film.actors.add(currentActor);
                            currentActor = null;
                        } else if (xpp.getName().equals("Directors")) {
                            Directors = false;
                        } else if (xpp.getName().equals("Director") && Directors == true) {

                            film.directors.add(currentDirector);
                            currentDirector = null;
                        } else if (xpp.getName().equals("Quality")) {
                            Quality = false;
                        } else if (xpp.getName().equals("Tags")) {
                            Tags = false;
                        } else if (xpp.getName().equals("Tag") && Tags == true) {

                            film.tags.add(currentFilmTag);
                            currentFilmTag = null;
                        } else if (xpp.getName().equals("Items")) {
                            Items = false;
                        } else if (xpp.getName().equals("Item") && Items == true) {

                            film.series.add(currentSeries);
                            currentSeries = null;
                        }
                        break;
                    case XmlPullParser.TEXT:

                        String text = xpp.getText();

                        // Title text goes to the first open object in this order: related film,
                        // rating, tag, actor, director, series item. Inside Countries or Quality
                        // it is dropped once no related film or rating is open, and inside SeeAlso
                        // it is dropped entirely. Otherwise it becomes the film title.
                        if (CurrentTagName.equals("Title")) {
                            if (SeeAlso == false) {
                                if (RelatedFilms == true && currentRelatedFilm != null) {
                                    currentRelatedFilm.title = text;
                                } else if (Ratings == true && currentRating != null) {
                                    currentRating.title = text;
                                } else if (Countries == true || Quality == true) {
                                    // country and quality titles are ignored
                                } else if (Tags == true && currentFilmTag != null) {
                                    currentFilmTag.title = text;
                                } else if (Actors == true && currentActor != null) {
                                    currentActor.title = text;
                                } else if (Directors == true && currentDirector != null) {
                                    currentDirector.title = text;
                                } else if (Items == true && currentSeries != null) {
                                    currentSeries.title = text;
                                } else {
                                    film.title = text;
                                }
                            }
                        } else if (CurrentTagName.equals("Name")) {
                            if (Tags == true && currentFilmTag != null) {
                                currentFilmTag.name = text;
                            } else if (Actors == true && currentActor != null) {
                                currentActor.name = text;
                            } else if (Directors == true && currentDirector != null) {
                                currentDirector.name = text;
                            }
                        } else if (CurrentTagName.equals("Id")) {
                            if (Tags == true && currentFilmTag != null) {
                                currentFilmTag.id = Long.parseLong(text);
                            } else if (Actors == true && currentActor != null) {
                                currentActor.id = Long.parseLong(text);
                            } else if (Directors == true && currentDirector != null) {
                                currentDirector.id = Long.parseLong(text);
                            } else {
                                film.id = Long.parseLong(text);
                            }
                        } else if (CurrentTagName.equals("Year")) {
                            // Year goes to an open related film, and otherwise to the film.
                            if (RelatedFilms == true && currentRelatedFilm != null) {
                                currentRelatedFilm.year = Integer.parseInt(text);
                            } else {
                                film.year = Integer.parseInt(text);
                            }
                        } else if (CurrentTagName.equals("Poster")) {
                            if (SeeAlso == false) {
                                if (RelatedFilms == true && currentRelatedFilm != null) {
                                    currentRelatedFilm.poster = text;
                                } else {
                                    film.poster = text;
                                }
                            }
                        } else if (CurrentTagName.equals("Preview")) {
                            if (SeeAlso == false) {
                                if (RelatedFilms == true && currentRelatedFilm != null) {
                                    currentRelatedFilm.preview = text;
                                } else {
                                    film.preview = text;
                                }
                            }
                        } else if (CurrentTagName.equals("Desc")) {
                            // Desc is read without any section check.
                            film.description = text;
                        } else if (CurrentTagName.equals("Magnet") && Items == true && currentSeries != null) {
                            currentSeries.magnet = text;
                        } else if (CurrentTagName.equals("Size") && Items == true && currentSeries != null) {
                            currentSeries.size = Long.parseLong(text);
                        } else if (CurrentTagName.equals("Length") && Items == true && currentSeries != null) {
                            currentSeries.length = Integer.parseInt(text);
                        } else if (CurrentTagName.equals("Type") && Ratings == true && currentRating != null) {

                            // Only imdb, kinopoisk and cn are recognised; any other text leaves
                            // the type as it was.
                            if (text.equals("imdb")) {
                                currentRating.type = FilmInfo.Rating.RatingType.imdb;
                            } else if (text.equals("kinopoisk")) {
                                currentRating.type = FilmInfo.Rating.RatingType.kinopoisk;
                            }
                            if (text.equals("cn")) {
                                currentRating.type = FilmInfo.Rating.RatingType.cn;
                            }
                        } else if (CurrentTagName.equals("Count") && Ratings == true && currentRating != null) {
                            currentRating.count = Integer.parseInt(text);
                        } else if (CurrentTagName.equals("Max") && Ratings == true && currentRating != null) {
                            currentRating.max = Integer.parseInt(text);
                        } else if (CurrentTagName.equals("Rank") && Ratings == true && currentRating != null) {
                            // Rank is read as a float, for example "7.8".
                            currentRating.rank = Float.parseFloat(text);
                        }

                        else if (CurrentTagName.equals("URL")) {

                            // Only a related film's URL is used. As in the list parser, it gives
                            // the versioned API link and the numeric id from the link's last
                            // segment; a URL elsewhere is ignored.
                            if (RelatedFilms == true && currentRelatedFilm != null) {

                                currentRelatedFilm.relatedFilmApiURL = text + "?api-version=2";

                                Uri uri = Uri.parse(text);
                                currentRelatedFilm.id = Long.parseLong(uri.getLastPathSegment());
                            }
                        }
                        else if (CurrentTagName.equals("Image") && Items == true && currentSeries != null) {
                            currentSeries.image = text;
                        }
                        break;
                }

                xpp.next();
            }
            // The film is returned even when no recognised element was found, with its fields at
            // their defaults.
            return film;

        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
