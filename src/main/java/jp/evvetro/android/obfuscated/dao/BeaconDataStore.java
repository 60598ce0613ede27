/*
 * Reads and writes rows of the pp_beacon_data table, mapping each row to and from a WifiData
 * object whose fields are kept in columns with different names, such as wifiId in _product_no,
 * wifiUuid in _name and bssid in _property. readBeacon is the one row-to-object mapper, used by
 * both lookups. insertAll and updateDates go the other way, and both store the product number
 * upper-cased so that rows can be matched on it later. isEnabled and deleteAll act on the table as
 * a whole, building their SQL from the prefix helpers of the SqlTableDao base, which gets the
 * table name in the constructor.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * ビーコンデータテーブルに対するCRUD操作．
 *
 *
 */
public final class BeaconDataStore extends SqlTableDao {

    public BeaconDataStore(SQLiteDatabase database) {
        super(database, "pp_beacon_data");
    }

    /**
     * Copies the row the cursor currently points at into a new WifiData, so the caller must have
     * moved the cursor onto a row first; the cursor is not moved here. Columns are looked up by
     * name, so the query must return all fourteen columns read below.
     */
    private static WifiData readBeacon(Cursor cursor) {

        WifiData beacon = new WifiData();

        beacon.wifiId = cursor.getString(cursor.getColumnIndex("_product_no"));
        beacon.wifiUuid = cursor.getString(cursor.getColumnIndex("_name"));
        beacon.latitude = cursor.getDouble(cursor.getColumnIndex("_latitude"));
        beacon.longitude = cursor.getDouble(cursor.getColumnIndex("_longitude"));
        // The column names do not follow the field names: _property fills bssid, _beaconkey fills
        // wifiName, _hashkey fills visibility, and the two date columns fill tagId and tagName.
        beacon.bssid = cursor.getString(cursor.getColumnIndex("_property"));
        beacon.wifiName = cursor.getString(cursor.getColumnIndex("_beaconkey"));
        beacon.visibility = cursor.getString(cursor.getColumnIndex("_hashkey"));
        beacon.tagId = cursor.getString(cursor.getColumnIndex("_beacon_date"));
        beacon.tagName = cursor.getString(cursor.getColumnIndex("_server_date"));
        beacon.id = cursor.getInt(cursor.getColumnIndex("_id"));
        beacon.created = cursor.getString(cursor.getColumnIndex("_created"));
        beacon.modified = cursor.getString(cursor.getColumnIndex("_modified"));
        beacon.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
        beacon.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));

        return beacon;
    }

    /**
     * BUSINESS ROULE:productNoが同一のレコードが存在する場合はレコードを更新する
     */
    public long updateDates(WifiData beacon) {
        // Only the product number and the two date columns are written, and the product number is
        // set to the value it is matched on, so every other column of the matched row keeps its
        // value.
        ContentValues values = new ContentValues();

        // Upper-casing with the fixed English locale matches how insertAll stores the key, so a
        // beacon inserted as ab12 is found again as AB12. The fixed locale also keeps letters such
        // as i from being mapped differently under a device locale like Turkish.
        String productNo = beacon.wifiId.toUpperCase(Locale.ENGLISH);
        values.put("_product_no", productNo);
        values.put("_beacon_date", beacon.tagId);
        values.put("_server_date", beacon.tagName);

        // The key goes in as a bound argument rather than into the SQL text, so quotes in a
        // product number need no escaping.
        StringBuilder sb = new StringBuilder();
        sb.append("_product_no");
        sb.append(" = ?");
        String[] whereArgs = new String[1];
        whereArgs[0] = productNo;

        // Returns what the base update reports, and passes this class's canonical name along with
        // the values.
        return update(values, sb.toString(), whereArgs,
                this.getClass().getCanonicalName());
    }

    /**
     * Inserts every beacon in the list through one compiled statement that is reused for each row.
     * Nothing here opens a transaction, so rows inserted before a failing one stay in the table
     * unless the caller wraps this call. The exception is logged and rethrown, and the finally
     * block closes the statement in every case.
     */
    public void insertAll(List<WifiData> beacons) {

        StringBuilder sb = new StringBuilder(insertSql());
        sb.append(" (");
        sb.append("_product_no");
        sb.append(",");
        sb.append("_name");
        sb.append(",");
        sb.append("_latitude");
        sb.append(",");
        sb.append("_longitude");
        sb.append(",");
        sb.append("_property");
        sb.append(",");
        sb.append("_beaconkey");
        sb.append(",");
        sb.append("_hashkey");
        sb.append(",");
        sb.append("_beacon_date");
        sb.append(",");
        sb.append("_server_date");
        sb.append(",");
        sb.append("_ng_flag");
        sb.append(",");
        sb.append("_created");
        sb.append(",");
        sb.append("_update_class");
        sb.append(",");
        sb.append("_modified");
        sb.append(")");
        // There are thirteen placeholders, one per listed column, and each one is bound by
        // position. The column order here must therefore match the order in which values are added
        // below and then extended by appendMetadata.
        sb.append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?);");

        List<List<String>> binds = new ArrayList<List<String>>();
        for (WifiData beacon : beacons) {
            List<String> values = new ArrayList<String>();
            // All values are collected as strings, so latitude and longitude go in as their
            // String.valueOf text; for example, 35.6 becomes "35.6".
            values.add(beacon.wifiId.toUpperCase(Locale.ENGLISH));
            values.add(beacon.wifiUuid);
            values.add(String.valueOf(beacon.latitude));
            values.add(String.valueOf(beacon.longitude));
            values.add(beacon.bssid);
            values.add(beacon.wifiName);
            values.add(beacon.visibility);
            values.add(beacon.tagId);
            values.add(beacon.tagName);
            // The constant 1 fills _ng_flag for every inserted beacon, so at this point each list
            // covers the first ten columns.
            values.add("1");

            binds.add(values);
        }

        SQLiteStatement statement = null;
        try {
            statement = getDatabase().compileStatement(sb.toString());

            for (List<String> bind : binds) {

                // The list that appendMetadata returns is bound in order, so its length and order
                // must line up with the thirteen placeholders.
                List<String> finalBind = appendMetadata(
                        bind, this.getClass().getCanonicalName(), true);

                // SQLite bind indexes start at 1, so i runs from 1 and reads element i - 1.
                for (int i = 1; i <= finalBind.size(); i++) {

                    String value = finalBind.get(i - 1);

                    // A null value is bound as an empty string, so missing fields are stored as ''
                    // rather than SQL NULL. Every index is bound again on each row, so no value
                    // carries over from the previous beacon.
                    statement.bindString(i, value != null ? value : "");
                }

                statement.executeInsert();
            }

        } catch (Exception e) {
            Logger.d();
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }

    }

    /**
     * Returns the first row whose _product_no equals the argument, or null when none matches. The
     * key is compared exactly as passed, so callers should pass it in the upper-cased form that
     * insertAll and updateDates store.
     */
    public WifiData findByProductNo(String productNo) {
        WifiData beacon = null;

        StringBuilder sb = new StringBuilder(selectAllSql());
        sb.append(" WHERE ");
        sb.append("_product_no");
        sb.append(" = ");
        // sqlEscapeString wraps the value in single quotes and doubles any quote inside it.
        // String.valueOf turns a null argument into the text "null", so a null key searches for
        // that literal.
        sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(productNo)));
        sb.append(";");

        Cursor cursor = null;

        try {
            cursor = rawQuery(sb.toString());
            // moveToFirst returns false on an empty result, which leaves beacon null; when several
            // rows match, only the first is read.
            boolean hasData = cursor.moveToFirst();
            if (hasData) {
                final int dataCount = cursor.getCount();
                if (dataCount != 0) {
                    beacon = readBeacon(cursor);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return beacon;
    }

    /**
     * Does the same lookup as findByProductNo but keyed on _beaconkey, the column that readBeacon
     * copies into wifiName.
     */
    public WifiData findByBeaconKey(String beaconkey) {
        WifiData beacon = null;

        StringBuilder sb = new StringBuilder(selectAllSql());
        sb.append(" WHERE ");
        sb.append("_beaconkey");
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(beaconkey)));
        sb.append(";");

        Cursor cursor = null;

        try {
            cursor = rawQuery(sb.toString());
            boolean hasData = cursor.moveToFirst();
            if (hasData) {
                final int dataCount = cursor.getCount();
                if (dataCount != 0) {
                    beacon = readBeacon(cursor);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return beacon;
    }

    /**
     * テーブルの所持区分を取得する．
     *
     * @return 登録を行なう区分のテーブルの場合true 登録を行わない区分のテーブルの場合false
     */
    public boolean isEnabled() {
        // The default is "1", so the method returns true both when the query yields no row and
        // when it throws, since that exception is only logged.
        String own = "1"; //tableが存在しなければ=テーブルが登録区分になる状態。
        Cursor c = null;
        try {
            c = rawQuery(tableExistsSql());
            if (c.moveToFirst()) {
                if (c.getCount() > 0) {
                    // Only the first column of the first returned row is read; any value other
                    // than "1" makes the method return false.
                    own = c.getString(0);
                }
            }
        } catch (Exception e) {
            Logger.d();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (own.equals("1")) {
            return true;
        }
        return false;
    }

    /**
     * ビーコンデータテーブルの全削除処理。
     */
    public void deleteAll() {

        //BUSINESS RULE: ビーコンデータテーブル内の全レコードを削除

        StringBuilder sb = new StringBuilder(deleteSql());
        // No WHERE clause is appended, so the statement applies to every row of the table.
        sb.append(";");

        SQLiteStatement statement = null;

        try {
            statement = getDatabase().compileStatement(sb.toString());
            statement.execute();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        } finally {
            // Runs whether execute succeeded or threw, so the compiled statement is released in
            // both cases; both catch blocks rethrow the exception unchanged.
            if (statement != null) {
                statement.close();
            }
        }
    }

}
