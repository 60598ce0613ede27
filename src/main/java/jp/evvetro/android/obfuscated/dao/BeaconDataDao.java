/*
 * Reads and writes beacon rows in the beacon_data table on top of SqlTableDao, which supplies the
 * database handle and the SQL prefixes built from the table name. A lookup maps the first row
 * matching a UUID, major and minor onto an AppleBeaconData. A bulk save writes a list of beacons
 * in one transaction, with metadata columns added by the base class. The remaining methods check
 * that the table exists and empty it.
 */
package jp.evvetro.android.obfuscated.dao;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.model.AppleBeaconData;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * beacon_dataテーブルのdao
 *
 */
public final class BeaconDataDao extends SqlTableDao {

    /**
     * beacon_dataテーブルを扱う {@link BeaconDataDao} を作成します
     *
     * @param database データベース
     */
    public BeaconDataDao(final SQLiteDatabase database) {
        // Every SQL prefix from the base class, such as selectAllSql, insertSql and deleteSql, is
        // built on the table name fixed here.
        super(database, "beacon_data");
    }


    /**
     * UUIDからApple型Beaconを取得
     *
     * @param uuid uuid
     * @return Apple型ビーコンデータ
     */
    public final AppleBeaconData findBeacon(String uuid, String major, String minor) {
        // 値はSQL文に埋め込まずバインドして渡す
        StringBuilder builder = new StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append("_beacon_uuid")
                .append(" = ?")
                .append(" AND ")
                .append("_major")
                .append(" = ?")
                .append(" AND ")
                .append("_minor")
                .append(" = ?")
                .append(";");

        Cursor cursor = null;
        AppleBeaconData beacon = null;
        try {
            // String.valueOf turns a null argument into the text "null". The UUID is compared
            // case-sensitively, and saveBeacons stores it upper-cased, so callers should pass an
            // upper-case UUID.
            cursor = getDatabase().rawQuery(builder.toString(),
                    new String[]{String.valueOf(uuid), String.valueOf(major), String.valueOf(minor)});
            // An empty result leaves beacon null and that null is returned; when several rows
            // match, only the first is read.
            if (cursor.moveToFirst() && cursor.getCount() != 0) {
                beacon = new AppleBeaconData();
                beacon.beaconUuid = cursor.getString(cursor.getColumnIndex("_beacon_uuid"));
                beacon.major = cursor.getInt(cursor.getColumnIndex("_major"));
                beacon.minor = cursor.getInt(cursor.getColumnIndex("_minor"));
                beacon.beaconName = cursor.getString(cursor.getColumnIndex("_beacon_name"));
                beacon.latitude = cursor.getDouble(cursor.getColumnIndex("_latitude"));
                beacon.longitude = cursor.getDouble(cursor.getColumnIndex("_longitude"));
                beacon.beaconProperty = cursor.getString(cursor.getColumnIndex("_beacon_property"));

                beacon.id = cursor.getInt(cursor.getColumnIndex("_id"));
                beacon.created = cursor.getString(cursor.getColumnIndex("_created"));
                beacon.modified = cursor.getString(cursor.getColumnIndex("_modified"));
                beacon.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                beacon.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));


            }
        }

        catch (Exception e) {
            // The exception goes up unchanged, and the finally block still closes the cursor.
            throw e;
        }
        finally {



            if(cursor != null) {
                cursor.close();
            }
        }
        return beacon;
    }


    /**
     * Each beacon supplies eight values, and executeInserts appends created time, update class and
     * modified time, which fills the eleven placeholders in the column order below.
     */
    public final void saveBeacons(List<AppleBeaconData> beacons) {

        StringBuilder builder = new StringBuilder(insertSql())
                .append(" (")

                .append("_beacon_uuid")
                .append(",")
                .append("_major")
                .append(",")
                .append("_minor")
                .append(",")
                .append("_beacon_name")
                .append(",")
                .append("_latitude")
                .append(",")
                .append("_longitude")
                .append(",")
                .append("_beacon_property")
                .append(",")
                .append("_ng_flag")
                .append(",")
                .append("_created")
                .append(",")
                .append("_update_class")
                .append(",")
                .append("_modified")
                .append(")")
                .append(" VALUES")
                .append("(?,?,?,?,?,?,?,?,?,?,?);");

        List<List<String>> values = new ArrayList<>();
        for(AppleBeaconData sd : beacons) {
            List<String> v = new ArrayList<>();
            // Locale.ENGLISH keeps the upper-casing independent of the device locale. A null UUID
            // throws here, before any row is written.
            v.add(sd.beaconUuid.toUpperCase(Locale.ENGLISH));
            // Numbers are bound as strings because executeInserts binds every value with
            // bindString, and a null name or property is stored as an empty string.
            v.add(String.valueOf(sd.major));
            v.add(String.valueOf(sd.minor));
            v.add(sd.beaconName);
            v.add(String.valueOf(sd.latitude));
            v.add(String.valueOf(sd.longitude));
            v.add(sd.beaconProperty);
            // New rows always get _ng_flag "1".
            v.add("1");
            values.add(v);
        }
        // All rows go in one transaction, so a failure on any row rolls back the whole list. The
        // update class recorded is this DAO's canonical class name.
        this.executeInserts(builder.toString(), values, this.getClass().getCanonicalName());

    }


    /**
     * テーブルの存在チェック
     *
     * @return 存在有無
     */
    public final boolean tableExists() {
        // COUNT(*) yields one row whose value is "1" when sqlite_master lists a table with this
        // name and "0" when it does not; the default applies only if no row comes back.
        String result = "1";
        Cursor cursor = null;
        try {
            cursor = rawQuery(tableExistsSql());
            if (cursor.moveToFirst()) {
                if (cursor.getCount() > 0) {
                    result = cursor.getString(0);
                }
            }
        }  catch (Exception e) {
            // The failure is logged and then rethrown, so callers still see it.
            Logger.error();
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result.equals("1");
    }

    /**
     * Tableの全データを削除する
     */
    public final void deleteAll() {
        // There is no WHERE clause, so every row of beacon_data is removed.
        StringBuilder builder = new StringBuilder()
                .append(deleteSql())
                .append(";");
        SQLiteStatement stmt = null;
        try {
            stmt = getDatabase().compileStatement(builder.toString());
            // This runs without a transaction of its own; both catch blocks rethrow unchanged, and
            // finally closes the statement.
            stmt.execute();
        }
        catch (SQLException e) {
            throw e;
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            if(stmt != null) {
                stmt.close();
            }
        }
    }
}
