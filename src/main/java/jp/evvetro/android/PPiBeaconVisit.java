package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * Beaconの訪問を表す情報を保持するクラスです。
 */
public class PPiBeaconVisit implements Serializable {
	/**
	 * Kept at 1L so that serialized visits stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private final PPiBeacon beacon;
	private final Date startTime;
	private final Date lastUpdateTime;
	/**
	 * Seconds from the start of the visit.
	 */
	private final Long dwellTime;
	private final String beaconSessionID;
	/**
	 * Enum constants serialize by name, so renaming one makes stored visits unreadable, while
	 * reordering them does not.
	 */
	private final PPiBeaconVisitStatus visitStatus;

	/**
	 * BeaconVisitステータスを表す列挙型です。
	 */
	public enum PPiBeaconVisitStatus {
		/** Beacon訪問の開始を表す定数です。*/
		PP_IBEACON_VISIT_STATUS_ARRIVE,
		/** Beacon訪問が継続していることを表す定数です。*/
		PP_IBEACON_VISIT_STATUS_SIGHTING,
		/** Beacon訪問の終了を表す定数です。*/
		PP_IBEACON_VISIT_STATUS_DEPART
	}

	/**
	 * @param beacon ビーコン
	 * @param rssi RSSI
	 * @param startTime 訪問開始時間
	 * @param lastUpdateTime 最終更新時間
	 * @param dwellTime 滞在時間(秒)
	 * @param beaconSessionID sessionID
	 * @param visitStatus 訪問ステータス
	 */
	public PPiBeaconVisit(PPiBeacon beacon, int rssi, Date startTime, Date lastUpdateTime,
			Long dwellTime, String beaconSessionID, PPiBeaconVisitStatus visitStatus) {
		// startTime and lastUpdateTime are shared with the caller, not copied. dwellTime may be
		// null.
		this.beacon = beacon;
		this.startTime = startTime;
		this.lastUpdateTime = lastUpdateTime;
		this.dwellTime = dwellTime;
		this.beaconSessionID = beaconSessionID;
		this.visitStatus = visitStatus;
	}

	/**
	 * 訪問したビーコンを取得します。
	 * @return ビーコン
	 */
	public PPiBeacon getPPiBeacon() {
		return beacon;
	}

	/**
	 * 訪問のステータスを取得します。
	 * @return 訪問のステータス
	 */
	public PPiBeaconVisitStatus getPPiBeaconVisitStatus() {
		return visitStatus;
	}

	/**
	 * 訪問のSessionIDを取得します。
	 * @return SessionID
	 */
	public String getBeaconSessionID() {
		return beaconSessionID;
	}

	/**
	 * 訪問の開始時間を取得します。
	 * @return 開始時間
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * 訪問の最終更新時間を取得します。
	 * @return 最終更新時間
	 */
	public Date getLastUpdateTime() {
		return lastUpdateTime;
	}

	/**
	 * 滞在時間(秒)を取得します。
	 * @return 滞在時間
	 */
	public Long getDwellTime() {
		return dwellTime;
	}
}
