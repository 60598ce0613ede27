/*
 * Static helpers that read and write beacon records and their tags in a local SQLite database.
 * Each database access runs inside a RetryingDbTask whose execute() is driven by
 * executeWithRetry(context). The task gets the BeaconDatabase instance, opens a readable or
 * writable handle, and hands the SQL to BeaconDataDao or BeaconTagDataDao. Failures are logged and
 * rethrown so the retry wrapper sees them, while a missing database instance yields null or false.
 * getBeacon parses the major and minor strings, then calls getBeaconData to add the stored name
 * and tags, and the boolean methods turn a null task result into false.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.PPAppleiBeacon;
import jp.evvetro.android.PPiBeacon;
import jp.evvetro.android.PPiBeaconTag;
import jp.evvetro.android.obfuscated.dao.BeaconDataDao;
import jp.evvetro.android.obfuscated.dao.BeaconTagDataDao;
import jp.evvetro.android.obfuscated.database2.BeaconDatabase;
import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.model.AppleBeaconData;
import jp.evvetro.android.obfuscated.model.BeaconTag;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.visitsession.BeaconRecordBase;

/** iBeacon に関するデータベースアクセスをまとめたクラスです。 */
public final class BeaconRepository {
    /**
     * iBeacon タグ一覧を取得します。
     *
     * @param context コンテキスト
     * @param beaconTagId タグID
     */
    public static List<BeaconTag> getBeaconTags(
        final Context context,
        final String beaconTagId) {
        // The cast holds because execute() returns either the DAO's list or null, and null is also
        // what callers get when no database instance exists.
        return (List<BeaconTag>) new RetryingDbTask() {
            @Override
            public final Object execute() {
                List<BeaconTag> list = null;

                // エラー発生時はログを出力してから再送出する
                try {
                    // A null instance returns null without throwing, so this case is never
                    // retried.
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return null;
                    }
                    SQLiteDatabase db = beaconDatabase.getReadableDatabase();
                    BeaconTagDataDao dao = new BeaconTagDataDao(db);

                    // Tags are filtered by the _beacon_tag_id column matching the given id.
                    list = dao.findTags(
                        "_beacon_tag_id",
                        beaconTagId
                    );
                } catch (Exception e) {
                    Logger.logError();
                    // Rethrowing after logging leaves the decision about the failure to
                    // executeWithRetry.
                    throw e;
                }

                return list;
            }
        }.executeWithRetry(context);
    }


    /**
     * iBeacon 情報を取得します。
     *
     * @param context コンテキスト
     * @param uuid UUID
     * @param majorString major
     * @param minorString minor
     */
    public static PPiBeacon getBeacon(
            final Context context,
            final String uuid,
            final String majorString,
            final String minorString) {
        // Stays null when uuid is empty, and null is also returned when major or minor cannot be
        // parsed.
        PPiBeacon beacon = null;

        int major;
        int minor;

        try {
            // Integer.valueOf throws NumberFormatException for null, empty, non-numeric or
            // out-of-int-range text such as "12a". The catch below reports it and returns null.
            major = Integer.valueOf(majorString);
            minor = Integer.valueOf(minorString);
        } catch (Exception e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
            return null;
        }

        if (!TextUtils.isEmpty(uuid)) {
            // A bare beacon with no name or tags is built first, only to obtain getBeaconID() for
            // the tag lookup. It is the result when no stored record matches.
            beacon = new PPAppleiBeacon(
                    uuid,
                    major,
                    minor,
                    null,
                    null
            );
            // The original strings, not the parsed ints, go to the query, so majorString "01"
            // becomes major 1 here but is looked up as "01".
            AppleBeaconData beaconData = getBeaconData(context, uuid, majorString, minorString, beacon.getBeaconID());

            if (beaconData != null) {
                List<PPiBeaconTag> beaconTags = BeaconRecordBase.toBeaconTags(beaconData.tags);
                // The bare beacon is replaced with one carrying the stored name and the tags
                // converted by BeaconRecordBase.toBeaconTags.
                beacon = new PPAppleiBeacon(uuid, major, minor, beaconData.beaconName, beaconTags);
            }
        }

        return beacon;
    }

    /**
     * 引数に指定された条件で iBeacon 情報を取得します。
     *
     * @param context コンテキスト
     * @param uuid UUID
     * @param majorString major
     * @param minorString minor
     * @param beaconDataId beacon_data ID
     */
    public static AppleBeaconData getBeaconData(
        final Context context,
        final String uuid,
        final String majorString,
        final String minorString,
        final String beaconDataId
    ) {
        // The row is found by uuid, major and minor text, but its tags are looked up separately by
        // the beaconDataId argument, not by an id read from the found row.
        return (AppleBeaconData) new RetryingDbTask() {
            @Override
            public final Object execute() {
                AppleBeaconData beacon = null;

                // エラー発生時はログを出力してから再送出する
                try {
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return null;
                    }

                    SQLiteDatabase db = beaconDatabase.getReadableDatabase();

                    final BeaconDataDao beaconDataDao = new BeaconDataDao(db);

                    beacon = beaconDataDao.findBeacon(
                        uuid,
                        majorString,
                        minorString
                    );

                    // Tags are queried only when a row exists, so a missing beacon returns null
                    // with no second query.
                    if (beacon != null) {
                        BeaconTagDataDao dao = new BeaconTagDataDao(db);

                        List<BeaconTag> tags = dao.findTags(
                            "_beacon_data_id",
                            beaconDataId
                        );

                        // The tag list from the _beacon_data_id lookup replaces whatever tags the
                        // DAO set on the record.
                        beacon.tags = tags;
                    }
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }

                return beacon;
            }
        }.executeWithRetry(context);
    }

    /**
     * @see BeaconDataDao#tableExists()
     */
    public static boolean hasBeacons(final Context context) {
        // The answer comes from BeaconDataDao.tableExists(), not from a row count taken here.
        Boolean ret = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                boolean ret = false;
                try {
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return false;
                    }

                    SQLiteDatabase db = beaconDatabase.getReadableDatabase();

                    ret = new BeaconDataDao(db).tableExists();
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }

                return ret;
            }
        }.executeWithRetry(context);

        // A null result from executeWithRetry is treated as false rather than unboxed, which would
        // throw.
        return null != ret && ret;
    }

    /**
     * iBeacon 情報を保存します。
     *
     * @param context コンテキスト
     * @param list 更新する iBeacon
     * @return 保存に成功したかどうかを返します。
     */
    public static boolean saveBeaconData(final Context context, final List<AppleBeaconData> list) {
        // An empty or missing list returns false without opening the database.
        if (context == null || list == null || list.size() == 0) {
            return false;
        }

        Boolean ret = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                boolean ret = false;
                try {
                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return false;
                    }
                    SQLiteDatabase db = beaconDatabase.getWritableDatabase();

                    BeaconDataDao dao = new BeaconDataDao(db);

                    // Beacon rows are written first, then each bean's tags, all through the same
                    // writable handle.
                    dao.saveBeacons(list);

                    for (AppleBeaconData bean : list) {
                        BeaconTagDataDao tagDao = new BeaconTagDataDao(db);
                        tagDao.saveTags(bean.tags);
                    }

                    // Only reached when both the beacon save and every tag save returned without
                    // an exception.
                    ret = true;
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                }

                return ret;
            }
        }.executeWithRetry(context);

        return null != ret && ret;
    }

    /** iBeaconデータをすべて削除します。 */
    public static boolean clearBeaconData(final Context context) {
        Boolean ret = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                SQLiteDatabase db = null;
                try {

                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return false;
                    }
                    db = beaconDatabase.getWritableDatabase();
                    BeaconDataDao dao;
                    dao = new BeaconDataDao(db);
                    dao.deleteAll();
                    // The finally block below still runs after this return, closing the handle.
                    return true;
                } catch (SQLException e) {
                    Logger.logError();
                    throw e;
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                } finally {
                    // Unlike the read and save methods, this one closes its handle on success and
                    // on failure. db stays null only when no handle was obtained.
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }.executeWithRetry(context);

        return null != ret && ret;
    }

    /**
     * Deletes the tags of the given kind through BeaconTagDataDao.deleteByKind, closing the handle
     * afterwards. It returns true once that call returns without an exception.
     */
    public static boolean deleteBeaconTags(final Context context, final String kind) {
        Boolean ret = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                SQLiteDatabase db = null;
                try {

                    BeaconDatabase beaconDatabase = BeaconDatabase.getInstance(context);
                    if (beaconDatabase == null) {
                        return false;
                    }
                    db = beaconDatabase.getWritableDatabase();
                    BeaconTagDataDao dao;
                    dao = new BeaconTagDataDao(db);
                    dao.deleteByKind(kind);
                    return true;
                } catch (Exception e) {
                    Logger.logError();
                    throw e;
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }
            }
        }.executeWithRetry(context);

        // A null task result counts as failure.
        return null != ret && ret;
    }
}
