package jp.evvetro.android;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * wifiの情報を保持するクラスです。
 */
public class PPWifi implements Serializable, PPElementInf {
	private static final long serialVersionUID = 1L;
	private final String wifiId;
	protected String name;
	private final String bssid;
	private final String wifiUuid;
	protected List<PPWifiTag> tags;

	/**
	 * wifiオブジェクトを生成します。
	 * 
	 * @param wifiId
	 *            サーバー上のwifiID
	 * @param name
	 *            登録したwifiの名前
	 * @param bssid
	 *            登録したwifiのbssid
	 * @param wifiUuid
	 *            wifiのUUID
	 * @param tags
	 *            登録したwifiのタグリスト
	 */
	public PPWifi(String wifiId, String name, String bssid, String wifiUuid, List<PPWifiTag> tags) {
		this.wifiId = wifiId;
		this.name = name;
		this.bssid = bssid;
		this.wifiUuid = wifiUuid;
		// The tags list is copied, so later changes to the caller's list do not reach this object.
		// A null tags argument throws NullPointerException here.
		this.tags = new ArrayList<PPWifiTag>(tags);
	}

	/**
	 * bssidを取得します。
	 * 
	 * @return bssid
	 */
	public String getBssid() {
		return bssid;
	}

	/**
	 * The generic element ID is the BSSID, not wifiId.
	 */
	public String getId() {
		return getBssid();
	}

	public String getKind() {
		return "wifi";
	}

	/**
	 * 登録した名前を取得します。
	 * 
	 * @return 登録名
	 */
	public String getName() {
		return name;
	}

	/**
	 * タグリストを取得します。
	 * 
	 * @return タグリスト
	 */
	public List<PPWifiTag> getTags() {
		// This returns the internal list itself, so callers can change this object's tags through
		// it.
		return tags;
	}

	/**
	 * wifiIdを取得します。
	 * 
	 * @return wifiId
	 */
	public String getWifiId() {
		return wifiId;
	}

	/**
	 * wifiUuidを取得します。
	 *
	 * @return wifiUuid
	 */
	public String getWifiUuid() {
		return wifiUuid;
	}
}
