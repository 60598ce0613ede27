/*
 * Adds a polygon GeoArea to the session fields. GeoSessionStore fills it from the encoded area
 * text in a polygon session line and reads it back when it rewrites that line.
 */
package jp.evvetro.android.obfuscated.geo;

import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * ポリゴンエリア滞在モデルクラス。
 */
public final class GeoPolygonSession extends GeoSession {

	/** ポリゴンエリア情報 */
	private GeoArea polygonArea;

	/**
	 * コンストラクタ
	 */
	public GeoPolygonSession() {
		super();
	}

	/**
	 * ポリゴンエリア情報を取得する。
	 * 
	 * @return ポリゴンエリア情報
	 */
	public final GeoArea getPolygonArea() {
		return polygonArea;
	}

	/**
	 * ポリゴンエリア情報をセットする。
	 * 
	 * @param polygonArea ポリゴンエリア情報
	 */
	public final void setPolygonArea(final GeoArea polygonArea) {
		this.polygonArea = polygonArea;
	}
	
}
