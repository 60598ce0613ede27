/*
 * Data holder for a notification id, its tag id and how many times it has been notified; it has no
 * fields for the two time columns.
 */
package jp.evvetro.android.obfuscated.model;

/**
 * 通知・再通知管理データ
 */
public final class Notification2 extends BaseRecord {

	private static final long serialVersionUID = 7921968653979559199L;

	/** 通知ID */
	public String notificationId;
	/** タグID */
	public String tagId;
	/** 通知回数 */
	public int notifiedCount;

}
