/*
 * Reads and writes rows of the geo_area_data table as GeoArea objects, using the SQL helpers
 * inherited from SqlTableDao. Each public method wraps its work in an anonymous RetryingDbTask,
 * whose execute() is run by executeWithRetry with the caller's Context. Inside execute(), a
 * failure is logged as a query or write error and then rethrown. The private query methods build
 * SQL text and read rows through a Cursor that is closed in a finally block; GeoArea rows are
 * mapped by fromCursor. The Boolean-returning methods treat a null task result as false.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.repository.BeaconRepository;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GeoAreaDataDao extends SqlTableDao implements BeaconRepository {

    /**
     * Passes the database and the table name geo_area_data to SqlTableDao. This class keeps no
     * fields of its own.
     */
    public GeoAreaDataDao(SQLiteDatabase paramSQLiteDatabase) {
        super(paramSQLiteDatabase, "geo_area_data");
    }

    @Override
    public List<GeoArea> findNearby(Context paramContext, final Location location) {
        final GeoAreaDataDao ref = this;
        // The task returns an Object, which is cast unchecked to List<GeoArea> and handed to the
        // caller with no null check, unlike the Boolean methods further down.
        return (List<GeoArea>) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    return ref.queryByLocation(location);
                } catch (Exception localException) {
                    // The exception is logged and then rethrown unchanged, so executeWithRetry
                    // sees the failure instead of it being swallowed here.
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
    }

    @Override
    public GeoArea findPlace(Context paramContext, final int areaId) {
        final GeoAreaDataDao ref = this;
        // Returns the area found by queryById for areaId, or null when no row matches.
        return (GeoArea) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    return ref.queryById(areaId);
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
    }

    /**
     * Only the first matching row is mapped, even when several rows share the same _geo_area_id.
     * With no match, the result stays null.
     */
    private GeoArea queryById(int areaId) {
        GeoArea localGeoArea = null;

        // sqlEscapeString turns the number into a quoted literal, so areaId 12 appears in the
        // WHERE clause as '12' and -3 appears as '-3'.
        StringBuilder localStringBuilder = new StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append("_geo_area_id")
                .append(" = ")
                .append(DatabaseUtils.sqlEscapeString(String.valueOf(areaId)))
                .append(";");
        Cursor localCursor = null;
        try {
            localCursor = rawQuery(localStringBuilder.toString());
            // On an empty result localGeoArea stays null, and callers receive that as not found.
            if ((localCursor.moveToFirst()) && (localCursor.getCount() != 0)) {
                localGeoArea = fromCursor(localCursor);
            }
            return localGeoArea;
        } catch (Exception localException) {
            throw localException;
        } finally {
            // Closing the cursor in finally releases it on both the return path and the rethrow
            // path.
            if (localCursor != null) localCursor.close();
        }
    }

    /**
     * Maps the row the cursor is on and does not move the cursor. Columns are looked up by name,
     * so their order in the SELECT does not matter, but each must be present: getColumnIndex gives
     * -1 for a missing column.
     */
    private static GeoArea fromCursor(Cursor cursor) {

        GeoArea area = new GeoArea();
        area.id = cursor.getInt(cursor
                .getColumnIndex("_id"));
        area.areaId = cursor.getInt(cursor
                .getColumnIndex("_geo_area_id"));
        area.name = cursor.getString(cursor
                .getColumnIndex("_geo_area_name"));
        area.southWestLat = cursor.getDouble(cursor
                .getColumnIndex("_geo_area_south_west_lat"));
        area.southWestLon = cursor.getDouble(cursor
                .getColumnIndex("_geo_area_south_west_lon"));
        area.northEastLat = cursor.getDouble(cursor
                .getColumnIndex("_geo_area_north_east_lat"));
        area.northEastLon = cursor.getDouble(cursor
                .getColumnIndex("_geo_area_north_east_lon"));
        area.shapeType = cursor.getInt(cursor
                .getColumnIndex("_geo_area_shape_type"));
        area.areaType = cursor.getInt(cursor
                .getColumnIndex("_geo_area_type"));
        // tags and locations are not read from this table and are left null here.
        area.tags = null;
        area.locations = null;
        area.created = cursor.getString(cursor
                .getColumnIndex("_created"));
        area.modified = cursor.getString(cursor
                .getColumnIndex("_modified"));
        area.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
        area.updateClass = cursor.getString(cursor
                .getColumnIndex("_update_class"));
        return area;
    }

    // Rectangular areas (shape type 2) whose bounds contain the given location.
    private List<GeoArea> queryByLocation(Location location) {
        // The coordinates are appended as Double.toString text. All four comparisons are strict,
        // so a point exactly on an edge does not match. For example, 35.0, 139.0 matches
        // south-west 34.9, 138.9 with north-east 35.1, 139.1, but fails if the south-west latitude
        // is 35.0. A row whose south-west longitude is larger than its north-east longitude cannot
        // pass both longitude tests.
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        StringBuilder localStringBuilder = new StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append("_geo_area_shape_type")
                .append(" = 2")
                .append(" AND ")
                .append("_geo_area_south_west_lat")
                .append(" < ")
                .append(latitude)
                .append(" AND ")
                .append("_geo_area_south_west_lon")
                .append(" < ")
                .append(longitude)
                .append(" AND ")
                .append("_geo_area_north_east_lat")
                .append(" > ")
                .append(latitude)
                .append(" AND ")
                .append("_geo_area_north_east_lon")
                .append(" > ")
                .append(longitude)
                .append(";");
        // An empty result skips the loop, and this empty list is returned rather than null.
        List<GeoArea> localList = new ArrayList<>();
        Cursor localCursor = null;
        try {
            localCursor = rawQuery(localStringBuilder.toString());
            if (localCursor.moveToFirst()) {
                int i = localCursor.getCount();
                if (i == 0) {
                    return null;
                }
                // Reads exactly getCount rows and advances after each one, so the cursor ends past
                // the last row.
                for (int j = 0; j < i; j++) {
                    localList.add(fromCursor(localCursor));
                    localCursor.moveToNext();
                }
            }
            return localList;
        } catch (Exception localException) {
            throw localException;
        } finally {
            if (localCursor != null) localCursor.close();
        }
    }

    /**
     * Performs a write rather than a check: it runs the inherited delete with both arguments null
     * and logs any failure as a write error. It returns true only when the task hands back
     * Boolean.TRUE.
     */
    @Override
    public boolean isReady(Context paramContext) {
        Boolean ready = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    delete(null, null);
                    return true;
                } catch (Exception localException) {
                    Logger.logWriteError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
        // A null result from executeWithRetry counts as false.
        return (ready != null) && (ready.booleanValue());
    }

    /**
     * Inserts one row per GeoArea through the inherited executeInserts. It passes the statement,
     * the rows as lists of strings, and this class's canonical name.
     */
    @Override
    public boolean savePlaces(Context paramContext, final List<GeoArea> paramList) {
        Boolean saved = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    // Names twelve columns, each with a ? placeholder, so the values travel
                    // separately from the SQL text as string lists.
                    StringBuilder localStringBuilder = new StringBuilder(insertSql())
                            .append(" (")
                            .append("_geo_area_id")
                            .append(",")
                            .append("_geo_area_name")
                            .append(",")
                            .append("_geo_area_south_west_lat")
                            .append(",")
                            .append("_geo_area_south_west_lon")
                            .append(",")
                            .append("_geo_area_north_east_lat")
                            .append(",")
                            .append("_geo_area_north_east_lon")
                            .append(",")
                            .append("_geo_area_shape_type")
                            .append(",")
                            .append("_geo_area_type")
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
                            .append("(")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(",")
                            .append("?")
                            .append(");");
                    List<List<String>> resultList = new ArrayList<>();
                    // A null paramList throws NullPointerException here, which is logged as a
                    // write error and rethrown. An empty list reaches executeInserts with no rows.
                    Iterator<GeoArea> iter = paramList.iterator();
                    List<String> values;
                    while (iter.hasNext()) {
                        GeoArea area = iter.next();
                        // A fresh list for each area keeps the rows independent. The first nine
                        // values follow the statement's column order: areaId, name, the four
                        // corner coordinates, shapeType, areaType, then _ng_flag.
                        values = new ArrayList<>();
                        // Numbers go through String.valueOf, so southWestLat 35.5 is sent as
                        // "35.5". name is added as it is and may be null.
                        values.add(String.valueOf(area.areaId));
                        values.add(area.name);
                        values.add(String.valueOf(area.southWestLat));
                        values.add(String.valueOf(area.southWestLon));
                        values.add(String.valueOf(area.northEastLat));
                        values.add(String.valueOf(area.northEastLon));
                        values.add(String.valueOf(area.shapeType));
                        values.add(String.valueOf(area.areaType));
                        // _ng_flag is written as "1" for every area, which is exactly the value
                        // countFlagged counts.
                        values.add("1");
                        resultList.add(values);
                    }
                    executeInserts(localStringBuilder.toString(), resultList, GeoAreaDataDao.this.getClass().getCanonicalName());
                    return true;
                } catch (Exception localException) {
                    Logger.logWriteError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
        return (saved != null) && (saved.booleanValue());
    }

    /**
     * Changes nothing in the table. It returns readDefaultFlag's reading of tableExistsSql, and
     * logs failures as query errors.
     */
    @Override
    public boolean clearPlaces(Context paramContext) {
        Boolean cleared = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    return readDefaultFlag();
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
        return (cleared != null) && (cleared.booleanValue());
    }

    /**
     * Reads the first column of the first row returned by tableExistsSql(). With no row, flag keeps
     * "1" and the result is true. Otherwise only the exact text "1" gives true, so "0", "01" or "
     * 1" give false.
     */
    private boolean readDefaultFlag() {
        boolean enabled = false;
        Cursor cursor = null;
        String flag = "1";
        try {
            cursor = rawQuery(tableExistsSql());
            if ((cursor.moveToFirst()) && (cursor.getCount() > 0)) {
                flag = cursor.getString(0);
            }
            // A NULL first column makes getString return null, so flag.equals throws
            // NullPointerException, which clearPlaces logs as a query error.
            if (flag.equals("1")) {
                enabled = true;
            }
        } catch (Exception localException) {
            throw localException;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return enabled;
    }

    /**
     * Returns the number of rows whose _ng_flag is 1. The Integer from executeWithRetry is unboxed
     * directly.
     */
    @Override
    public int countPlaces(Context paramContext) {
        Integer count = ((Integer) new RetryingDbTask() {

            @Override
            public final Object execute() {
                try {
                    return Integer.valueOf(countFlagged());
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext));
        return count.intValue();
    }

    /**
     * Counts by selecting every matching row and taking the cursor's getCount. An empty result
     * leaves 0, because moveToFirst is false. For example, three areas stored by savePlaces, each
     * with flag "1", give 3.
     */
    private int countFlagged() {
        int i = 0;
        StringBuilder localStringBuilder = new StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append("_ng_flag")
                .append(" = 1")
                .append(";");
        Cursor localCursor = null;
        try {
            localCursor = rawQuery(localStringBuilder.toString());
            if (localCursor.moveToFirst()) {
                i = localCursor.getCount();
            }
            return i;
        } catch (Exception localException) {
            throw localException;
        } finally {
            if (localCursor != null) localCursor.close();
        }
    }
}
