// Stand-in for the Google Maps v1 add-on's Projection: converts between screen pixels and
// coordinates with Web Mercator (256-px tiles, 256 * 2^zoom pixels round the world), for the map's
// centre, zoom and size when it was taken.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {
	private static final double MAX_LATITUDE = 85.05112878;

	private final double worldSize;
	private final double centerX;
	private final double centerY;
	private final int width;
	private final int height;

	Projection(GeoPoint center, int zoomLevel, int width, int height) {
		this.worldSize = 256.0 * Math.pow(2, zoomLevel);
		this.centerX = worldX(center);
		this.centerY = worldY(center);
		this.width = width;
		this.height = height;
	}

	public GeoPoint fromPixels(int x, int y) {
		double wx = centerX + x - width / 2.0;
		double wy = centerY + y - height / 2.0;
		double lon = wx / worldSize * 360.0 - 180.0;
		lon = ((lon + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
		double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy / worldSize))));
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	/** Fills out (or a new Point when out is null) with the point's screen position and returns it. */
	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		out.x = (int) Math.round(worldX(in) - centerX + width / 2.0);
		out.y = (int) Math.round(worldY(in) - centerY + height / 2.0);
		return out;
	}

	private double worldX(GeoPoint p) {
		return (p.getLongitudeE6() / 1E6 + 180.0) / 360.0 * worldSize;
	}

	private double worldY(GeoPoint p) {
		double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, p.getLatitudeE6() / 1E6)));
		return (0.5 - Math.log(Math.tan(Math.PI / 4 + lat / 2)) / (2 * Math.PI)) * worldSize;
	}
}
