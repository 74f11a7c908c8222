/*
 * Holds one film's details and its nested lists of series, ratings, tags, actors, directors and
 * related films, and passes them between Android components as a Parcelable. writeToParcel writes
 * the scalar fields first, then each list as a count followed by its elements' fields. The Parcel
 * constructor reads everything back in exactly that order, so the two must change together. Most
 * constructors fill strings with empty values and numbers with 0.
 */
package ru.cn.api.films;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.LinkedList;
import java.util.List;

public class FilmInfo implements Parcelable {
	public static class Series {
		
		public String title;
		public String magnet;
		public Long size;
		public Integer length;
		public String image;
		
		/**
		 * Defaults keep fields non-null; image in particular keeps this empty value after a parcel
		 * round trip.
		 */
		public Series() {
			title = new String();
			magnet = new String();
			size = 0L;
			length = 0;
			image = new String();
		}
	}

	public static class Rating {
		
		/**
		 * Parcelled by ordinal, so reordering or inserting constants changes which type a stored
		 * ordinal maps to when it is read back.
		 */
		public enum RatingType {
			imdb,		
			kinopoisk,	
			cn
		}
		
		/**
		 * Rating has no constructor and its fields start null. type, count, max and rank must be
		 * set before parcelling, because writeToParcel calls ordinal() on type and unboxes the
		 * numbers.
		 */
		public RatingType type;
		public String title;
		public Integer count;
		public Integer max;
		public Float rank;
	}
	
	public static class FilmTag {
		
		public Long id;
		public String name;
		public String title;
		
		public FilmTag() {
			id = 0L;
			name = new String();
			title = new String();
		}
	}
	public static class Actor {
		
		public Long id;
		public String name;
		public String title;
		
		public Actor(){
			id = 0L;
			name = new String();
			title = new String();
		}
	}
	public static class Director {
		
		public Long id;
		public String name;
		public String title;
		
		/**
		 * Only id gets a default here; name and title stay null, which writeString accepts and
		 * readString returns.
		 */
		public Director(){
			id = 0L;
		}
	}
	
	public static class RelatedFilm {
		
		public Long id;
		public String relatedFilmApiURL;
		public String title;
		public Integer year;
		public String preview;
		public String poster;
		
		public RelatedFilm(){
			id = 0L;
			relatedFilmApiURL = new String();
			title = new String();
			year = 0;
			preview = new String();
			poster = new String();
		}
	}

	public Long id;
	public String filmApiURL;
	public String title;
	public String poster;
	public String preview;
	public String description;
	
	public Integer year;
	public List<Series> series;
	public List<Rating> ratings;
	public List<FilmTag> tags;
	public List<Actor> actors;
	public List<Director> directors;
	public List<RelatedFilm> relatedFilms;
	
	/**
	 * Lists start empty rather than null, so parcelling and the reading loops can call size() and
	 * add() without checks.
	 */
	public FilmInfo() {
		id = 0L;
		filmApiURL = new String();
		title = new String();
		poster = new String();
		preview = new String();
		description = new String();
		
		year = 0;
		series = new LinkedList<Series>();
		ratings = new LinkedList<Rating>();
		tags = new LinkedList<FilmTag>();
		actors = new LinkedList<Actor>();
		directors = new LinkedList<Director>();
		relatedFilms = new LinkedList<RelatedFilm>();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// id and year are unboxed here, so they must be non-null.
		parcel.writeLong(id);
		parcel.writeString(filmApiURL);
		parcel.writeString(title);
		parcel.writeString(poster);
		parcel.writeString(preview);
		parcel.writeString(description);
		parcel.writeInt(year);
		
		// The count prefix tells the reader how many records follow; e.g. two series give
		// writeInt(2) followed by two (title, magnet, size, length) records.
		parcel.writeInt(series.size());
		for(Series s: series){
			// Only these four Series fields are written; image is not part of the record.
			parcel.writeString(s.title);
			parcel.writeString(s.magnet);
			parcel.writeLong(s.size);
			parcel.writeInt(s.length);
		}
		
		parcel.writeInt(ratings.size());
		for(Rating r: ratings){
			// The enum is stored as its ordinal and turned back into a constant through values()
			// when read.
			parcel.writeInt(r.type.ordinal());
			parcel.writeString(r.title);
			parcel.writeInt(r.count);
			parcel.writeInt(r.max);
			parcel.writeFloat(r.rank);
		}
		
		parcel.writeInt(tags.size());
		for(FilmTag t: tags){
			parcel.writeLong(t.id);
			parcel.writeString(t.name);
			parcel.writeString(t.title);
		}
		
		parcel.writeInt(actors.size());
		for(Actor a: actors){
			parcel.writeLong(a.id);
			parcel.writeString(a.name);
			parcel.writeString(a.title);
		}
		
		parcel.writeInt(directors.size());
		for(Director d: directors){
			parcel.writeLong(d.id);
			parcel.writeString(d.name);
			parcel.writeString(d.title);
		}
		
		parcel.writeInt(relatedFilms.size());
		for(RelatedFilm rf: relatedFilms){
			parcel.writeLong(rf.id);
			parcel.writeString(rf.relatedFilmApiURL);
			parcel.writeString(rf.title);
			parcel.writeInt(rf.year);
			parcel.writeString(rf.preview);
			parcel.writeString(rf.poster);
		}
	}
	
	public FilmInfo(Parcel parcel) {
		// Calls the default constructor first, so the lists exist before the loops below add to
		// them.
		this();
		id = parcel.readLong();
		filmApiURL = parcel.readString();
		title = parcel.readString();
		poster = parcel.readString();
		preview = parcel.readString();
		description = parcel.readString();
		year = parcel.readInt();
		
		// Each list is read as its count followed by that many records, in the same order and with
		// the same field types as writeToParcel.
		int size = parcel.readInt();
		
		for(int i = 0; i < size; i++){
			Series s = new Series();
			s.title = parcel.readString();
			s.magnet = parcel.readString();
			s.size = parcel.readLong();
			s.length = parcel.readInt();
			series.add(s);
		}
		
		size = parcel.readInt();
		for(int i = 0; i < size; i++){
			Rating r = new Rating();
			// An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
			r.type = Rating.RatingType.values()[parcel.readInt()];
			r.title = parcel.readString();
			r.count = parcel.readInt();
			r.max = parcel.readInt();
			r.rank = parcel.readFloat();
			ratings.add(r);
		}
		
		size = parcel.readInt();
		for(int i = 0; i < size; i++){
			FilmTag ft = new FilmTag();
			ft.id = parcel.readLong();
			ft.name = parcel.readString();
			ft.title = parcel.readString();
			tags.add(ft);
		}
		
		size = parcel.readInt();
		for(int i = 0; i < size; i++){
			Actor a = new Actor();
			a.id = parcel.readLong();
			a.name = parcel.readString();
			a.title = parcel.readString();
			actors.add(a);
		}
		
		size = parcel.readInt();
		for(int i = 0; i < size; i++){
			Director d = new Director();
			d.id = parcel.readLong();
			d.name = parcel.readString();
			d.title = parcel.readString();
			directors.add(d);
		}
		
		size = parcel.readInt();
		for(int i = 0; i < size; i++){
			RelatedFilm rf = new RelatedFilm();
			rf.id = parcel.readLong();
			rf.relatedFilmApiURL = parcel.readString();
			rf.title = parcel.readString();
			rf.year = parcel.readInt();
			rf.preview = parcel.readString();
			rf.poster = parcel.readString();
			relatedFilms.add(rf);
		}
	}

	/**
	 * Factory the Parcelable mechanism uses to rebuild FilmInfo objects and typed arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<FilmInfo> CREATOR
			= new Parcelable.Creator<FilmInfo>() {
		public FilmInfo createFromParcel(Parcel in) {
			return new FilmInfo(in);
		}

		public FilmInfo[] newArray(int size) {
			return new FilmInfo[size];
		}
	};
}
