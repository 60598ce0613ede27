/*
 * Reads and writes rows of geo_area_location_data as GeoAreaLocation objects; each row is a point
 * with a radius, tied to a _geo_area_id. Every public method runs its work in an anonymous
 * RetryingDbTask through executeWithRetry, and execute() logs and rethrows any failure. The three
 * read paths differ only in their WHERE clause; they share the same cursor loop and the fromCursor
 * mapping, and each closes its cursor in finally. saveEntries takes rows already flattened to
 * strings, whereas GeoAreaDataDao.savePlaces builds its rows from model objects.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.repository.BeaconEntryStore;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GeoAreaLocationDao extends SqlTableDao implements BeaconEntryStore {

    public GeoAreaLocationDao(SQLiteDatabase paramSQLiteDatabase) {
        super(paramSQLiteDatabase, "geo_area_location_data");
    }

    @Override
    public List<GeoAreaLocation> getAllEntries(Context paramContext) {
        // The Object result is cast unchecked to the list type and returned with no null check.
        return (List<GeoAreaLocation>) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    return queryAll();
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
    }

    /**
     * Returns the locations whose _geo_area_radius is above zero. Rows with radius 0 or below are
     * skipped, and in SQL a NULL radius also fails the comparison.
     */
    private List<GeoAreaLocation> queryAll() {

        StringBuilder localStringBuilder = new StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append("_geo_area_radius")
                .append(" > 0")
                .append(";");
        ArrayList<GeoAreaLocation> localArrayList = new ArrayList<>();
        Cursor localCursor = null;
        try {
            localCursor = rawQuery(localStringBuilder.toString());
            // An empty result skips the loop and returns the empty list.
            if (localCursor.moveToFirst()) {
                int i = localCursor.getCount();
                if (i == 0) {
                    return null;
                }
                for (int j = 0; j < i; j++) {
                    localArrayList.add(fromCursor(localCursor));
                    localCursor.moveToNext();
                }
            }
            return localArrayList;
        } catch (Exception localException) {
            throw localException;
        } finally {
            if (localCursor != null) localCursor.close();
        }
    }

    @Override
    public List<GeoAreaLocation> getEntriesNear(Context paramContext, final double latitude, final double longitude) {
        return (List<GeoAreaLocation>) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    return queryNearby(latitude, longitude);
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
    }

    // Locations with a radius inside a fixed latitude/longitude box around the given point.
    private List<GeoAreaLocation> queryNearby(double latitude, double longitude) {
        // The half-widths differ: 0.16449607073237090 in latitude and 0.13520059461864300 in
        // longitude, and neither depends on the latitude or on a row's radius. For 35.0, 139.0 the
        // box runs from about 34.8355 to 35.1645 in latitude and from about 138.8648 to 139.1352
        // in longitude. The comparisons are strict, so a row exactly on an edge is left out.
        double maxLatitude = latitude + 0.16449607073237090000;
        double maxLongitude = longitude + 0.13520059461864300000;
        double minLatitude = latitude - 0.16449607073237090000;
        double minLongitude = longitude - 0.13520059461864300000;
        // The bounds enter the SQL as Double.toString text. The radius > 0 test restricts the
        // search to the same rows that queryAll returns.
        StringBuilder localStringBuilder = new StringBuilder(selectAllSql()).append(" WHERE ").append("_geo_area_radius").append(" > 0").append(" AND ").append("_geo_area_latitude").append(" < ").append(maxLatitude).append(" AND ").append("_geo_area_longitude").append(" < ").append(maxLongitude).append(" AND ").append("_geo_area_latitude").append(" > ").append(minLatitude).append(" AND ").append("_geo_area_longitude").append(" > ").append(minLongitude).append(" ;");
        ArrayList<GeoAreaLocation> localArrayList = new ArrayList<>();
        Cursor localCursor = null;
        try {
            localCursor = rawQuery(localStringBuilder.toString());
            if (localCursor.moveToFirst()) {
                int i = localCursor.getCount();
                if (i == 0) {
                    return null;
                }
                for (int j = 0; j < i; j++) {
                    localArrayList.add(fromCursor(localCursor));
                    localCursor.moveToNext();
                }
            }
            return localArrayList;
        } catch (Exception localException) {
            throw localException;
        } finally {
            if (localCursor != null) localCursor.close();
        }
    }

    @Override
    public List<GeoAreaLocation> getEntriesByType(Context paramContext, final int type) {
        return (List<GeoAreaLocation>) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    // The type argument is matched against _geo_area_id, not against any type
                    // column.
                    return queryByAreaId(type);
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
    }

    private List<GeoAreaLocation> queryByAreaId(int areaId) {
        // sqlEscapeString quotes the id, so area 5 is compared as '5'. Radius is not filtered
        // here, so rows with radius 0 are returned too, unlike in queryAll and queryNearby.
        StringBuilder localStringBuilder = new StringBuilder(selectAllSql()).append(" WHERE ").append("_geo_area_id").append(" = ").append(DatabaseUtils.sqlEscapeString(String.valueOf(areaId))).append(";");
        ArrayList<GeoAreaLocation> localArrayList = new ArrayList<>();
        Cursor localCursor = null;
        try {
            localCursor = rawQuery(localStringBuilder.toString());
            if (localCursor.moveToFirst()) {
                int i = localCursor.getCount();
                if (i == 0) {
                    return null;
                }
                for (int j = 0; j < i; j++) {
                    localArrayList.add(fromCursor(localCursor));
                    localCursor.moveToNext();
                }
            }
            return localArrayList;
        } catch (Exception localException) {
            throw localException;
        } finally {
            if (localCursor != null) localCursor.close();
        }
    }

    /**
     * Maps the current row by column name. Every named column must be in the select, because
     * getColumnIndex gives -1 for a missing one. Radius is read with getInt, while latitude and
     * longitude use getDouble.
     */
    private static GeoAreaLocation fromCursor(Cursor cursor) {

        GeoAreaLocation location = new GeoAreaLocation();
        location.id = cursor.getInt(cursor.getColumnIndex("_id"));
        location.areaId = cursor.getInt(cursor.getColumnIndex("_geo_area_id"));
        location.locationNum = cursor.getInt(cursor.getColumnIndex("_geo_area_location_num"));
        location.latitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_latitude"));
        location.longitude = cursor.getDouble(cursor.getColumnIndex("_geo_area_longitude"));
        location.radius = cursor.getInt(cursor.getColumnIndex("_geo_area_radius"));
        location.created = cursor.getString(cursor.getColumnIndex("_created"));
        location.modified = cursor.getString(cursor.getColumnIndex("_modified"));
        location.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
        location.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));
        return location;
    }

    @Override
    public boolean saveEntries(Context paramContext, final List<List<String>> paramList) {
        Boolean saved = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    // Names nine columns with nine ? placeholders. Each inner list of paramList is
                    // expected to hold its values in this order: area id, location number,
                    // latitude, longitude, radius, _ng_flag, _created, _update_class, _modified.
                    String sql = new StringBuilder(insertSql()).append(" (").append("_geo_area_id").append(",").append("_geo_area_location_num").append(",").append("_geo_area_latitude").append(",").append("_geo_area_longitude").append(",").append("_geo_area_radius").append(",").append("_ng_flag").append(",").append("_created").append(",").append("_update_class").append(",").append("_modified").append(")").append(" VALUES").append("(").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(")").append(";").toString();
                    // paramList is handed to executeInserts unchanged, along with this class's
                    // canonical name. A null or empty list is not checked here.
                    executeInserts(sql, paramList, GeoAreaLocationDao.this.getClass().getCanonicalName());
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
     * Runs the inherited delete with both arguments null and returns true once that call
     * completes. It neither counts nor reads anything. Failures are logged as write errors, and a
     * null task result gives false.
     */
    @Override
    public boolean hasEntries(Context paramContext) {
        Boolean exists = (Boolean) new RetryingDbTask() {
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
        return (exists != null) && (exists.booleanValue());
    }

}
