// Stand-in for the Google Maps v1 add-on's MapView: no tiles are drawn (there is no tile service);
// it keeps a centre and a zoom, gives a Web Mercator Projection for its size, draws its overlays,
// pans on drag and hands touches and taps to the overlays. Before layout (zero size) the projection
// uses DEFAULT_WIDTH x DEFAULT_HEIGHT. The zoom buttons controller is a real ZoomButtonsController on
// this view whose listener zooms the map; the controls are never shown on screen.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ZoomButtonsController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MapView extends android.view.View {
	public static final int DEFAULT_WIDTH = 480;
	public static final int DEFAULT_HEIGHT = 800;
	private static final int MAX_ZOOM = 21;

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private final ZoomButtonsController zoomButtonsController;
	private final int touchSlop;
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;
	private boolean builtInZoomControls = false;
	private float downX, downY, lastX, lastY;
	private boolean dragging = false;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		zoomButtonsController = new ZoomButtonsController(this);
		// the built-in zoom handling (when turned on), until the activity sets a listener of its own
		zoomButtonsController.setOnZoomListener(new ZoomButtonsController.OnZoomListener() {
			@Override
			public void onZoom(boolean zoomIn) {
				if (builtInZoomControls) {
					controller.setZoom(zoomLevel + (zoomIn ? 1 : -1));
				}
			}

			@Override
			public void onVisibilityChanged(boolean visible) {
			}
		});
	}

	public void setBuiltInZoomControls(boolean on) {
		builtInZoomControls = on;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public MapController getController() {
		return controller;
	}

	public ZoomButtonsController getZoomButtonsController() {
		return zoomButtonsController;
	}

	public int getZoomLevel() {
		return zoomLevel;
	}

	public int getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	/** The projection for the current centre, zoom and size (the defaults while the size is zero). */
	public Projection getProjection() {
		int w = getWidth() > 0 ? getWidth() : DEFAULT_WIDTH;
		int h = getHeight() > 0 ? getHeight() : DEFAULT_HEIGHT;
		return new Projection(center, zoomLevel, w, h);
	}

	void moveTo(GeoPoint center, int zoomLevel) {
		this.center = center;
		this.zoomLevel = zoomLevel;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		List<Overlay> drawn = new ArrayList<Overlay>(overlays);
		long when = getDrawingTime();
		boolean again = false;
		for (Overlay overlay : drawn) {
			again |= overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : drawn) {
			again |= overlay.draw(canvas, this, false, when);
		}
		if (again) {
			invalidate();
		}
	}

	/**
	 * Each overlay, the last added first, gets the event until one consumes it. Otherwise a drag
	 * moves the centre, and a release that moved less than the touch slop is a tap: onTap of each
	 * overlay, the last added first, until one handles it.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		List<Overlay> reversed = new ArrayList<Overlay>(overlays);
		Collections.reverse(reversed);
		for (Overlay overlay : reversed) {
			if (overlay.onTouchEvent(e, this)) {
				return true;
			}
		}
		int action = e.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			downX = lastX = e.getX();
			downY = lastY = e.getY();
			dragging = false;
		} else if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
			if (!dragging && Math.hypot(e.getX() - downX, e.getY() - downY) > touchSlop) {
				dragging = true;
			}
			if (dragging) {
				Projection projection = getProjection();
				Point middle = projection.toPixels(center, null);
				moveTo(projection.fromPixels(Math.round(middle.x - (e.getX() - lastX)), Math.round(middle.y - (e.getY() - lastY))), zoomLevel);
				lastX = e.getX();
				lastY = e.getY();
			} else if (action == MotionEvent.ACTION_UP) {
				GeoPoint p = getProjection().fromPixels(Math.round(e.getX()), Math.round(e.getY()));
				for (Overlay overlay : reversed) {
					if (overlay.onTap(p, this)) {
						break;
					}
				}
			}
		}
		return true;
	}
}
