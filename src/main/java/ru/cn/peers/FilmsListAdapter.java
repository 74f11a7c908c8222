package ru.cn.peers;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.ImageView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import ru.cn.api.films.FilmsContentProviderContract.FilmColumn;

/**
 * Shows the rows of a films-list cursor (the films provider's _id, title, poster, year) in the given
 * item layout: title, year and the poster, which the image loader fetches.
 */
public class FilmsListAdapter extends ResourceCursorAdapter {

	public FilmsListAdapter(Context context, int layout) {
		super(context, layout, null, 0);
		ImageLoader imageLoader = ImageLoader.getInstance();
		if (!imageLoader.isInited())
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.title)).setText(
				cursor.getString(cursor.getColumnIndex(FilmColumn.title.name())));
		((TextView) view.findViewById(R.id.year)).setText(
				cursor.getString(cursor.getColumnIndex(FilmColumn.year.name())));

		ImageView poster = (ImageView) view.findViewById(R.id.poster);
		poster.setImageDrawable(null);
		ImageLoader.getInstance().displayImage(cursor.getString(cursor.getColumnIndex(FilmColumn.poster.name())),
				poster);
	}
}
