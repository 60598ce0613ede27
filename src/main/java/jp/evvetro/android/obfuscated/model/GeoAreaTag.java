/*
 * Data holder pairing a tag id and name with an area id, mirroring geo_area_tag_data.
 */
package jp.evvetro.android.obfuscated.model;

/** 緯度経度エリアと紐づくタグ */
public final class GeoAreaTag extends BaseRecord {
	private static final long serialVersionUID = -4122945524397081980L;

	/** 地域ID */
	public int areaId;
	/** タグID */
	public String tagId;
	/** タグ名 */
	public String tagName;
}
