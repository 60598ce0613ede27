package jp.evvetro.android.obfuscated.model;

import java.util.List;

/** beacon_dataテーブルの1行とそのタグ */
public final class AppleBeaconData extends BaseRecord {

	private static final long serialVersionUID = 1L;

	/** UUID */
	public String beaconUuid;
	/** major */
	public int major;
	/** minor */
	public int minor;
	/** ビーコン名 */
	public String beaconName;
	/** 緯度 */
	public double latitude;
	/** 経度 */
	public double longitude;
	/** プロパティ */
	public String beaconProperty;
	/** タグリスト */
	public List<BeaconTag> tags;
}
