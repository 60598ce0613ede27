/*
 * Stores location samples (latitude, longitude, accuracy, provider and a created timestamp) in the
 * tn_location table, and reads or deletes them through static methods. Every method takes the same
 * static lock and opens a fresh PPLoggerLocationDBHelper. It runs one SQL statement, then closes
 * the cursor and helper in a finally block, so no database handle outlives a call. Failures are
 * never thrown: they go to PPLoggerErrorLogTask.generateErrorLog, and the read methods then return
 * null rather than an empty collection. getLocationValueBeforeDate and delLocationListBeforeDate
 * use the same strict created < cutoff test, so a read and a delete with one cutoff cover the same
 * rows unless older-dated inserts arrive between them.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * ロケーションデータベースのユーテリティークラス
 *
 * The class for location DB
 *
 */
public class PPLoggerLocationDBUtil {
    /**
     * 同期用のインスタンス
     *
     * The instance for sync operation
     */
    private final static Object LogDBSyncObj  = new Object();

    /**
     * 位置情報保存用のSQL
     *
     * The SQL for location value DB store
     */
    private static final String SET_LOCATION_VALUE_SQL = " INSERT OR REPLACE INTO tn_location(latitude,longitude,accuracy,provider,created) VALUES (?,?,?,?,?)";

    /**
     * 最終位置情報取得用のSQL
     *
     * The SQL for last location value DB query
     */
    private static final String GET_LAST_LOCATION_LIST_SQL  = " SELECT DISTINCT id,latitude,longitude,accuracy,provider,MAX(created) AS created FROM tn_location GROUP BY provider" ;
    /**
     * Strict less-than: a row whose created equals the cutoff is neither returned by this query
     * nor deleted by DEL_LOC_LIST_SQL.
     */
    private static final String GET_LOCATION_LIST_SQL       = " SELECT id,latitude,longitude,accuracy,provider,created FROM tn_location WHERE created < ?" ;
    /**
     * Uses the same predicate as GET_LOCATION_LIST_SQL, so deleting with a cutoff just used for
     * reading removes exactly the rows that were read, barring inserts made in between.
     */
    private static final String DEL_LOC_LIST_SQL            = " DELETE FROM tn_location WHERE created < ?" ;

    /**
     * 位置情報値保存用のメソッド
     *
     * Method for location value DB store operation
     *
     * @param ctx       アプリケーションのコンテキスト                   The application context
     * @param latitude  緯度                                            Latitude
     * @param longitude 経度                                            Longitude
     * @param accuracy  緯度・経度情報の精度(メートル）                   The accuracy for latitude and longitude
     * @param provider  位置情報を取得したプロバイダ名                    The provider
     * @param created   取得日時 (AndroidのnowTimeがこれに相当する)        The value in nowTime
     */
    public static void setLocationValue(Context ctx, double latitude, double longitude, double accuracy, String provider, long created){
        // A null context or a null provider makes the call a silent no-op, with nothing logged;
        // rejecting null providers also keeps the provider keys of getLastLocationDBEntityHash
        // non-null for rows stored here.
        if (ctx != null && provider != null){
            // All four methods lock this one static object, so within a process the writes, reads
            // and deletes made through this class never overlap.
            synchronized(LogDBSyncObj){
                PPLoggerLocationDBHelper locationDBHelper = null;
                try {
                    locationDBHelper = new PPLoggerLocationDBHelper(ctx);
                    final SQLiteDatabase db = locationDBHelper.getWritableDatabase();
                    // Values are bound rather than concatenated; with INSERT OR REPLACE, a row
                    // that conflicts with a uniqueness constraint on tn_location replaces the
                    // existing row instead of failing.
                    db.execSQL(SET_LOCATION_VALUE_SQL,new Object[]{latitude,longitude,accuracy,provider,created});
                }catch(Exception e){
                    // The error is reported and swallowed, so the caller cannot tell a failed
                    // store from a successful one.
                    PPLoggerErrorLogTask.generateErrorLog(ctx,PPLoggerExceptionFactory.generateException(e));
                }finally{
                    // Closing in finally releases the helper even after a failure; exceptions from
                    // close are ignored, so they cannot escape or replace the original error.
                    try {
                        if (locationDBHelper != null){
                            locationDBHelper.close();
                        }
                    }catch(Exception e){}
                }
            }
        }
    }

    /**
     * 最終位置情報値取得用のメソッド
     *
     * Method for last location value DB query operation
     *
     * @param ctx アプリケーションのコンテキスト
     *
     * @return プロバイダ名をキーとした位置情報データ構造のマップ
     *         A map of location structure keyed by provider
     */
    public static HashMap<String,LocationDBEntity> getLastLocationDBEntityHash(Context ctx){
        // Stays null for a null context or on any failure; an empty map means the query ran but
        // the table had no rows.
        HashMap<String,LocationDBEntity> locationlist = null;
        if (ctx != null){
            synchronized (LogDBSyncObj){
                PPLoggerLocationDBHelper locationDBHelper = null;
                Cursor c = null;
                try {
                    locationDBHelper = new PPLoggerLocationDBHelper(ctx);
                    final SQLiteDatabase db = locationDBHelper.getReadableDatabase();
                    // In SQLite, when MAX is the only aggregate, the bare columns come from the
                    // row holding the maximum created in each provider group, so each entry is
                    // that provider's newest sample. Example: rows (gps, 100), (gps, 200),
                    // (network, 150) yield gps at 200 and network at 150.
                    c = db.rawQuery(GET_LAST_LOCATION_LIST_SQL,null);
                    locationlist = new HashMap<String, LocationDBEntity>();
                    // Column indices are looked up once, before the loop; the created alias lets
                    // MAX(created) be found under the plain column name.
                    int idIndex = c.getColumnIndex("id");
                    int latitudeIndex = c.getColumnIndex("latitude");
                    int longitudeIndex = c.getColumnIndex("longitude");
                    int accuracyIndex = c.getColumnIndex("accuracy");
                    int providerIndex = c.getColumnIndex("provider");
                    int createdIndex = c.getColumnIndex("created");
                    if (c.moveToFirst()) {
                        do {
                            LocationDBEntity entry = new LocationDBEntity();
                            entry.id = c.getLong(idIndex);
                            entry.latitude = c.getDouble(latitudeIndex);
                            entry.longitude = c.getDouble(longitudeIndex);
                            entry.accuracy = c.getDouble(accuracyIndex);
                            entry.provider = c.getString(providerIndex);
                            entry.created = c.getLong(createdIndex);
                            // GROUP BY provider gives one row per provider, so put never
                            // overwrites an entry built earlier in this loop.
                            locationlist.put(entry.provider,entry);
                        } while (c.moveToNext());
                    }
                }catch(Exception e){
                    PPLoggerErrorLogTask.generateErrorLog(ctx,PPLoggerExceptionFactory.generateException(e));
                    // Drops any partly filled map, so callers see either a complete result or
                    // null.
                    locationlist = null;
                }finally{
                    try {
                        if (c != null){
                            c.close();
                        }
                        if (locationDBHelper != null){
                            locationDBHelper.close();
                        }
                    }catch(Exception e){}
                }
            }
        }
        return locationlist;
    }

    /**
     * 位置情報値取得用のメソッド
     *
     * Method for location value DB query operation
     *
     * @param ctx     アプリケーションのコンテキスト
     * @param created 取得日時 (AndroidのnowTimeがこれに相当する)        The value in nowTime
     *
     * @return 位置情報データ構造のリスト
     *         An list of location structure
     */
    public static List<LocationDBEntity> getLocationValueBeforeDate(Context ctx,long created){
        List<LocationDBEntity> locationlist = null;
        if (ctx != null){
            synchronized (LogDBSyncObj){
                PPLoggerLocationDBHelper locationDBHelper = null;
                Cursor c = null;
                try {
                    locationDBHelper = new PPLoggerLocationDBHelper(ctx);
                    final SQLiteDatabase db = locationDBHelper.getReadableDatabase();
                    // The cutoff is passed as text because rawQuery only accepts String bind
                    // arguments.
                    c = db.rawQuery(GET_LOCATION_LIST_SQL,new String[]{String.valueOf(created)});
                    locationlist = new ArrayList<LocationDBEntity>();
                    int idIndex = c.getColumnIndex("id");
                    int latitudeIndex = c.getColumnIndex("latitude");
                    int longitudeIndex = c.getColumnIndex("longitude");
                    int accuracyIndex = c.getColumnIndex("accuracy");
                    int providerIndex = c.getColumnIndex("provider");
                    int createdIndex = c.getColumnIndex("created");
                    if (c.moveToFirst()) {
                        do {
                            LocationDBEntity entry = new LocationDBEntity();
                            entry.id = c.getLong(idIndex);
                            entry.latitude = c.getDouble(latitudeIndex);
                            entry.longitude = c.getDouble(longitudeIndex);
                            entry.accuracy = c.getDouble(accuracyIndex);
                            entry.provider = c.getString(providerIndex);
                            entry.created = c.getLong(createdIndex);
                            // The query has no ORDER BY, so the list order is whatever SQLite
                            // returns and should not be relied on.
                            locationlist.add(entry);
                        } while (c.moveToNext());
                    }
                }catch(Exception e){
                    PPLoggerErrorLogTask.generateErrorLog(ctx,PPLoggerExceptionFactory.generateException(e));
                    // As in the last-location read, a failure returns null rather than a partial
                    // list.
                    locationlist = null;
                }finally{
                    try {
                        if (c != null){
                            c.close();
                        }
                        if (locationDBHelper != null){
                            locationDBHelper.close();
                        }
                    }catch(Exception e){}
                }
            }
        }
        return locationlist;
    }

    /**
     * 指定日時以前のロケーションデータを削除
     *
     * @param ctx アプリケーションのコンテキスト
     * @param del_date  指定の日時
     */
    public static void delLocationListBeforeDate(Context ctx,long del_date){
        if (ctx != null){
            synchronized (LogDBSyncObj){
                PPLoggerLocationDBHelper locationDBHelper = null;
                try{
                    locationDBHelper = new PPLoggerLocationDBHelper(ctx);
                    final SQLiteDatabase db = locationDBHelper.getWritableDatabase();
                    // Removes rows whose created is strictly below del_date; the number of rows
                    // deleted is not reported, and a failure is only logged.
                    db.execSQL(DEL_LOC_LIST_SQL, new String[]{String.valueOf(del_date)});
                }catch(Exception e){
                    PPLoggerErrorLogTask.generateErrorLog(ctx,PPLoggerExceptionFactory.generateException(e));
                }finally{
                    try {
                        if (locationDBHelper != null){
                            locationDBHelper.close();
                        }
                    }catch(Exception e){}
                }
            }
        }
    }

    /**
     * 位置情報データ構造
     *
     * The structure for latitude & longitude
     *
     */
    public static class LocationDBEntity{
        /**
         * Plain mutable holder filled by both read methods; created holds the same value that was
         * passed to setLocationValue.
         */
        public long   id        ;
        public double latitude  ;
        public double longitude ;
        public double accuracy  ;
        public String provider  ;
        public long   created   ;

        /**
         * 文字列に変換する
         *
         * Transform into string format.
         *
         *
         * @return 文字列
         */
        @Override
        public String toString(){
            // Puts every field on one line, for example id:3 latitude:35.0 longitude:139.0
            // accuracy:10.0 provider:gps created:200.
            return "id:"+id+" latitude:"+latitude+" longitude:"+longitude+" accuracy:"+accuracy+" provider:"+provider+" created:"+created;
        }
    }

}
