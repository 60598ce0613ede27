/*
 * Reads and writes wifi spot rows in the wifi_data table, joining wifi_tag_data to attach tags.
 * Rows are saved with _ng_flag set to "1", and the lookups and counts filter on _ng_flag = 1, so
 * they see only rows in that state. Both lookup methods build one SQL string with an escaped IN
 * list. They walk the LEFT JOIN result and fold its one-row-per-tag output into a map of
 * SpotRecord keyed by wifi id. countWifiInArea and countNgWifi return single counts through
 * compiled statements, and deleteAll clears the table through the base class's delete SQL.
 */
package jp.evvetro.android.obfuscated.dao;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.model.BeaconTag2;
import jp.evvetro.android.obfuscated.model.SpotRecord;
import jp.evvetro.android.obfuscated.util.Logger;

public final class WifiDataDao extends SqlTableDao {

    public WifiDataDao(final SQLiteDatabase db) {
        super(db, "wifi_data");
    }

    // 緯度、経度からWiFiの数をカウントする.
    public final long countWifiInArea(final List<Pair<Double, Double>> latPairList,
            final List<Pair<Double, Double>> lonPairList) {
        // Counts rows whose latitude falls in any of the latitude ranges and whose longitude falls
        // in any of the longitude ranges. Each pair's first value is the lower bound of an
        // inclusive BETWEEN, which matches nothing if first exceeds second. The doubles are
        // written into the SQL as text. Example: latitudes [(35.0, 35.5)] and longitudes [(139.0,
        // 139.5), (140.0, 140.2)] give WHERE _ng_flag = 1 AND (_latitude BETWEEN 35.0 AND 35.5 )
        // AND ( _longitude BETWEEN 139.0 AND 139.5 OR _longitude BETWEEN 140.0 AND 140.2 ).
        final StringBuilder sql = new StringBuilder("SELECT ")
                .append(" count(1)").append(" FROM ").append("wifi_data")
                .append(" WHERE ").append("_ng_flag").append(" = 1")
                .append(" AND (");
        final List<String> latqueries = new ArrayList<String>();
        for (final Pair<Double, Double> pair : latPairList) {
            latqueries.add("_latitude" + " BETWEEN " + pair.first + " AND " + pair.second);
        }
        sql.append(TextUtils.join(" OR ", latqueries)).append(" ) AND ( ");

        final List<String> lonqueries = new ArrayList<String>();
        for (final Pair<Double, Double> pair : lonPairList) {
            lonqueries.add("_longitude" + " BETWEEN " + pair.first + " AND " + pair.second);
        }
        sql.append(TextUtils.join(" OR ", lonqueries)).append(" )");

        SQLiteStatement sqlStatement = null;
        try {
            // simpleQueryForLong returns the single count value. The statement is closed in
            // finally whether or not the query throws.
            sqlStatement = getDatabase().compileStatement(sql.toString());
            return sqlStatement.simpleQueryForLong();
        } catch (final Exception e) {
            throw e;
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }
    }

    /**
     * データの保存メソッド.
     * @param records データ
     */
    public final void saveWifiData(final List<SpotRecord> records) {
        // Names eleven columns with eleven placeholders. Each row list built below carries eight
        // values, in the order of the first eight columns. executeInserts receives the SQL, the
        // rows and this class's canonical name.
        final StringBuilder builder = new StringBuilder(insertSql()).append(" (")
                .append("_wifi_id").append(",")
                .append("_wifi_uuid").append(",")
                .append("_bssid").append(",")
                .append("_wifi_name").append(",")
                .append("_latitude").append(",")
                .append("_longitude").append(",")
                .append("_visibility").append(",")
                .append("_ng_flag").append(",")
                .append("_created").append(",")
                .append("_update_class").append(",")
                .append("_modified")
                .append(")")
                .append(" VALUES(?,?,?,?,?,?,?,?,?,?,?);");

        final List<List<String>> valueList = new ArrayList<List<String>>();
        for (final SpotRecord record : records) {
            final List<String> values = new ArrayList<String>();
            values.add(record.wifiId);
            values.add(record.wifiUuid);
            values.add(record.bssid);
            values.add(record.wifiName);
            values.add(record.latitude);
            values.add(record.longitude);
            values.add(record.visibility);
            // _ng_flag is saved as "1", the value the lookups and counts in this class filter on,
            // so newly saved rows are visible to them.
            values.add("1");
            valueList.add(values);
        }
        executeInserts(builder.toString(), valueList, getClass().getCanonicalName());
    }

    /**
     * Returns spots whose bssid is in the list, keyed by wifi id rather than by bssid. Each record
     * has spotType 1 and a tags list, which is empty when the spot has no tags.
     */
    public final HashMap<String, SpotRecord> loadWifiDataByBssids(List<String> bssidList) {
        // JOINした結果SpotRecordにまとめる
        // [SQL] SELECT
        // wifi_data._wifi_id as wifi_id,
        // wifi_data._bssid as bssid,
        // wifi_data._wifi_uuid as ssid,
        // wifi_data._wifi_name as wifi_name,
        // wifi_data._latitude as latitude,
        // wifi_data._longitude as longitude,
        // wifi_tag_data._wifi_tag_id as wifi_tag_id,
        // wifi_tag_data._wifi_tag_name as wifi_tag_name
        // FROM wifi_data
        // LEFT JOIN wifi_tag_data
        // on wifi_data._wifi_id=wifi_tag_data._wifi_id
        // WHERE wifi_data._ng_flag = 1 AND
        // wifi_data._bssid IN ('bssid1', 'bssid2')
        StringBuilder query = new StringBuilder("SELECT ")
                .append("wifi_data").append(".").append("_wifi_id")
                .append(" as ").append("wifi_id").append(",")
                .append("_bssid").append(" as ").append("bssid").append(",")
                .append("_wifi_uuid").append(" as ").append("ssid").append(",")
                .append("_wifi_name").append(" as ").append("wifi_name").append(",")
                .append("_latitude").append(" as ").append("latitude").append(",")
                .append("_longitude").append(" as ").append("longitude").append(",")
                .append("_wifi_tag_id").append(" as ").append("wifi_tag_id").append(",")
                .append("_wifi_tag_name").append(" as ").append("wifi_tag_name")
                .append(" FROM ").append("wifi_data")
                .append(" LEFT JOIN ").append("wifi_tag_data")
                .append(" on ").append("wifi_data").append(".").append("_wifi_id")
                .append("=").append("wifi_tag_data").append(".").append("_wifi_id")
                .append(" WHERE ").append("wifi_data").append(".").append("_ng_flag")
                .append(" = 1")
                .append(" AND ")
                .append("wifi_data").append(".").append("_bssid")
                .append(" IN (");
        // _wifi_id and _ng_flag are table-qualified because both tables have those columns, as the
        // two insert statements show. sqlEscapeString wraps each value in quotes and doubles inner
        // quotes, so ab'c becomes 'ab''c' inside the IN list.
        final List<String> bssidQueryList = new ArrayList<String>(bssidList.size());
        for (final String bssid : bssidList) {
            bssidQueryList.add(DatabaseUtils.sqlEscapeString(bssid));
        }
        query.append(TextUtils.join(",", bssidQueryList)).append(" )");

        Cursor c = null;
        final HashMap<String, SpotRecord> ret;
        try {
            ret = new HashMap<String, SpotRecord>();
            Logger.debug();
            c = getDatabase().rawQuery(query.toString(), null);
            if (c.moveToFirst()) {
                // The LEFT JOIN gives one row per tag, or a single row with null tag columns for a
                // spot that has no tags. Example: spot W1 with tags T1 and T2 yields two rows,
                // folded into one record with two tags. Spot W2 with no tags yields one row and a
                // record with an empty tag list.
                do {
                    String wifiId = c.getString(c.getColumnIndex("wifi_id"));
                    SpotRecord record = ret.get(wifiId);
                    // Spot fields come only from the first row seen for a wifi id; later rows for
                    // that id only add tags.
                    if (record == null) {
                        record = new SpotRecord();
                        record.wifiId = wifiId;
                        record.bssid = c.getString(c.getColumnIndex("bssid"));
                        record.wifiUuid = c.getString(c.getColumnIndex("ssid"));
                        record.wifiName = c.getString(c.getColumnIndex("wifi_name"));
                        record.latitude = c.getString(c.getColumnIndex("latitude"));
                        record.longitude = c.getString(c.getColumnIndex("longitude"));
                        record.spotType = 1;
                        ret.put(wifiId, record);
                    }
                    if (record.tags == null) {
                        record.tags = new ArrayList<BeaconTag2>();
                    }
                    final String wifi_tag_id = c.getString(c.getColumnIndex("wifi_tag_id"));
                    // A null tag id marks the no-tag row of the outer join, so no BeaconTag2 is
                    // added for that row.
                    if (wifi_tag_id != null) {
                        final BeaconTag2 gamaWifiTagData = new BeaconTag2();
                        gamaWifiTagData.wifiId = wifiId;
                        gamaWifiTagData.tagId = wifi_tag_id;
                        gamaWifiTagData.tagName = c.getString(c.getColumnIndex("wifi_tag_name"));
                        record.tags.add(gamaWifiTagData);
                    }
                } while (c.moveToNext());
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
     * Uses the same join as the bssid lookup, keyed by wifi id. As there, a wifi with no tags
     * gets an empty tag list.
     */
    public final HashMap<String, SpotRecord> loadWifiDataByIds(List<String> wifiIdList) {
        // JOINした結果SpotRecordにまとめる
        // SELECT
        // wifi_data._wifi_id as wifi_id,
        // wifi_data._bssid as bssid,
        // wifi_data._wifi_uuid as ssid,
        // wifi_data._wifi_name as wifi_name,
        // wifi_data._latitude as latitude,
        // wifi_data._longitude as longitude,
        // wifi_tag_data._wifi_tag_id as wifi_tag_id,
        // wifi_tag_data._wifi_tag_name as wifi_tag_name
        // FROM wifi_data
        // LEFT JOIN wifi_tag_data
        // on wifi_data._wifi_id=wifi_tag_data._wifi_id
        // WHERE wifi_data._ng_flag = 1 AND
        // wifi_data._wifi_id IN ('wifi1', 'wifi2')

        StringBuilder query = new StringBuilder("SELECT ")
                .append("wifi_data").append(".").append("_wifi_id")
                .append(" as ").append("wifi_id").append(",")
                .append("_bssid").append(" as ").append("bssid").append(",")
                .append("_wifi_uuid").append(" as ").append("ssid").append(",")
                .append("_wifi_name").append(" as ").append("wifi_name").append(",")
                .append("_latitude").append(" as ").append("latitude").append(",")
                .append("_longitude").append(" as ").append("longitude").append(",")
                .append("_wifi_tag_id").append(" as ").append("wifi_tag_id").append(",")
                .append("_wifi_tag_name").append(" as ").append("wifi_tag_name")
                .append(" FROM ").append("wifi_data")
                .append(" LEFT JOIN ").append("wifi_tag_data")
                .append(" on ").append("wifi_data").append(".").append("_wifi_id")
                .append("=").append("wifi_tag_data").append(".").append("_wifi_id")
                .append(" WHERE ").append("wifi_data").append(".").append("_ng_flag")
                .append(" = 1")
                .append(" AND ")
                .append("wifi_data").append(".").append("_wifi_id")
                .append(" IN (");
        // Escaping works as in the bssid lookup, but here the escaped values are wifi ids and the
        // IN filter is on wifi_data._wifi_id.
        final List<String> bssidQueryList = new ArrayList<String>(wifiIdList.size());
        for (final String bssid : wifiIdList) {
            bssidQueryList.add(DatabaseUtils.sqlEscapeString(bssid));
        }
        query.append(TextUtils.join(",", bssidQueryList)).append(" )");

        Cursor c = null;
        final HashMap<String, SpotRecord> ret;
        try {
            ret = new HashMap<String, SpotRecord>();
            c = getDatabase().rawQuery(query.toString(), null);
            if (c.moveToFirst()) {
                do {
                    String wifiId = c.getString(c.getColumnIndex("wifi_id"));
                    SpotRecord record = ret.get(wifiId);
                    if (record == null) {
                        record = new SpotRecord();
                        record.wifiId = wifiId;
                        record.bssid = c.getString(c.getColumnIndex("bssid"));
                        record.wifiUuid = c.getString(c.getColumnIndex("ssid"));
                        record.wifiName = c.getString(c.getColumnIndex("wifi_name"));
                        record.latitude = c.getString(c.getColumnIndex("latitude"));
                        record.longitude = c.getString(c.getColumnIndex("longitude"));
                        record.spotType = 1;
                        ret.put(wifiId, record);
                    }
                    if (record.tags == null) {
                        record.tags = new ArrayList<BeaconTag2>();
                    }
                    final String wifi_tag_id = c.getString(c.getColumnIndex("wifi_tag_id"));
                    if (wifi_tag_id != null) {
                        final BeaconTag2 gamaWifiTagData = new BeaconTag2();
                        gamaWifiTagData.wifiId = wifiId;
                        gamaWifiTagData.tagId = wifi_tag_id;
                        gamaWifiTagData.tagName = c.getString(c.getColumnIndex("wifi_tag_name"));
                        record.tags.add(gamaWifiTagData);
                    }
                } while (c.moveToNext());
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
     * Returns true unless the first row of the tableExistsSql query has a first column other than
     * "1". If the query yields no rows, or throws (the error is logged and not rethrown), the
     * default "1" stands and the result is true.
     */
    public final boolean isFlagEnabled() {
        Cursor c = null;
        String flag = "1";
        try {
            c = rawQuery(tableExistsSql());
            if (c.moveToFirst() && c.getCount() > 0) {
                flag = c.getString(0);
            }
        } catch (final Exception e) {
            Logger.error();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return flag.equals("1");
    }

    /**
     * Executes the base class's delete SQL as one compiled statement. Both catch blocks only
     * rethrow, so the caller sees any failure after the finally block has closed the statement.
     */
    public final void deleteAll() {
        final StringBuilder builder = new StringBuilder().append(deleteSql()).append(";");

        SQLiteStatement sqlStatement = null;
        try {
            sqlStatement = getDatabase().compileStatement(builder.toString());
            sqlStatement.execute();
        } catch (final SQLException sqlde) {
            throw sqlde;
        } catch (final Exception e) {
            throw e;
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }
    }

    /**
     * Counts rows with _ng_flag = 1, the same filter the lookups use. A COUNT query always returns
     * one row, so an empty table gives 0 instead of an exception from simpleQueryForLong.
     */
    public final long countNgWifi() {
        final StringBuilder sql = new StringBuilder("SELECT ")
                .append("COUNT(1)").append(" FROM ").append(getTableName())
                .append(" WHERE ").append("_ng_flag").append(" = 1");

        long ret = 0;
        SQLiteStatement sqlStatement = null;
        try {
            sqlStatement = getDatabase().compileStatement(sql.toString());
            ret = sqlStatement.simpleQueryForLong();
        } catch (final Exception e) {
            throw e;
        } finally {
            if (sqlStatement != null) {
                sqlStatement.close();
            }
        }
        return ret;
    }
}
