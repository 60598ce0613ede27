/*
 * Base for beacon types: subclasses supply getBeaconID, which getId returns. The name and tags
 * fields are assigned nowhere here, so subclasses must set them.
 */
package jp.evvetro.android;

import java.io.Serializable;
import java.util.List;

/**
 * ビーコンクラスの抽象クラスです。
 */
public abstract class PPiBeacon implements Serializable, PPElementInf {
	private static final long serialVersionUID = 1L;
	protected String name;
	protected List<PPiBeaconTag> tags;

	/**
	 * ビーコンIDを取得します。
	 * 
	 * @return ビーコンID
	 */
	public abstract String getBeaconID();

	public String getId() {
		return getBeaconID();
	}

	/**
	 * Fixed for all beacons, as PPWifi returns "wifi".
	 */
	public String getKind() {
		return "beacon";
	}

	/**
	 * ビーコンの名前を取得します。
	 * @return ビーコンの名前
	 */
	public String getName() {
		return name;
	}

	/**
	 * ビーコンに設定されているタグの一覧を取得します。
	 * 
	 * @return ビーコンのタグリスト
	 */
	public List<PPiBeaconTag> getTags() {
		return tags;
	}
}
