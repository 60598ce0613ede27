package jp.evvetro.android.obfuscated.model;

/** beacon_tag_dataテーブルの1行 */
public final class BeaconTag extends BaseRecord {

	private static final long serialVersionUID = 1L;

	/** ビーコンデータID (_beacon_data_id: iBeaconは UUID_major_minor, PPビーコンは product_no) */
	public String key;
	/** タグID */
	public String tagId;
	/** タグ名 */
	public String tagName;
	/** ビーコン種別 (i / p) */
	public String beaconKind;
}
