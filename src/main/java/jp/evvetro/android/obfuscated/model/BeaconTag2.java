/*
 * Data holder for a tag attached to a router, with tag id, tag name and router id as public
 * fields.
 */
package jp.evvetro.android.obfuscated.model;

/** ビーコンタグデータ */
public final class BeaconTag2 extends BaseRecord {

	private static final long serialVersionUID = -4765582531554269572L;

	/** タグID */
	public String tagId;
	/** タグ名 */
	public String tagName;
	/** ルータID */
	public String wifiId;
}
