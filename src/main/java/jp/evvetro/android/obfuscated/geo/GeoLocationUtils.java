/*
 * Computes the point that lies a fixed small angular distance from a start location along a
 * compass bearing, using spherical destination-point formulas, and returns it as a new Location
 * rounded to six decimals.
 */
package jp.evvetro.android.obfuscated.geo;

import android.location.Location;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * 位置計算ユーティリティクラス。
 */
public final class GeoLocationUtils {

	/**
	 * 移動距離に相当する中心角(ラジアン)
	 */
	private static final double INTERMED_ARC_FOR_FIGUREOUT_CORNER = 1.5695785540320357e-05;

	/**
	 * 角度から座標をもとめる
	 *
	 * @param fromLocation   座標
	 * @param bearingDegrees 角度
	 * @param radius         距離（計算には使用しない）
	 * @param provider       プロバイダー
	 * @return 座標
	 */
	public static Location offsetLocation(final Location fromLocation, final int bearingDegrees, final double radius, final String provider) {

		double lat1 = Math.toRadians(fromLocation.getLatitude());
		double longi1 = Math.toRadians(fromLocation.getLongitude());
		double crs12 = Math.toRadians(bearingDegrees);
		double arc = INTERMED_ARC_FOR_FIGUREOUT_CORNER;
		// For bearing 0, cos(crs12) is 1, so lat3 becomes lat1 + arc and dlon is 0, which moves
		// the point due north. For bearing 90 at the equator, lat3 stays 0 and dlon equals arc.
		double lat3 = Math.asin(Math.sin(lat1) * Math.cos(arc) + Math.cos(lat1) * Math.sin(arc) * Math.cos(crs12));
		double dlon = Math.asin(Math.sin(crs12) * Math.sin(arc) / Math.cos(lat3));
		double longi3 = ((longi1 + dlon + Math.PI) % (2 * Math.PI)) - Math.PI;

		if (0d == Math.cos(lat3)) {
			longi3 = longi1; // endpoint a pole
		}

		double intermediatedLat = 0d;
		double intermediatedLon = 0d;
		// Locale.US with grouping off produces text such as 35.681236, which Double.valueOf can
		// parse. This round trip rounds each coordinate to at most six decimals, and a coordinate
		// stays 0 if parsing fails.
		NumberFormat form = NumberFormat.getInstance(Locale.US);
		form.setGroupingUsed(false);
		form.setMaximumFractionDigits(6);
		try {
			intermediatedLat = Double.valueOf(form.format(Math.toDegrees(lat3)));
			intermediatedLon = Double.valueOf(form.format(Math.toDegrees(longi3)));
		} catch (final NumberFormatException ignored) {
		}

		Location intermediate = new Location(provider);
		intermediate.setLongitude(intermediatedLon);
		intermediate.setLatitude(intermediatedLat);
		return intermediate;
	}

}
