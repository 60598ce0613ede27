/*
 * Singleton SQLite helper for ppsdk2/db/geoArea.ppdb at schema version 1, holding geographic areas
 * in three tables created together in onCreate. geo_area_data has one row per area with its
 * south-west and north-east corners, geo_area_tag_data holds tags, and geo_area_location_data
 * holds numbered points with radii. The child tables carry _geo_area_id as an INTEGER matching the
 * area table's column, but no foreign key is declared, so the rows stay consistent only if the
 * code that writes them keeps them so. getInstance creates the parent directory first and returns
 * null if that fails.
 */
package jp.evvetro.android.obfuscated.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * 緯度経度エリアデータベース
 */
public final class GeoAreaDatabase extends BaseDatabase {

	/** 緯度経度インスタンス */
	private static GeoAreaDatabase bInstance = null;

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 *            コンテキスト
	 */
	private GeoAreaDatabase(Context context) {
		super(context, "/ppsdk2/db/geoArea.ppdb", null, 1);
	}

	/**
	 * インスタンス取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return GeoAreaDatabase
	 */
	public static synchronized GeoAreaDatabase getInstance(Context context) {
		// Lazy creation under synchronized. If the directory cannot be made, null is returned and
		// the next call retries.
		if (bInstance == null) {
			String filename = "/ppsdk2/db/geoArea.ppdb";
			if (GeoAreaDatabase.ensureParentDirectory(context, filename)) {
				bInstance = new GeoAreaDatabase(context);
			}
		}
		return bInstance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		StringBuilder geo_areaBuf = new StringBuilder();
		// _id is the autoincrement row key. _geo_area_id is a separate INTEGER that is not
		// declared unique, so the same area id can appear in more than one row.
		geo_areaBuf.append("CREATE TABLE ").append("geo_area_data").append(" ( ");
		geo_areaBuf.append(idColumnDefinition());
		geo_areaBuf.append("_geo_area_id").append(" INTEGER NOT NULL, ");
		geo_areaBuf.append("_geo_area_name").append(" TEXT NOT NULL, ");
		// The two corners bound a rectangle: south-west (35.0, 139.0) and north-east (35.1, 139.2)
		// span 0.1 degrees of latitude and 0.2 degrees of longitude.
		geo_areaBuf.append("_geo_area_south_west_lat").append(" REAL NOT NULL, ");
		geo_areaBuf.append("_geo_area_south_west_lon").append(" REAL NOT NULL, ");
		geo_areaBuf.append("_geo_area_north_east_lat").append(" REAL NOT NULL, ");
		geo_areaBuf.append("_geo_area_north_east_lon").append(" REAL NOT NULL, ");
		geo_areaBuf.append("_geo_area_shape_type").append(" INTEGER NOT NULL, ");
		geo_areaBuf.append("_geo_area_type").append(" INTEGER NOT NULL, ");
		// The sync block supplies the final column without a comma, so ');' can follow it
		// directly.
		geo_areaBuf.append(syncColumnDefinitions()).append(");");
		String geo_areaSql = geo_areaBuf.toString();
		db.execSQL(geo_areaSql);

		StringBuilder geo_areaTagBuf = new StringBuilder();
		geo_areaTagBuf.append("CREATE TABLE ").append("geo_area_tag_data").append(" ( ");
		geo_areaTagBuf.append(idColumnDefinition());
		// Same column name and type as in geo_area_data, so rows can be joined on _geo_area_id.
		geo_areaTagBuf.append("_geo_area_id").append(" INTEGER NOT NULL, ");
		geo_areaTagBuf.append("_geo_area_tag_id").append(" TEXT NOT NULL, ");
		geo_areaTagBuf.append("_geo_area_tag_name").append(" TEXT NOT NULL, ");
		geo_areaTagBuf.append(syncColumnDefinitions()).append(");");
		String geo_areaTagSql = geo_areaTagBuf.toString();
		db.execSQL(geo_areaTagSql);

		StringBuilder geo_areaLocationBuf = new StringBuilder();
		geo_areaLocationBuf.append("CREATE TABLE ").append("geo_area_location_data").append(" ( ");
		geo_areaLocationBuf.append(idColumnDefinition());
		geo_areaLocationBuf.append("_geo_area_id").append(" INTEGER NOT NULL, ");
		// No uniqueness is declared on _geo_area_id together with _geo_area_location_num, so the
		// schema accepts two points with the same number in one area.
		geo_areaLocationBuf.append("_geo_area_location_num").append(" INTEGER NOT NULL, ");
		geo_areaLocationBuf.append("_geo_area_latitude").append(" REAL NOT NULL, ");
		geo_areaLocationBuf.append("_geo_area_longitude").append(" REAL NOT NULL, ");
		// Radius is declared INTEGER, matching the int field GeoAreaLocation.radius.
		geo_areaLocationBuf.append("_geo_area_radius").append(" INTEGER NOT NULL, ");
		geo_areaLocationBuf.append(syncColumnDefinitions());
		geo_areaLocationBuf.append(" );");
		String geo_areaLocationSql = geo_areaLocationBuf.toString();
		db.execSQL(geo_areaLocationSql);
	}

	/**
	 * The version passed to the constructor is 1, so this is not called until that number is
	 * raised.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
