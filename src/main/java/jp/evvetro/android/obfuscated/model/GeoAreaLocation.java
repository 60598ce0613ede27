/*
 * Data holder for one numbered point of an area, with its latitude, longitude and integer radius,
 * mirroring geo_area_location_data.
 */
package jp.evvetro.android.obfuscated.model;

/** 緯度経度情報(位置情報) */
public final class GeoAreaLocation extends BaseRecord {
	private static final long serialVersionUID = 8113784838280121067L;

	/** 地域ID */
	public int areaId;
	/** 位置情報番号 */
	public int locationNum;
	/** 緯度 */
	public double latitude;
	/** 経度 */
	public double longitude;
	/** 半径 */
	public int radius;
}
