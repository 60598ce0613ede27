/*
 * Singleton SQLite helper for ppsdk2/db/session.ppdb at schema version 1, with one table,
 * session_data. Unlike the other helpers in this package, the table has neither the autoincrement
 * _id column nor the sync columns; rows are identified by a composite primary key instead.
 */
package jp.evvetro.android.obfuscated.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * セッションデータベース
 */
public final class SessionDatabase extends BaseDatabase {

	/** セッションデータベースインスタンス */
	private static SessionDatabase bInstance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private SessionDatabase(Context context) {
		super(context, "/ppsdk2/db/session.ppdb", null, 1);
	}

	/**
	 * インスタンス取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return セッションデータベース
	 */
	public static synchronized SessionDatabase getInstance(Context context) {
		// Same lazy, synchronized creation as the other helpers, returning null when the directory
		// cannot be made.
		if (bInstance == null) {
			String filename = "/ppsdk2/db/session.ppdb";
			if (SessionDatabase.ensureParentDirectory(context, filename)) {
				bInstance = new SessionDatabase(context);
			}
		}
		return bInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("CREATE TABLE ").append("session_data").append(" ( ");
		buffer.append("_tag_flag").append(" INTEGER NOT NULL, ");
		buffer.append("_type").append(" INTEGER NOT NULL, ");
		buffer.append("_type_key").append(" TEXT NOT NULL, ");
		buffer.append("_session_id").append(" TEXT NOT NULL, ");
		// The start time, last-update time and related-key list are nullable, so a session row can
		// be stored before those values are known.
		buffer.append("_start_time").append(" TEXT , ");
		buffer.append("_last_update_time").append(" TEXT, ");
		buffer.append("_relat_type_key_list").append(" TEXT, ");
		// The key is the triple (_tag_flag, _type, _type_key). If a row (1, 2, 'k') already
		// exists, inserting another (1, 2, 'k') violates the key, while (1, 3, 'k') is accepted.
		buffer.append(" PRIMARY KEY (").append(" ");
		buffer.append("_tag_flag").append(",");
		buffer.append("_type").append(",");
		buffer.append("_type_key").append(" ) ");
		buffer.append("); ");
		String sql = buffer.toString();
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 無処理
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 無処理
	}

}
