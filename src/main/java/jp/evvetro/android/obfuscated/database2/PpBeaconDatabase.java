/*
 * Singleton SQLite helper for ppsdk2/db/ppbeacon.ppdb at schema version 1. onCreate builds
 * pp_beacon_data and then a beacon_tag_data table from BeaconDatabase.beaconTagTableSql, so this
 * file and beacon.ppdb hold separate tag tables of the same shape. Upgrade and downgrade run no
 * statements.
 */
package jp.evvetro.android.obfuscated.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * PPBeaconデータベース
 */
public final class PpBeaconDatabase extends BaseDatabase {

	/** PPBeaconデータベースインスタンス */
	private static PpBeaconDatabase bInstance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private PpBeaconDatabase(Context context) {
		super(context, "/ppsdk2/db/ppbeacon.ppdb", null, 1);
	}

	/**
	 * インスタンス取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return PPBeaconデータベース
	 */
	public static synchronized PpBeaconDatabase getInstance(Context context) {
		// Lazy creation after ensureParentDirectory. On failure, null is returned and nothing is
		// cached.
		if (bInstance == null) {
			String filename = "/ppsdk2/db/ppbeacon.ppdb";
			if (PpBeaconDatabase.ensureParentDirectory(context, filename)) {
				bInstance = new PpBeaconDatabase(context);
			}
		}
		return bInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("CREATE TABLE ").append("pp_beacon_data").append(" ( ");
		buffer.append(idColumnDefinition());
		// Product numbers compare case-insensitively because of COLLATE nocase.
		buffer.append("_product_no")
				.append(" TEXT NOT NULL COLLATE nocase, ");
		buffer.append("_name").append(" TEXT NOT NULL, ");
		buffer.append("_latitude").append(" REAL NOT NULL, ");
		buffer.append("_longitude").append(" REAL NOT NULL, ");
		// Unlike in beacon_data, the property column is NOT NULL here. The key, hash and two date
		// columns are required text as well, so an insert missing any of them fails.
		buffer.append("_property").append(" TEXT NOT NULL, ");
		buffer.append("_beaconkey").append(" TEXT NOT NULL, ");
		buffer.append("_hashkey").append(" TEXT NOT NULL, ");
		buffer.append("_beacon_date").append(" TEXT NOT NULL, ");
		buffer.append("_server_date").append(" TEXT NOT NULL, ");
		buffer.append(syncColumnDefinitions());
		buffer.append(" ); ");
		String sql = buffer.toString();
		db.execSQL(sql);
		// The tag table is created only when this file is new; an existing file keeps the tables
		// it already has.
		db.execSQL(BeaconDatabase.beaconTagTableSql());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 無処理
	}

}
