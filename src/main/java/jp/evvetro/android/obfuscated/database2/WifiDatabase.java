/*
 * Singleton SQLite helper for ppsdk2/db/wifi.ppdb at schema version 1. One onCreate call creates
 * wifi_data, wifi_tag_data and an index on wifi_tag_data._wifi_id. Tag rows refer to routers
 * through a text _wifi_id that is compared without regard to case in both tables. onUpgrade runs
 * nothing, and onDowngrade is not overridden, so SQLiteOpenHelper's own downgrade handling
 * applies.
 */
package jp.evvetro.android.obfuscated.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * WiFiデータベース
 */
public final class WifiDatabase extends BaseDatabase {
	/** WiFiデータベースインスタンス */
	private static WifiDatabase bInstance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private WifiDatabase(Context context) {
		super(context, "/ppsdk2/db/wifi.ppdb", null, 1);
	}

	/**
	 * インスタンス取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return WiFiデータベース
	 */
	public static synchronized WifiDatabase getInstance(Context context) {
		// Lazy creation under the class lock, returning null when the directory cannot be made.
		if (bInstance == null) {
			String filename = "/ppsdk2/db/wifi.ppdb";
			if (WifiDatabase.ensureParentDirectory(context, filename)) {
				bInstance = new WifiDatabase(context);
			}
		}
		return bInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		StringBuilder wifi = new StringBuilder();
		wifi.append("CREATE TABLE ").append("wifi_data").append(" ( ");
		wifi.append(idColumnDefinition());
		// _wifi_id, _wifi_uuid and _bssid all use COLLATE nocase, so 'AA:BB' and 'aa:bb' compare
		// equal.
		wifi.append("_wifi_id")
				.append(" TEXT NOT NULL COLLATE nocase, ");
		wifi.append("_wifi_uuid")
				.append(" TEXT NOT NULL COLLATE nocase, ");
		wifi.append("_bssid").append(
				" TEXT NOT NULL COLLATE nocase, ");
		wifi.append("_wifi_name").append(" TEXT NOT NULL, ");
		wifi.append("_latitude").append(" REAL NOT NULL, ");
		wifi.append("_longitude").append(" REAL NOT NULL, ");
		wifi.append("_visibility").append(" TEXT NOT NULL, ");
		wifi.append(syncColumnDefinitions());
		wifi.append(" ); ");
		String sqlB = wifi.toString();
		db.execSQL(sqlB);

		StringBuilder wifi_tag = new StringBuilder();
		wifi_tag.append("CREATE TABLE ").append("wifi_tag_data").append(" ( ");
		wifi_tag.append(idColumnDefinition());
		wifi_tag.append("_wifi_id")
				.append(" TEXT NOT NULL COLLATE nocase, ");
		wifi_tag.append("_wifi_tag_id").append(" TEXT NOT NULL, ");
		wifi_tag.append("_wifi_tag_name").append(" TEXT, ");
		wifi_tag.append(syncColumnDefinitions());
		wifi_tag.append(" ); ");
		String sqlT = wifi_tag.toString();
		db.execSQL(sqlT);

		StringBuilder sqlIndex = new StringBuilder();
		// The index name TAG_INDEX must be unique within this database file, so another CREATE
		// INDEX using that name would fail.
		sqlIndex.append("CREATE INDEX ");
		sqlIndex.append("TAG_INDEX ");
		// Indexing _wifi_id speeds up fetching all tags for one router, and the index takes the
		// column's nocase collation.
		sqlIndex.append("ON ").append("wifi_tag_data").append(" (")
				.append("_wifi_id").append(");");

		db.execSQL(sqlIndex.toString());

	}

	/**
	 * The version is 1, so this runs only once the constructor's version number is raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 無処理
	}
}
