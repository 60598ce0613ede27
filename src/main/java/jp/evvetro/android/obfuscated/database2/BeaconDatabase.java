/*
 * Singleton SQLite helper for ppsdk2/db/beacon.ppdb at schema version 1, creating beacon_data and
 * beacon_tag_data on first open. getInstance makes sure the parent directory exists before
 * building the instance. beaconTagTableSql is also used by PpBeaconDatabase, so a tag table of the
 * same shape exists in both files. Upgrades and downgrades run no statements.
 */
package jp.evvetro.android.obfuscated.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * ビーコンデータベース
 */
public final class BeaconDatabase extends BaseDatabase {

	/** ビーコンデータベースインスタンス */
	private static BeaconDatabase bInstance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private BeaconDatabase(Context context) {
		super(context, "/ppsdk2/db/beacon.ppdb", null, 1);
	}

	/**
	 * インスタンス取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return ビーコンデータベース
	 */
	public static synchronized BeaconDatabase getInstance(Context context) {
		// If ensureParentDirectory fails, nothing is cached and null is returned, so the next call
		// tries again. synchronized keeps two threads from building two helpers.
		if (bInstance == null) {
			String filename = "/ppsdk2/db/beacon.ppdb";
			if (BeaconDatabase.ensureParentDirectory(context, filename)) {
				bInstance = new BeaconDatabase(context);
			}
		}
		return bInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder beacon = new StringBuilder();
		beacon.append("CREATE TABLE ").append("beacon_data").append(" ( ");
		beacon.append(idColumnDefinition());
		// COLLATE nocase makes comparisons on the UUID ignore letter case, so 'ABC' and 'abc'
		// match in a WHERE clause.
		beacon.append("_beacon_uuid")
				.append(" TEXT NOT NULL COLLATE nocase, ");
		beacon.append("_major").append(" INTEGER NOT NULL, ");
		beacon.append("_minor").append(" INTEGER NOT NULL, ");
		beacon.append("_beacon_name").append(" TEXT NOT NULL, ");
		beacon.append("_latitude").append(" REAL NOT NULL, ");
		beacon.append("_longitude").append(" REAL NOT NULL, ");
		beacon.append("_beacon_property").append(" TEXT, ");
		beacon.append(syncColumnDefinitions());
		beacon.append(" ); ");
		String sqlB = beacon.toString();
		db.execSQL(sqlB);
		// Runs in the same onCreate as beacon_data, so a newly created file gets both tables.
		db.execSQL(beaconTagTableSql());
	}

	/**
	 * ビーコンタグテーブル作成SQL<br>
	 * DB作成時利用
	 */
	static String beaconTagTableSql() {
		// Package-private so PpBeaconDatabase can issue the same statement. The statement has no
		// IF NOT EXISTS, so running it on a file that already holds beacon_tag_data throws.
		StringBuilder buffer = new StringBuilder();
		buffer.append("CREATE TABLE ").append("beacon_tag_data").append(" ( ");
		buffer.append(idColumnDefinition());
		buffer.append("_beacon_data_id")
				.append(" TEXT NOT NULL COLLATE nocase, ");
		buffer.append("_beacon_tag_id").append(" TEXT NOT NULL, ");
		buffer.append("_beacon_tag_name").append(" TEXT, ");
		buffer.append("_beacon_kind").append(" TEXT, ");
		buffer.append(syncColumnDefinitions());
		buffer.append(" ); ");
		return buffer.toString();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 無処理
	}

}
