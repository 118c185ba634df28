package com.dradalor.babelten.util;

/**
 * Great-circle distance on a spherical earth.
 */
public final class GeoDistance {

	private static final double EARTH_RADIUS_KM = 6371.0;

	private GeoDistance() { }

	/**
	 * Haversine distance in km between two points given in decimal degrees.
	 */
	public static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}
}
