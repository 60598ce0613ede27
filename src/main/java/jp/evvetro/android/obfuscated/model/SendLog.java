/*
 * Data holder for one send-log entry: timestamp, failure count, summary, log type and detail, all
 * as public fields.
 */
package jp.evvetro.android.obfuscated.model;

/**
 * 送信ログデータ
 */
public final class SendLog extends BaseRecord {
	private static final long serialVersionUID = -2845557550336743953L;

	/** 発生時間 */
	public String timestamp;
	/** 送信時失敗回数 */
	public int faultCount;
	/** 概要 */
	public String log;
	/** ログ種別 */
	public String logType;
	/** 詳細 */
	public String detail;
}
