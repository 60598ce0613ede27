/*
 * Singleton SQLite helper for ppsdk2/db/sendLog.ppdb at schema version 1. It has one table,
 * send_log_data, with log text, log type and a failure counter plus the shared sync columns.
 * getInstance creates the directory first and returns null if it cannot.
 */
package jp.evvetro.android.obfuscated.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 送信ログデータベース
 */
public final class SendLogDatabase extends BaseDatabase {

	/** 送信ログデータベースインスタンス */
	private static SendLogDatabase bInstance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private SendLogDatabase(Context context) {
		super(context, "/ppsdk2/db/sendLog.ppdb", null, 1);
	}

	/**
	 * インスタンス取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 送信ログデータベース
	 */
	public static synchronized SendLogDatabase getInstance(Context context) {
		// Synchronized lazy initialization. A failed directory check leaves the field null, so
		// later calls retry.
		if (bInstance == null) {
			String filename = "/ppsdk2/db/sendLog.ppdb";
			if (SendLogDatabase.ensureParentDirectory(context, filename)) {
				bInstance = new SendLogDatabase(context);
			}
		}
		return bInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("CREATE TABLE ").append("send_log_data").append(" ( ");
		buffer.append(idColumnDefinition());
		buffer.append("_send_log").append(" TEXT NOT NULL, ");
		buffer.append("_send_log_type").append(" TEXT NOT NULL, ");
		// Defaults to 0, so inserts may leave out the counter. SendLog.faultCount is the int field
		// with the matching meaning.
		buffer.append("_send_log_fault_count").append(" INTEGER NOT NULL DEFAULT '0', ");
		buffer.append(syncColumnDefinitions());
		buffer.append(" ); ");
		String sql = buffer.toString();
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 無処理
	}

}
