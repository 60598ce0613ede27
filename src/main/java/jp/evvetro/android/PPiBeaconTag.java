package jp.evvetro.android;

import java.io.Serializable;

/**
 * ビーコンに設定されているタグです。
 */
public final class PPiBeaconTag implements Serializable {
	/**
	 * Kept at 1L so that a serialized tag still reads back after compatible field changes. A
	 * removed or retyped field breaks this.
	 */
	private static final long serialVersionUID = 1L;
	private final String tagId;
	private final String tagName;
	/**
	 * "i" for an iBeacon's tag, "p" for a PP beacon's, "" when rebuilt from a stored session.
	 */
	private final String tagKind;

	/**
	 * @param tagId タグID
	 * @param tagName タグ名
	 * @param tagKind タグ種別
	 */
	public PPiBeaconTag(String tagId, String tagName, String tagKind) {
		// Fields are stored as given, with no null check.
		this.tagId = tagId;
		this.tagName = tagName;
		this.tagKind = tagKind;
	}

	/**
	 * タグIDを取得します。
	 * @return タグID
	 */
	public String getTagId() {
		return tagId;
	}

	/**
	 * タグ名を取得します。
	 * @return タグ名
	 */
	public String getTagName() {
		return tagName;
	}

	/**
	 * タグ種別を取得します。
	 * @return タグ種別
	 */
	public String getTagKind() {
		return tagKind;
	}
}
