/*
 * Stores and reads tag rows in wifi_tag_data, each linked to a spot by _wifi_id, the column
 * WifiDataDao's lookups join on. Tags are saved with _ng_flag "1", and loadWifiTagName sees only
 * rows in that state. deleteAll clears the table through the base class's delete SQL.
 */
package jp.evvetro.android.obfuscated.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconTag2;

public final class WifiTagDataDao extends SqlTableDao {

    public WifiTagDataDao(final SQLiteDatabase db) {
        super(db, "wifi_tag_data");
    }

    /**
     * Each row list holds four values, in the order of the first four of the seven columns, with
     * _ng_flag fixed at "1". executeInserts receives the SQL, the rows and this class's canonical
     * name.
     */
    public final void saveWifiTags(final List<BeaconTag2> beaconTags) {

        final List<List<String>> valueList = new ArrayList<List<String>>();
        for (final BeaconTag2 beaconTag : beaconTags) {
            final List<String> values = new ArrayList<String>();
            values.add(beaconTag.wifiId);
            values.add(beaconTag.tagId);
            values.add(beaconTag.tagName);
            values.add("1");
            valueList.add(values);
        }

        final StringBuilder sql = new StringBuilder(insertSql()).append(" (")
                .append("_wifi_id").append(",")
                .append("_wifi_tag_id").append(",")
                .append("_wifi_tag_name").append(",")
                .append("_ng_flag").append(",")
                .append("_created").append(",")
                .append("_update_class").append(",")
                .append("_modified").append(") ")
                .append(" VALUES(?,?,?,?,?,?,?);");
        executeInserts(sql.toString(), valueList, getClass().getCanonicalName());
    }

    /**
     * タグ名を取得するメソッド.
     * @param wifiTagId
     * @return String タグ名
     */
    public final String loadWifiTagName(final String wifiTagId) {
        // The tag id is escaped into a quoted literal. If several active rows share the id, the
        // name comes from whichever row the cursor returns first.
        final StringBuilder sql = new StringBuilder("SELECT ")
                .append("_wifi_tag_name").append(" FROM ")
                .append(getTableName())
                .append(" WHERE ").append("_ng_flag")
                .append(" = 1")
                .append(" AND ")
                .append("_wifi_tag_id")
                .append(" = ")
                .append(DatabaseUtils.sqlEscapeString(wifiTagId))
                .append(" ;");

        // Stays null when no active row has this tag id.
        String ret = null;
        Cursor c = null;
        try {
            c = getDatabase().rawQuery(sql.toString(), null);
            if (c.moveToFirst()) {
                ret = c.getString(c.getColumnIndex("_wifi_tag_name"));
            }
        } catch (final Exception e) {
            throw e;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Executes the base class's delete SQL as one compiled statement. Any failure is rethrown to
     * the caller, and the statement is closed in finally either way.
     */
    public final void deleteAll() {
        final StringBuilder sql = new StringBuilder(deleteSql()).append(";");

        SQLiteStatement sqlStatement = null;
        try {
            sqlStatement = getDatabase().compileStatement(sql.toString());
            sqlStatement.execute();
        } catch (final Exception e) {
            throw e;
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }
    }
}
