package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * WifiタグVisitを管理するための実体を持つクラスです。
 */
public final class PPWifiTagVisit implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Fields are set only in the constructor and nothing is checked, so any of them may be null.
	 */
	private final PPWifiVisit ppWifiVisit;
	/**
	 * The list is stored as passed, not copied. Changes made by its owner show through
	 * getPpWifiVisitList.
	 */
	private final List<PPWifiVisit> ppWifiVisitList;
	private final PPWifiTag ppWifiTag;
	/**
	 * The Date objects are shared, not copied. Changing a passed Date later also changes what the
	 * getters return.
	 */
	private final Date startTime;
	private final Date lastUpdateTime;
	/**
	 * This is a boxed Long and may be null. Unboxing it without a check throws
	 * NullPointerException.
	 */
	private final Long dwellTime;
	private final String wifiTagSessionID;

	/**
	 * WifiTagVisitオブジェクトを生成します。
	 * @param ppWifiVisit 所属するWifiVisitオブジェクト。
	 * @param ppWifiVisitList WifiTagに関連するWifiのVisitリスト。
	 * @param ppWifiTag 所属するWifiTagオブジェクト。
	 * @param startTime TagVisitの開始時間。
	 * @param lastUpdateTime 最終TagVisitの更新時間。
	 * @param dwellTime WifiTagVisit開始からの滞在時間。
	 * @param wifiTagSessionID WifiTagVisitのセッションID。
	 */
	 public PPWifiTagVisit(PPWifiVisit ppWifiVisit, List<PPWifiVisit> ppWifiVisitList, PPWifiTag ppWifiTag, Date startTime, Date lastUpdateTime,
			 		  Long dwellTime, String wifiTagSessionID) {
		this.ppWifiVisit = ppWifiVisit;
		this.ppWifiVisitList = ppWifiVisitList;
		this.ppWifiTag = ppWifiTag;
		this.startTime = startTime;
		this.lastUpdateTime = lastUpdateTime;
		this.dwellTime = dwellTime;
		this.wifiTagSessionID = wifiTagSessionID;
	}

	/**
	 * WifiTagVisitの開始からの滞在時間を取得する。
	 * @return 滞在時間。
	 */
	public final Long getDwellTime(){
		return this.dwellTime;
	}

	/**
	 * WifiTagVisitの最新更新時刻を取得する。
	 * @return 最終更新時間を含むDateオブジェクト。
	 */
	public final Date getLastUpdateTime(){
		return this.lastUpdateTime;
	}

	/**
	 * 所属するWifiTagオブジェクトを取得します。
	 * @return 所属するWifiTagオブジェクト。
	 */
	public final PPWifiTag getPPWifiTag(){
		return this.ppWifiTag;
	}

	/**
	 * 所属するWifiVisitオブジェクトを取得します。
	 * @return 所属するWifiVisitオブジェクト。
	 */
	public final PPWifiVisit getPpWifiVisit() {
		return ppWifiVisit;
	}

	/**
	 * WifiTagに関連するWifiのVisitリストを取得します。
	 * @return WifiTagに関連するWifiのVisitリスト。
	 */
	public final List<PPWifiVisit> getPpWifiVisitList() {
		return ppWifiVisitList;
	}

	/**
	 * WifiTagVisitの開始時間を取得する。
	 * @return TagVisitの開始時間。
	 */
	public final Date getStartTime(){
		return this.startTime;
	}

	/**
	 * WifiのTagVisitセッションIDを取得する。
	 * @return WifiTagVisitのセッションID。
	 */
	public final String getWifiTagSessionID(){
		return this.wifiTagSessionID;
	}
}
