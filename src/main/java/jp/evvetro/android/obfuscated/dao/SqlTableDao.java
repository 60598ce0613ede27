package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.List;

import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * 全テーブル共通のDirect SQLユーティリティ基底クラスです
 */
public abstract class SqlTableDao {

    /**
     * Each subclass binds one table. Every generated SQL string below concatenates tableName, so
     * it must be a fixed identifier.
     */
    private final SQLiteDatabase database;
    private final String tableName;

    /**
     * @param database データベース
     * @param tableName テーブル名
     */
    protected SqlTableDao(final SQLiteDatabase database, final String tableName) {
        this.database = database;
        this.tableName = tableName;
    }

    /**
     * DBに必要なデータを追加します
     *
     * @param values     DBに渡すvalues
     * @param fileName   クラスの完全修飾名
     * @param isCreate   insert or updateのフラグ
     * @return メタデータを追加したリスト
     */
    public static List<String> appendMetadata(List<String> values, Object fileName, Boolean isCreate) {
        // The caller's list is modified in place and returned. The order is fixed: executeInserts
        // binds these values after the fields, so inserts must end their column list with
        // _created, _update_class, _modified, and updates with _update_class, _modified.
        if(isCreate) {
            // The two timestamps are formatted separately, so _created and _modified can differ by
            // a millisecond.
            values.add(DateHelper.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        }
        values.add(fileName.toString());
        values.add(DateHelper.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        return values;

    }

    /**
     * DBに必要なデータを追加します
     *
     * @param values     DBに渡すvalues
     * @param fileName   クラスの完全修飾名
     * @param isCreate   insert or updateのフラグ
     */
    private static void putMetadata(ContentValues values, Object fileName, Boolean isCreate) {
        // Updates leave _created untouched; only inserts set it.
        if(isCreate) {
            values.put("_created", DateHelper.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
        }
        values.put("_update_class", fileName.toString());
        values.put("_modified", DateHelper.formatNow("yyyy/MM/dd HH:mm:ss.SSS"));
    }


    /**
     * insert sqlを実行します
     *
     * @param values       DBに渡すvalues
     * @param updateKeyObj 更新したpojoのクラス名
     */
    protected final long insert(ContentValues values, Object updateKeyObj) {

        SqlTableDao.putMetadata(values, updateKeyObj, true);
        return database.insert(tableName, null, values);
    }

    /**
     * update sqlを実行します
     *
     * @param values       DBに渡すvalues
     * @param whereClause  where句
     * @param whereArgs    where句に指定する値
     * @param updateKeyObj 更新したpojoのクラス名
     */
    protected final long update(ContentValues values, String whereClause, String[] whereArgs, Object updateKeyObj) {
        SqlTableDao.putMetadata(values, updateKeyObj, false);
        // whereArgs must be non-null here, because its length is read.
        String query = "update tableName:" + tableName + " values:" + values + " whereClause:" + whereClause + " args_no:" + whereArgs.length;
        Logger.debug();
        return database.update(tableName, values, whereClause, whereArgs);
    }

    /**
     * delete sqlを実行します
     *
     * @param whereClause where句
     * @param whereArgs   where句に指定する値
     */
    protected final long delete(String whereClause, String[] whereArgs) {
        return database.delete(tableName, whereClause, whereArgs);
    }


    /**
     * direct rawQuery
     *
     * @param sql sqlstring
     */
    protected final Cursor rawQuery(String sql) {
        return database.rawQuery(sql, null);
    }

    /**
     * 継承先で使用できるようにアクセサを作っておく。
     *
     * @return database インスタンス
     */
    protected final SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * insert実行
     * @param sql SQL文
     * @param params パラメータ
     * @param updateKeyObj キー
     */
    protected final void executeInserts(String sql, List<List<String>> params, Object updateKeyObj) {
        // All rows go in one transaction. If any row fails, setTransactionSuccessful is skipped
        // and endTransaction in finally rolls back every row.
        database.beginTransaction();
        SQLiteStatement stmt = null;
        try {
            stmt = database.compileStatement(sql);
            for (List<String> fieldVals : params) {
                // Each row gains three metadata values, so the SQL needs fieldVals.size() + 3
                // placeholders. For example, BeaconDataDao has 8 fields + 3 = 11.
                List<String> allParams = appendMetadata(fieldVals, updateKeyObj, true);
                // SQLite bind indices start at 1.
                for (int i = 1; i <= allParams.size(); i++) {
                    String val = allParams.get(i - 1);
                    // bindString rejects null, so null fields are stored as empty strings, not
                    // NULL.
                    if(val == null) {
                        val = "";
                    }
                    stmt.bindString(i, val);
                }

                stmt.executeInsert();
            }
            database.setTransactionSuccessful();
        } catch (Exception e) {
            Logger.error();
            // Rethrown after logging; finally still closes the statement and ends the transaction.
            throw e;

        } finally {
            if (stmt != null) {
                stmt.close();
            }
            database.endTransaction();
        }
    }

    /**
     * update実行
     * @param sql SQL文
     * @param params パラメータ
     * @param updateKeyObj キー
     * @param where WHERE句
     */
    protected final void executeUpdates(String sql, List<List<String>> params, Object updateKeyObj, List<List<String>> where) {
        database.beginTransaction();
        SQLiteStatement stmt = null;
        try {
            stmt = database.compileStatement(sql);
            for (int x = 0; x < params.size(); x++) {
                List<String> fieldVals = params.get(x);
                List<String> allParams = appendMetadata(fieldVals, updateKeyObj, false);
                // The where list is read by the same index as params, so when it is non-empty it
                // needs an entry for every row. Its values bind after the metadata, matching the
                // WHERE placeholders.
                if (where != null && where.size() > 0) {
                    allParams.addAll(where.get(x));
                }
                for (int i = 1; i <= allParams.size(); i++) {
                    String val = allParams.get(i - 1);
                    if(val == null) {
                        val = "";
                    }
                    stmt.bindString(i, val);
                }

                stmt.executeUpdateDelete();
            }
            database.setTransactionSuccessful();

        } catch (Exception e) {
            // As in executeInserts, rethrown after logging; the transaction rolls back because
            // setTransactionSuccessful was not reached.
            Logger.error();
            throw e;
        } finally {

            if (stmt != null) {
                stmt.close();
            }
            database.endTransaction();
        }
    }

    /**
     * テーブル名を取得
     * @return text
     */
    protected final String getTableName() {
        return tableName;
    }

    /**
     * SELECT * from table SQL
     * @return text
     */
    public final String selectAllSql() {
        return "SELECT * FROM " + tableName;
    }

    /**
     * INSERT文
     * @return text
     */
    public final String insertSql() {
        return "INSERT INTO " + tableName;
    }

    /**
     * DELETE文
     * @return text
     */
    public final String deleteSql() {
        return "DELETE FROM " + tableName;
    }

    /**
     * UPDATE文
     * @return text
     */
    public final String updateSql() {
        return "UPDATE " + tableName;
    }

    /**
     * テーブルの存在チェック
     * @return text
     */
    public final String tableExistsSql() {
        // The name is quoted inside the SQL. COUNT(*) gives 1 when the table exists and 0
        // otherwise.
        return "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='" + tableName + "';";
    }
}
