/*
 * Phone layout of the catalogue, adding a second sliding layer that holds the films list over the
 * menus. Choosing tags or submitting a search opens that layer, while back, D-pad left and home
 * close the film layer first and this one next. Its open state is saved and restored alongside the
 * film layer's.
 */
package ru.cn.peers;

import android.os.Bundle;

import ru.cn.peers.views.SlidingLayer;
import ru.cn.utils.Utils;

public class MainActivityPhone extends MainActivityBase  {
		
	private SlidingLayer filmsListSlider;
	
	@Override
	protected int getContentViewId() {
		return R.layout.main_activity_phone;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean filmsListSliderIsOpened = false;
		if (savedInstanceState != null)
			filmsListSliderIsOpened = savedInstanceState.getBoolean("filmsListSliderisOpened");
		
		filmsListSlider = (SlidingLayer) findViewById(R.id.filmsListSlider);
		filmsListSlider.setCloseOnTapEnabled(false);
		filmsListSlider.setRightMargin((int) Utils.dpToPx(96));

		if (filmsListSliderIsOpened)
			filmsListSlider.openLayer(false);
		else
			filmsListSlider.closeLayer(false);
	}
	
	/**
	 * Back closes the film layer first; only when that was already closed does it close the list
	 * layer, so each press closes one layer.
	 */
	@Override
	protected boolean keyUpBackCode() {
		boolean result = super.keyUpBackCode();
		if (!result) {
			if (filmsListSlider.isOpened()) { 
				filmsListSlider.closeLayer(true);
				result = true;
			} 
		}
		return result;
	}
	
	/**
	 * Choosing a category shows the list layer; the two-argument setTags is not overridden and
	 * leaves the layer as it is.
	 */
	@Override
	public void setTags(String tags) {
		super.setTags(tags);
		filmsListSlider.openLayer(true);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("filmsListSliderisOpened", filmsListSlider.isOpened());
	}	
	
	/**
	 * Home needs both layers closed, so the up button stays while the list layer is still open.
	 */
	@Override
	protected boolean isAtHome() {
		return super.isAtHome() && !filmsListSlider.isOpened();
	}
	
	@Override
	protected void goHome() {
		super.goHome();
		
		filmsListSlider.closeLayer(true);
	}	

	@Override
	public void setQueryString(String query) {
		super.setQueryString(query);

		if (!filmsListSlider.isOpened())
			filmsListSlider.openLayer(true);
	}
}
