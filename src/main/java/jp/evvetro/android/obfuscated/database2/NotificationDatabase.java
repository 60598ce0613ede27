/*
 * Singleton SQLite helper for ppsdk2/db/notification.ppdb at schema version 2, holding a single
 * table, notification_data. A new install runs onCreate, which already includes the _notified_time
 * and _reset_time columns. A file still at version 1 goes through onUpgrade instead, which adds
 * those two columns with ALTER TABLE, so both paths end with the same columns.
 */
package jp.evvetro.android.obfuscated.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 通知・再通知管理データベース
 */
public final class NotificationDatabase extends BaseDatabase {

	/** 通知・再通知管理情報データベースインスタンス */
	private static NotificationDatabase bInstance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private NotificationDatabase(Context context) {
		super(context, "/ppsdk2/db/notification.ppdb", null, 2);
	}

	/**
	 * インスタンス取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 通知・再通知管理データベース
	 */
	public static synchronized NotificationDatabase getInstance(Context context) {
		// Checks the directory before construction. A null return on failure leaves nothing
		// cached, so the next call retries.
		if (bInstance == null) {
			String filename = "/ppsdk2/db/notification.ppdb";
			if (NotificationDatabase.ensureParentDirectory(context, filename)) {
				bInstance = new NotificationDatabase(context);
			}
		}
		return bInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("CREATE TABLE ").append("notification_data").append(" ( ");
		buffer.append(idColumnDefinition());
		// Neither _notification_id nor _tag_id is declared unique, so the same pair may be stored
		// twice.
		buffer.append("_notification_id").append(" TEXT NOT NULL, ");
		buffer.append("_notified_count").append(" INTEGER NOT NULL, ");
		buffer.append("_tag_id").append(" TEXT NOT NULL, ");
		// These two nullable columns are the ones onUpgrade adds, so rows written before the
		// upgrade read them as NULL.
		buffer.append("_notified_time").append(" TEXT, ");
		buffer.append("_reset_time").append(" TEXT, ");
		buffer.append(syncColumnDefinitions());
		buffer.append(" );");
		String sql = buffer.toString();
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a start at version 1 is handled. A jump from 1 to 3 still adds the two columns,
		// while a file already at 2 or above runs nothing here.
		if (oldVersion == 1 && newVersion >= 2) {
			StringBuilder buffer = new StringBuilder();
			buffer.append("ALTER TABLE ").append("notification_data").append(" ADD COLUMN _notified_time TEXT");
			buffer.append("; ");
			String sqlUpgrade = buffer.toString();

			StringBuilder buffer2 = new StringBuilder();
			buffer2.append("ALTER TABLE ").append("notification_data").append(" ADD COLUMN _reset_time TEXT");
			buffer2.append("; ");
			String sqlUpgrade2 = buffer2.toString();
			// Both ALTER statements share one try. If the first throws, for example because the
			// column already exists, the second is skipped and the exception is discarded, so the
			// upgrade call still completes.
			try {
				db.execSQL(sqlUpgrade);
				db.execSQL(sqlUpgrade2);
			} catch (Exception e) {
				// noop
			}
		}
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 無処理
	}

}
