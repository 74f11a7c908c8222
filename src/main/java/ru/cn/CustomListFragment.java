/*
 * Centres a chosen list row vertically in the fragment's view, and moves the selection to the next
 * or previous enabled row. If the view has no height yet because layout has not happened, the
 * requested position is stored in a single listener. That listener waits for the next global
 * layout, unregisters itself and calls selectPosition again. Subclasses supply the row height in
 * dp.
 */
package ru.cn;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.app.ListFragment;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import ru.cn.utils.Utils;

public abstract class CustomListFragment extends ListFragment {

	private DelayFixPosition delayFixPosition = new DelayFixPosition();
	
	/**
	 * Row height in dp; selectPosition converts it to pixels to work out the centring offset.
	 */
	protected abstract int getItemHeight();
	
	public void selectPosition(int position) {
		float listHeight = getView().getHeight();
		if(listHeight > 0) {
			float itemHeight = Utils.dpToPx(getItemHeight());
			// Offset from the list top that centres the row; e.g. a 600 px view and a 100 px row
			// give 300 - 50 = 250 px.
			int offset = (int)((listHeight / 2) - (itemHeight / 2));
			getListView().setSelectionFromTop(position, offset);
		} else {
			// There is only one listener instance, so a second call made before layout replaces
			// the pending position.
			delayFixPosition.position = position;
			getView().getViewTreeObserver().addOnGlobalLayoutListener(delayFixPosition);
		}
	}
	
	private class DelayFixPosition implements ViewTreeObserver.OnGlobalLayoutListener{
		
		public int position;
		
		@SuppressWarnings("deprecation")
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void onGlobalLayout() {			
			ViewTreeObserver vto = getView().getViewTreeObserver();
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				// The listener removes itself before retrying, so each layout pass retries only
				// once; selectPosition registers it again if the height is still 0.
				vto.removeGlobalOnLayoutListener(delayFixPosition);
			} else {
				vto.removeOnGlobalLayoutListener(delayFixPosition);
			}
			selectPosition(position);
		}
		
	}
	
	public boolean selectNext() {
		int position = getListView().getSelectedItemPosition();
		// With no current selection, starting from -1 makes the scan begin at row 0.
		if(position == ListView.INVALID_POSITION)
			position = -1;
		
		// Returns false and leaves the selection unchanged if no enabled row follows the current
		// one.
		for(int i = position + 1; i <= getListView().getCount() - 1; i++) {
			if(getListView().getAdapter().isEnabled(i)) {
				selectPosition(i);
				return true;
			}
		}
		
		return false;
	}
	
	public boolean selectPrev() {
		int position = getListView().getSelectedItemPosition();
		// With no current selection, starting from the count makes the scan begin at the last row.
		if(position == ListView.INVALID_POSITION)
			position = getListView().getCount();
		
		for(int i = position - 1; i >= 0; i--) {
			if(getListView().getAdapter().isEnabled(i)) {
				selectPosition(i);
				return true;
			}
		}
		
		return false;
	}
}
