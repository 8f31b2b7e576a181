/*
 * A single shared OverlayOptions subclass reached through getInstance; its private constructor
 * blocks other instances, and it holds a Drawable marker field.
 */
package com.baidu.weipai.ui;

import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;

public class SearchLocationOverlay extends OverlayOptions {
	private Drawable marker;
	
	private static SearchLocationOverlay overlayItem = new SearchLocationOverlay();
	
	public static SearchLocationOverlay getInstance() {
		return overlayItem;
	}
	
	private SearchLocationOverlay() {
		
	}

	public void moveMarkerTo(LatLng gp) {
		
	}
}
