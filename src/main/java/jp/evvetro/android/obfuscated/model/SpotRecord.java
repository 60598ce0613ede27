package jp.evvetro.android.obfuscated.model;

import java.util.List;

/** wifi_dataテーブルの1行とそのタグ */
public final class SpotRecord extends BaseRecord {

	private static final long serialVersionUID = 1L;

	/** ルータID */
	public String wifiId;
	/** wifi UUID */
	public String wifiUuid;
	/** BSSID(mac address) */
	public String bssid;
	/** wifi名 */
	public String wifiName;
	/** 緯度 */
	public String latitude;
	/** 経度 */
	public String longitude;
	/** 可視範囲 */
	public String visibility;
	/** 種別 */
	public int spotType;
	/** タグリスト */
	public List<BeaconTag2> tags;
}
