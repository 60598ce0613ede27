package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * BeaconタグVisitを管理するための実体を持つクラスです。
 */
public final class PPiBeaconTagVisit implements Serializable {
	/**
	 * Kept at 1L so that serialized tag visits stay readable after compatible field changes.
	 */
	private static final long serialVersionUID = 1L;
	private final PPiBeaconVisit ppiBeaconVisit;
	private final List<PPiBeaconVisit> ppiBeaconVisitList;
	private final PPiBeaconTag ppiBeaconTag;
	private final Date startTime;
	private final Date lastUpdateTime;
	private final Long dwellTime;
	private final String beaconTagSessionID;

	/**
	 * @param ppiBeaconVisit 所属するBeaconVisit
	 * @param ppiBeaconVisitList BeaconTagに関連するBeaconのVisitリスト
	 * @param ppiBeaconTag 所属するBeaconTag
	 * @param startTime TagVisitの開始時間
	 * @param lastUpdateTime 最終更新時間
	 * @param dwellTime 滞在時間(秒)
	 * @param beaconTagSessionID セッションID
	 */
	public PPiBeaconTagVisit(PPiBeaconVisit ppiBeaconVisit, List<PPiBeaconVisit> ppiBeaconVisitList,
			PPiBeaconTag ppiBeaconTag, Date startTime, Date lastUpdateTime, Long dwellTime,
			String beaconTagSessionID) {
		// Stored as given, not copied. The list and both Dates stay shared with the caller, and
		// the getters hand out the same objects, so a change made on either side shows on both.
		this.ppiBeaconVisit = ppiBeaconVisit;
		this.ppiBeaconVisitList = ppiBeaconVisitList;
		this.ppiBeaconTag = ppiBeaconTag;
		this.startTime = startTime;
		this.lastUpdateTime = lastUpdateTime;
		// Seconds. As a boxed Long it may be null, so a caller that unboxes it must check first.
		this.dwellTime = dwellTime;
		this.beaconTagSessionID = beaconTagSessionID;
	}

	/**
	 * BeaconTagVisitのセッションIDを取得します。
	 * @return セッションID
	 */
	public String getBeaconTagSessionID() {
		return beaconTagSessionID;
	}

	/**
	 * 開始時間を取得します。
	 * @return 開始時間
	 */
	public Date getStartTime() {
		return startTime;
	}

	/**
	 * 最終更新時間を取得します。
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

	/**
	 * 所属するBeaconVisitを取得します。
	 * @return BeaconVisit
	 */
	public PPiBeaconVisit getPpiBeaconVisit() {
		return ppiBeaconVisit;
	}

	/**
	 * BeaconTagに関連するBeaconのVisitリストを取得します。
	 * @return BeaconのVisitリスト
	 */
	public List<PPiBeaconVisit> getPpiBeaconVisitList() {
		return ppiBeaconVisitList;
	}

	/**
	 * 所属するBeaconTagを取得します。
	 * @return BeaconTag
	 */
	public PPiBeaconTag getPPiBeaconTag() {
		return ppiBeaconTag;
	}
}
