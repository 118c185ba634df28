// Stand-in for the Google Maps v1 add-on's Overlay: something drawn over the map that may take
// touches and taps; this base draws nothing and takes no event.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Draws the overlay; returns true to be drawn again at once (for animation). */
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	/** Returns true when the event is consumed; later overlays and the map then don't get it. */
	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}

	/** Returns true when the tap is handled. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
