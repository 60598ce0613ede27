/*
 * Holds one location sample as strings and ints, filled through setters, and turns it into a JSON
 * string with getJsonStr. Every string field except provider and GPS time is written as "" when
 * unset. A timestamp taken at serialization time is added.
 */
package jp.evvetro.android.logger.cooperation;

import org.json.JSONException;
import org.json.JSONObject;

public class PPLoggerCooperationLocationEntity {
	
	/**
	 * Provider labels stored in prv; each constant carries the text shown, so Wifi yields "Wi-Fi".
	 */
	public enum PositioningMode{
		Gps("GPS"),
		Network("Network"),
		Wifi("Wi-Fi");
		
		private final String mode;
		PositioningMode(String mode){
			this.mode = mode;
		}
		
		public final String getMode(){
			return mode;
		}
	}
	private final static String VALUE_BLANK_SPACE = "";

	private String mLon; //経度
	private String mLat; //緯度
	private String mSpd; //速度
	private String mHigh; //高度
	private String mDirect; //方位
	private String mAccH; //水平方向精度
	private String mPrv; //プロバイダ
	/**
	 * The int fields stay 0 when their setters are never called, and 0 is what gets serialized.
	 */
	private int mGSet;  //GPS設定
	private String mGCnt;  //GPS衛星捕捉数
	private String mGSnrs;  //捕捉衛星信号強度
	private String mGTime; //GPS現在時間
	private int mLocationType;  //位置情報タイプ
	
	private final static String PARAM_KEY_LON = "lon";
	private final static String PARAM_KEY_LAT = "lat";
	private final static String PARAM_KEY_SPD = "spd";
	private final static String PARAM_KEY_HIGH = "high";
	private final static String PARAM_KEY_DIRECT = "direct";
	private final static String PARAM_KEY_ACC_H = "accH";
	private final static String PARAM_KEY_PRV = "prv";
	private final static String PARAM_KEY_G_SET = "gSet";
	private final static String PARAM_KEY_G_CNT = "gCnt";
	private final static String PARAM_KEY_G_SNRS = "gSnrs";
	private final static String PARAM_KEY_G_TIME = "gTime";
	private final static String PARAM_KEY_TIMESTAMP = "timestamp";
	private final static String PARAM_KEY_LOCATION_TYPE = "locationType";
	
	/**
	 * JsonStrings データ生成
	 * @return 位置情報のJSON文字列
	 */
	public String getJsonStr() {
		// A JSONException is caught and ignored, so the keys added before it are still returned.
		JSONObject json = new JSONObject();
		try {
			String valueInfo = null;

			// 緯度 
			if (mLat != null) {
				// Null string fields become "", so their keys are always present; e.g. an unset
				// mSpd yields "spd":"". This differs from prv and gTime below, which are put
				// as-is: JSONObject.put with a null value removes the key, so those two are absent
				// when unset.
				valueInfo = mLat;
			} else {
				valueInfo = VALUE_BLANK_SPACE;
			}
			json.put(PARAM_KEY_LAT, valueInfo);
			
			// 経度
			if (mLon != null) {
				valueInfo = mLon;
			} else {
				valueInfo = VALUE_BLANK_SPACE;
			}
			json.put(PARAM_KEY_LON, valueInfo);

			// 速度
			if (mSpd != null) {
				valueInfo = mSpd;
			} else {
				valueInfo = VALUE_BLANK_SPACE;
			}
			json.put(PARAM_KEY_SPD, valueInfo);

			// 高度
			if (mHigh != null) {
				valueInfo = mHigh;
			} else {
				valueInfo = VALUE_BLANK_SPACE;
			}
			json.put(PARAM_KEY_HIGH, valueInfo);
			
			// 方位
			if (mDirect != null) {
				valueInfo = mDirect;
			} else {
				valueInfo = VALUE_BLANK_SPACE;
			}
			json.put(PARAM_KEY_DIRECT, valueInfo);

			// 水平方向精度
			if (mAccH != null) {
				valueInfo = mAccH;
			} else {
				valueInfo = VALUE_BLANK_SPACE;
			}
			json.put(PARAM_KEY_ACC_H, valueInfo);

			// プロバイダ
			json.put(PARAM_KEY_PRV, mPrv);

			// 設定中のGPSの状態
			json.put(PARAM_KEY_G_SET, mGSet);

			// 捕捉衛星数
			if (mGCnt != null) {
				valueInfo = mGCnt;
			} else {
				valueInfo = VALUE_BLANK_SPACE;
			}
			json.put(PARAM_KEY_G_CNT, valueInfo);
			

			// 捕捉衛星信号強度（信号強度の高い順に区切り記号付きで格納）
			if (mGSnrs != null) {
				// Holds the "/"-joined SNR list built by the operator, highest first.
				valueInfo = mGSnrs;
			} else {
				valueInfo = VALUE_BLANK_SPACE;
			}
			json.put(PARAM_KEY_G_SNRS, valueInfo);

			// GPSユニットの時間
			json.put(PARAM_KEY_G_TIME, mGTime);
			
			// UnixTime
			json.put(PARAM_KEY_TIMESTAMP, System.currentTimeMillis());
			
			// 位置情報タイプ
			json.put(PARAM_KEY_LOCATION_TYPE, mLocationType);

		} catch (JSONException e) {
		}
		// timestamp is the clock at this call, not the fix time held in gTime, so two calls give
		// different timestamps.
		return json.toString();
	}

	public void setAccH(String accH) {
		this.mAccH = accH;
	}

	public void setDirect(String direct) {
		this.mDirect = direct;
	}

	public void setGCnt(String gCnt) {
		this.mGCnt = gCnt;
	}

	/**
	 * The operator sets 1 when GPS was enabled and 0 otherwise.
	 */
	public void setGSet(int gSet) {
		this.mGSet = gSet;
	}

	public void setGSnrs(String gSnrs) {
		this.mGSnrs = gSnrs;
	}

	public void setGTime(String gTime) {
		this.mGTime = gTime;
	}

	public void setHigh(String high) {
		this.mHigh = high;
	}

	public void setLat(String lat) {
		this.mLat = lat;
	}

	public void setLocationType(int locationType) {
		this.mLocationType = locationType;
	}

	public void setLon(String lon) {
		this.mLon = lon;
	}

	public void setPrv(String prv) {
		this.mPrv = prv;
	}

	public void setSpd(String spd) {
		this.mSpd = spd;
	}

}
