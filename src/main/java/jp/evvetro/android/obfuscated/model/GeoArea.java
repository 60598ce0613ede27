/*
 * Data holder for one geographic area whose scalar fields line up with the geo_area_data columns.
 * The south-west and north-east coordinates bound a rectangle. The tags and locations lists have
 * no column of their own.
 */
package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * 緯度経度エリア
 */
public final class GeoArea extends BaseRecord {
	private static final long serialVersionUID = -3521239782352193735L;

	/** 地域ID */
	public int areaId;
	/** 地域名 */
	public String name;
	/** 左下緯度 */
	public double southWestLat;
	/** 左下経度 */
	public double southWestLon;
	/** 右上緯度 */
	public double northEastLat;
	/** 右上経度 */
	public double northEastLon;
	/** 形状タイプ */
	public int shapeType;
	/** 地域タイプ */
	public int areaType;
	/** タグ情報 */
	public List<GeoAreaTag> tags;
	/** 緯度経度情報(位置情報) */
	public List<GeoAreaLocation> locations;
}
