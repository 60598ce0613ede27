package jp.evvetro.android;

import java.io.Serializable;
import java.util.Date;

/**
 * Wifiの訪問を表す情報を保持するクラスです。
 */
public class PPWifiVisit  implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * This is a primitive int, so unlike the other fields it always has a value.
	 */
	private final int rssi;
	private final PPWifi ppwifi;
	private final Date startTime;
	private final Date lastUpdateTime;
	/**
	 * This is a boxed Long and may be null, since the constructor does not check it.
	 */
	private final Long dwellTime;
	private final String wifiSessionID;
	/**
	 * This holds ARRIVE, SIGHTING or DEPART, or null if the creator passed none.
	 */
	private final PPWifiVisitStatus ppwifiVisitStatus;

	/**
	 * WifiVisitステータスを表す列挙型です。
	 */
	public enum PPWifiVisitStatus {
		/** Wifi訪問の開始を表す定数です。*/
		PP_WIFI_VISIT_STATUS_ARRIVE,
		/** Wifi訪問が継続していることを表す定数です。*/
		PP_WIFI_VISIT_STATUS_SIGHTING,
		/** Wifi訪問の終了を表す定数です。*/
		PP_WIFI_VISIT_STATUS_DEPART
	};

	/**
	 * WifiVisitの生成時に、内部のメンバ変数に状態を設定する
	 * @param wifi Wifiクラス
	 * @param rssi RSSI
	 * @param startTime Wifi訪問開始時間
	 * @param lastUpdateTime 最終更新時間
	 * @param dwellTime Wifi滞在時間
	 * @param wifiSessionID sessionID
	 * @param ppwifiVisitStatus Wifi訪問ステータス
	 */
	public PPWifiVisit(PPWifi wifi, int rssi, Date startTime, Date lastUpdateTime,
			Long dwellTime, String wifiSessionID, PPWifiVisitStatus ppwifiVisitStatus){
		// Nothing is checked or copied. The Date objects are shared with the caller, so later
		// changes to them show through the getters.
		this.rssi = rssi;
		this.ppwifi = wifi;
		this.startTime = startTime;
		this.lastUpdateTime = lastUpdateTime;
		this.dwellTime = dwellTime;
		this.wifiSessionID = wifiSessionID;
		this.ppwifiVisitStatus = ppwifiVisitStatus;
	}

	/**
	 * Wifiの滞在時間を取得します。
	 * @return 滞在時間。
	 */
	public Long getDwellTime(){
		return this.dwellTime;
	}

	/**
	 * Wifi訪問の最終更新時間を取得します。
	 * @return 最終更新時間。
	 */
	public Date getLastUpdateTime(){
		return this.lastUpdateTime;
	}

	/**
	 * 紐付いているWifiを取得します。
	 * @return Wifi。
	 */
	public PPWifi getPPWifi(){
		return this.ppwifi;
	}

	/**
	 * Wifi訪問のステータスを取得します。
	 * @return Wifi訪問のステータス。
	 */
	public PPWifiVisitStatus getPPWifiVisitStatus(){
		return this.ppwifiVisitStatus;
	}

	/**
	 * Wifiの信号の強さを取得します。
	 * @return RSSI
	 */
	public int getRSSI() {
		return this.rssi;
	}

	/**
	 * Wifiの訪問が始まった時間(開始時間)を取得します。
	 * @return Wifi訪問開始時間。
	 */
	public Date getStartTime(){
		return this.startTime;
	}

	/**
	 * Wifi訪問のSessionIDを取得します。
	 * @return SessionID。
	 */
	public String getWifiSessionID(){
		return this.wifiSessionID;
	}
}
