package jp.evvetro.android.obfuscated.model;

import java.util.List;

/**
 * wifiデータ
 */
public final class WifiData extends BaseRecord {

	/**
	 * Keep this value fixed: changing it makes WifiData instances serialized under the old value
	 * fail to deserialize.
	 */
	private static final long serialVersionUID = -7152655768995914904L;

	/** wifi UUID */
	public String wifiUuid;
	/** ルータID */
	public String wifiId;
	/** 緯度 */
	public double latitude;
	/** 経度 */
	public double longitude;
	/** BSSID(mac address) */
	public String bssid;
	/** wifi名 */
	public String wifiName;
	/** 可視範囲 */
	public String visibility;

	/** Wifi構成タグID */
	public String tagId;
	/** Wifi構成タグ名 */
	public String tagName;
	/** Wifiタグリスト */
	public List<BeaconTag> tags = null;
}
