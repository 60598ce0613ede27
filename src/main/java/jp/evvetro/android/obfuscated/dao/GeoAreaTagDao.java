/*
 * Reads and writes rows of geo_area_tag_data as GeoAreaTag objects, matched by _geo_area_id.
 * getTags, hasTags and saveTags each wrap their work in an anonymous RetryingDbTask run by
 * executeWithRetry; execute() logs any failure and rethrows it. Unlike the other two classes, rows
 * are mapped inline in queryByAreaId rather than in a fromCursor helper, and the cursor is closed
 * in finally.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.repository.TagStore;
import jp.evvetro.android.obfuscated.util.Logger;

public final class GeoAreaTagDao extends SqlTableDao implements TagStore {

    public GeoAreaTagDao(SQLiteDatabase paramSQLiteDatabase) {
        super(paramSQLiteDatabase, "geo_area_tag_data");
    }

    @Override
    public List<GeoAreaTag> getTags(Context paramContext, final int type) {
        return (List<GeoAreaTag>) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    // type is passed through as the area id, to be compared with _geo_area_id.
                    return queryByAreaId(type);
                } catch (Exception localException) {
                    Logger.logQueryError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
    }

    private List<GeoAreaTag> queryByAreaId(int areaId) {
        // sqlEscapeString quotes the id, so area 9 is compared as '9'.
        StringBuilder localStringBuilder = new StringBuilder(selectAllSql())
                .append(" WHERE ").append("_geo_area_id").append(" = ")
                .append(DatabaseUtils.sqlEscapeString(String.valueOf(areaId))).append(";");
        List<GeoAreaTag> localArrayList = new ArrayList<>();
        Cursor localCursor = null;
        try {
            localCursor = rawQuery(localStringBuilder.toString());
            // An empty result skips the loop and returns the empty list, not null.
            if (localCursor.moveToFirst()) {
                int i = localCursor.getCount();
                if (i == 0) {
                    return null;
                }
                for (int j = 0; j < i; j++) {
                    GeoAreaTag localGeoAreaTag = new GeoAreaTag();
                    // Every column named below must be present in the select, because
                    // getColumnIndex gives -1 for a missing one. tagId is read as a string, while
                    // areaId is read as an int.
                    localGeoAreaTag.id = localCursor.getInt(localCursor.getColumnIndex("_id"));
                    localGeoAreaTag.areaId = localCursor.getInt(localCursor.getColumnIndex("_geo_area_id"));
                    localGeoAreaTag.tagId = localCursor.getString(localCursor.getColumnIndex("_geo_area_tag_id"));
                    localGeoAreaTag.tagName = localCursor.getString(localCursor.getColumnIndex("_geo_area_tag_name"));
                    localGeoAreaTag.created = localCursor.getString(localCursor.getColumnIndex("_created"));
                    localGeoAreaTag.modified = localCursor.getString(localCursor.getColumnIndex("_modified"));
                    localGeoAreaTag.ngFlag = localCursor.getInt(localCursor.getColumnIndex("_ng_flag"));
                    localGeoAreaTag.updateClass = localCursor.getString(localCursor.getColumnIndex("_update_class"));
                    localArrayList.add(localGeoAreaTag);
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
    public boolean hasTags(Context paramContext) {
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

    @Override
    public boolean saveTags(Context paramContext, final List<List<String>> paramList) {
        Boolean saved = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                try {
                    // Names seven columns with seven placeholders. Each inner list supplies, in
                    // order: area id, tag id, tag name, _ng_flag, _created, _update_class,
                    // _modified.
                    String sql = new StringBuilder(insertSql()).append(" (").append("_geo_area_id").append(",").append("_geo_area_tag_id").append(",").append("_geo_area_tag_name").append(",").append("_ng_flag").append(",").append("_created").append(",").append("_update_class").append(",").append("_modified").append(")").append(" VALUES").append("(").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(",").append("?").append(")").append(";").toString();
                    // The rows go to executeInserts unchanged, along with this class's canonical
                    // name. A null or empty list is not checked here.
                    executeInserts(sql, paramList, GeoAreaTagDao.this.getClass().getCanonicalName());
                    return true;
                } catch (Exception localException) {
                    Logger.logWriteError();
                    throw localException;
                }
            }
        }.executeWithRetry(paramContext);
        return (saved != null) && (saved.booleanValue());
    }

}
