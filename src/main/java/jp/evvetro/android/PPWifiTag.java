/*
 * Holds a WiFi tag's id and name. Once setParentWifiTagVisit is called, it also holds a back link
 * that lets getElement reach the PPWifi owning the tag.
 */
package jp.evvetro.android;

import java.io.Serializable;

/**
 * wifiTagの情報を保持クラスです。
 */
public final class PPWifiTag implements Serializable, PPTagInf {
	private static final long serialVersionUID = 1L;
	private final String tagId;
	private final String tagName;
	/**
	 * Null from the constructor until setParentWifiTagVisit is called, so getElement returns null
	 * before then.
	 */
	private PPWifiTagVisit parentWifiTagVisit;

	/**
	 * WifiTagオブジェクトを生成します。
	 *
	 * @param tagId タグのID
	 * @param tagName タグの名前
	 */
	public PPWifiTag(String tagId, String tagName) {
		this.tagId = tagId;
		this.tagName = tagName;
		this.parentWifiTagVisit = null;
	}

	public final PPElementInf getElement() {
		// Walks from the tag visit to its WiFi visit and then to that visit's PPWifi.
		return parentWifiTagVisit != null ?
				parentWifiTagVisit.getPpWifiVisit().getPPWifi() : null;
	}

	/**
	 * タグIDを取得します。
	 * @return タグID(String型)。
	 */
	public final String getTagId() {
		return tagId;
	}

	/**
	 * タグ名を取得します。
	 * @return タグ名(String型)。
	 */
	public final String getTagName(){
		return tagName;
	}

	@Override
	public final String getTargetTagDir() {
		// Constant for every instance, whatever the tag id.
		return "wifi_tag_id";
	}

	 /**
	  * WifiTagVisitオブジェクトを設定します。
	  *
	  * @param parentWifiTagVisit
	  * 元になるWifiTagVisitオブジェクト。
	  */
	public final void setParentWifiTagVisit(PPWifiTagVisit parentWifiTagVisit) {
		this.parentWifiTagVisit = parentWifiTagVisit;
	}
}
