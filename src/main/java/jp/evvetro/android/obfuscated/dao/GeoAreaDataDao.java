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

/**
 * Data access for the geo_area_data table. Each public method runs its work inside a
 * RetryingDbTask. A failure is logged through Logger and then rethrown, so the task still sees the
 * original exception.
 */
public final class GeoAreaDataDao extends SqlTableDao implements BeaconRepository {

    public GeoAreaDataDao(SQLiteDatabase paramSQLiteDatabase) {
        super(paramSQLiteDatabase, "geo_area_data");
    }

    @Override
    public List<GeoArea> findNearby(Context paramContext, final Location location) {
        // The anonymous task reaches the private query methods through this captured reference.
        final GeoAreaDataDao ref = this;
        return (List<GeoArea>) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Object localObject = null;
                try {
                    // Whatever queryByLocation returns is handed to the caller unchanged.
                    localObject = ref.queryByLocation(location);
                    return localObject;
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
    }

    @Override
    public GeoArea findPlace(Context paramContext, final int paramInt) {
        final GeoAreaDataDao ref = this;
        return (GeoArea) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Object localObject = null;
                try {
                    localObject = ref.queryById(paramInt);
                    return localObject;
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
    }

    /**
     * Returns the first row whose _geo_area_id matches, or null when no row matches. Any further
     * matching rows are ignored.
     */
    private GeoArea queryById(int paramInt) {
        GeoArea localGeoArea = null;

        // The id goes through sqlEscapeString, so it is compared as a quoted string literal. For
        // example, 42 becomes '42'.
        StringBuilder localStringBuilder = new StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append("_geo_area_id")
                .append(" = ")
                .append(DatabaseUtils.sqlEscapeString(String.valueOf(paramInt)))
                .append(";");
        Cursor localCursor = null;
        try {
            localCursor = rawQuery2(localStringBuilder.toString());
            if ((localCursor.moveToFirst()) && (localCursor.getCount() != 0)) {
                localGeoArea = fromCursor(localCursor);
            }
            return localGeoArea;
        } catch (Exception localException) {
            throw localException;
        } finally {
            // Closing in finally releases the cursor whether the read succeeds or throws.
            if (localCursor != null) localCursor.close();
        }
    }

    /**
     * Reads the row the cursor is on, so the caller must have positioned it on a valid row.
     * Columns are looked up by name, so their order in the table does not matter.
     */
    private static GeoArea fromCursor(Cursor paramCursor) {

        GeoArea local1 = new GeoArea();
        local1.id = paramCursor.getInt(paramCursor
                .getColumnIndex("_id"));
        local1.areaId = paramCursor.getInt(paramCursor
                .getColumnIndex("_geo_area_id"));
        local1.name = paramCursor.getString(paramCursor
                .getColumnIndex("_geo_area_name"));
        local1.southWestLat = paramCursor.getDouble(paramCursor
                .getColumnIndex("_geo_area_south_west_lat"));
        local1.southWestLon = paramCursor.getDouble(paramCursor
                .getColumnIndex("_geo_area_south_west_lon"));
        local1.northEastLat = paramCursor.getDouble(paramCursor
                .getColumnIndex("_geo_area_north_east_lat"));
        local1.northEastLon = paramCursor.getDouble(paramCursor
                .getColumnIndex("_geo_area_north_east_lon"));
        local1.shapeType = paramCursor.getInt(paramCursor
                .getColumnIndex("_geo_area_shape_type"));
        local1.areaType = paramCursor.getInt(paramCursor
                .getColumnIndex("_geo_area_type"));
        // This table has no tag or location columns, so objects built here always carry null in
        // both fields.
        local1.tags = null;
        local1.locations = null;
        local1.created = paramCursor.getString(paramCursor
                .getColumnIndex("_created"));
        local1.modified = paramCursor.getString(paramCursor
                .getColumnIndex("_modified"));
        local1.ngFlag = paramCursor.getInt(paramCursor.getColumnIndex("_ng_flag"));
        local1.updateClass = paramCursor.getString(paramCursor
                .getColumnIndex("_update_class"));
        return local1;
    }

    // Rectangular areas (shape type 2) whose bounds contain the given location.
    private List<GeoArea> queryByLocation(Location paramLocation) {
        List<GeoArea> localObject = null;
        // Latitude and longitude go into the SQL text through StringBuilder.append(double). They
        // are not bound as arguments.
        double d1 = paramLocation.getLatitude();
        double d2 = paramLocation.getLongitude();
        // All four comparisons are strict, so a point lying exactly on an edge is not matched. For
        // example, a location at latitude 35.0 misses an area whose south-west latitude is 35.0.
        StringBuilder localStringBuilder = new StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append("_geo_area_shape_type")
                .append(" = 2")
                .append(" AND ")
                .append("_geo_area_south_west_lat")
                .append(" < ")
                .append(d1)
                .append(" AND ")
                .append("_geo_area_south_west_lon")
                .append(" < ")
                .append(d2)
                .append(" AND ")
                .append("_geo_area_north_east_lat")
                .append(" > ")
                .append(d1)
                .append(" AND ")
                .append("_geo_area_north_east_lon")
                .append(" > ")
                .append(d2)
                .append(";");
        List<GeoArea> localList = new ArrayList<>();
        Cursor localCursor = null;
        try {
            localCursor = rawQuery2(localStringBuilder.toString());
            // moveToFirst is false on an empty cursor, so no match yields an empty list rather
            // than null.
            if (localCursor.moveToFirst()) {
                int i = localCursor.getCount();
                if (i == 0) {
                    return localObject;
                }
                // Rows are read in cursor order. After the last row, moveToNext leaves the cursor
                // past the end, and the loop bound stops before reading there.
                for (int j = 0; j < i; j++) {
                    localList.add(fromCursor(localCursor));
                    localCursor.moveToNext();
                }
            }
            localObject = localList;
            return localObject;
        } catch (Exception localException) {
            throw localException;
        } finally {
            if (localCursor != null) localCursor.close();
        }
    }

    @Override
    public boolean isReady(Context paramContext) {
        // The result is true whenever delete(null, null) returns without throwing. A null result
        // from the retry wrapper counts as false.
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
        return (ready != null) && (ready.booleanValue());
    }

    @Override
    public boolean savePlaces(Context paramContext, final List<GeoArea> paramList) {
        Boolean saved = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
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
                    // Each inner list is one row of bind values and must follow the column order
                    // of the statement above.
                    List<List<String>> resultList = new ArrayList<>();
                    Iterator<GeoArea> iter = paramList.iterator();
                    List<String> localObject;
                    while (iter.hasNext()) {
                        GeoArea curAreaData = iter.next();
                        // The order is area id, name, the four bounds, shape type, area type, then
                        // _ng_flag. Numbers are stored as their String.valueOf text. _ng_flag is
                        // always "1" whatever the object's ngFlag holds, so saved rows are counted
                        // by countPlaces.
                        localObject = new ArrayList<>();
                        localObject.add(String.valueOf(curAreaData.areaId));
                        localObject.add(curAreaData.name);
                        localObject.add(String.valueOf(curAreaData.southWestLat));
                        localObject.add(String.valueOf(curAreaData.southWestLon));
                        localObject.add(String.valueOf(curAreaData.northEastLat));
                        localObject.add(String.valueOf(curAreaData.northEastLon));
                        localObject.add(String.valueOf(curAreaData.shapeType));
                        localObject.add(String.valueOf(curAreaData.areaType));
                        localObject.add("1");
                        resultList.add(localObject);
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

    @Override
    public boolean clearPlaces(Context paramContext) {
        Boolean cleared = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    // The result is exactly what readDefaultFlag reports. Nothing is written here.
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
     * Reads the first column of the first row returned by tableExistsSql(). With no row, str keeps
     * "1" and the result is true. Otherwise only the exact text "1" gives true, so "0", "01" or "
     * 1" give false.
     */
    private boolean readDefaultFlag() {
        boolean bool = false;
        Cursor localCursor1 = null;
        String str = "1";
        try {
            localCursor1 = rawQuery2(tableExistsSql());
            if ((localCursor1.moveToFirst()) && (localCursor1.getCount() > 0)) {
                str = localCursor1.getString(0);
            }
            if (str.equals("1")) {
                bool = true;
            }
        } catch (Exception localException) {
            throw localException;
        } finally {
            if (localCursor1 != null) {
                localCursor1.close();
            }
        }
        return bool;
    }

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
     * Counts rows with _ng_flag = 1 by fetching them and taking the cursor size. With no rows,
     * moveToFirst is false and 0 is returned.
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
            localCursor = rawQuery2(localStringBuilder.toString());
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
