/*
 * Static helpers that each run one data-access call against the Wi-Fi database: counting rows
 * inside a latitude/longitude window, reading a tag name, saving records with their tags, loading
 * records by key or id lists, counting, and clearing either DAO's data. Every public method wraps
 * its work in an anonymous RetryingDbTask. Its execute() gets the WifiDatabase instance for the
 * context, opens a readable or writable handle, calls WifiDataDao or WifiTagDataDao, closes the
 * handle and returns a boxed value. The value of executeWithRetry(context) is either mapped from
 * null to 0 or false, or passed straight back. On failure the task logs with Logger.e(), closes
 * any open handle and rethrows the original throwable through sneakyThrow.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.database2.WifiDatabase;
import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.dao.WifiDataDao;
import jp.evvetro.android.obfuscated.dao.WifiTagDataDao;
import jp.evvetro.android.obfuscated.model.SpotRecord;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * The class holds no fields; the only state the methods share is whatever WifiDatabase.getInstance
 * returns for the context.
 */
public final class TileQueries {
    /**
     * Counts rows in a window of plus or minus latitudeRange and longitudeRange around the point,
     * using WifiDataDao.countWifiInArea. Each side of the centre becomes one (low, high) pair, or
     * two pairs when that side crosses a pole or the ±180 meridian. Returns 0 when there is no
     * database instance or when the task yields null.
     */
    public static long countInArea(Context context, double latitude, double longitude, double latitudeRange, double longitudeRange) {
        // Latitude pairs: one or two for the south side, then one or two for the north side, so
        // two to four in all.
        List aRangeList = new ArrayList();
        double bound = latitude - latitudeRange;
        // The overshoot past the south pole is folded back: latitude -88 with range 5 gives bound
        // -93, which yields the pairs (-90, -87) and (-90, -88).
        if (bound < -90.0d) {
            aRangeList.add(new Pair(Double.valueOf(-90.0d), Double.valueOf(-180.0d - bound)));
            aRangeList.add(new Pair(Double.valueOf(-90.0d), Double.valueOf(latitude)));
        } else {
            aRangeList.add(new Pair(Double.valueOf(bound), Double.valueOf(latitude)));
        }
        bound = latitude + latitudeRange;
        // The north pole is handled the same way: latitude 88 with range 5 gives bound 93, which
        // yields the pairs (88, 90) and (87, 90).
        if (bound > 90.0d) {
            aRangeList.add(new Pair(Double.valueOf(latitude), Double.valueOf(90.0d)));
            aRangeList.add(new Pair(Double.valueOf(180.0d - bound), Double.valueOf(90.0d)));
        } else {
            aRangeList.add(new Pair(Double.valueOf(latitude), Double.valueOf(bound)));
        }
        List aRangeList2 = new ArrayList();
        bound = longitude - longitudeRange;
        // A west side crossing -180 wraps to the east edge: longitude -178 with range 5 gives
        // bound -183, which yields the pairs (177, 180) and (-180, -178).
        if (bound < -180.0d) {
            aRangeList2.add(new Pair(Double.valueOf(360.0d + bound), Double.valueOf(180.0d)));
            aRangeList2.add(new Pair(Double.valueOf(-180.0d), Double.valueOf(longitude)));
        } else {
            aRangeList2.add(new Pair(Double.valueOf(bound), Double.valueOf(longitude)));
        }
        bound = longitude + longitudeRange;
        // An east side crossing 180 wraps to the west edge: longitude 178 with range 5 gives bound
        // 183, which yields the pairs (-180, -177) and (178, 180).
        if (bound > 180.0d) {
            aRangeList2.add(new Pair(Double.valueOf(-180.0d), Double.valueOf(bound - 360.0d)));
            aRangeList2.add(new Pair(Double.valueOf(longitude), Double.valueOf(180.0d)));
        } else {
            aRangeList2.add(new Pair(Double.valueOf(longitude), Double.valueOf(bound)));
        }
        // Final locals are what the anonymous task below captures.
        final List latitudeRanges = aRangeList;
        final List longitudeRanges = aRangeList2;
        final Context taskContext = context;
        // The cast expects execute() to produce a Long; the return at the end treats a null result
        // as 0.
        Long count = (Long) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Throwable failure;
                // The handle is declared outside the try so the catch blocks can close a handle
                // that was opened before the failure.
                SQLiteDatabase database = null;
                Exception exception;
                try {
                    Object result;
                    // With no database instance there is nothing to count, so 0 comes back without
                    // opening a handle and nothing needs closing.
                    WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                    if (instance == null) {
                        result = Long.valueOf(0);
                        return result;
                    }
                    database = instance.getReadableDatabase();
                    result = new WifiDataDao(database).countWifiInArea(latitudeRanges, longitudeRanges);
                    // The handle is closed before the result leaves the task, on this success path
                    // just as on every failure path below.
                    if (database != null) {
                        database.close();
                    }
                    return result;
                } catch (Exception e) {
                    exception = e;
                    try {
                        Logger.e();
                        throw exception;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        // The throw on sneakyThrow's return value never runs; it only tells the
                        // compiler that execute() cannot fall through, because sneakyThrow throws
                        // first.
                        throw sneakyThrow(failure);
                    }
                } catch (Throwable t) {
                    failure = t;
                    if (database != null) {
                        database.close();
                    }
                    throw sneakyThrow(failure);
                }
            }
        }.executeWithRetry(context);
        // A null task result maps to 0.
        return count != null ? count.longValue() : 0;
    }

    /**
     * Returns the name that WifiTagDataDao.loadWifiTagName gives for key. Returns null when key or
     * context is null, when there is no database instance, or when the task yields null.
     */
    public static String findValue(Context context, final String key) {
        if (key == null || context == null) {
            return null;
        }
        final Context taskContext = context;
        // The cast expects execute() to produce a String or null.
        return (String) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Throwable failure;
                SQLiteDatabase database = null;
                Exception exception;
                try {
                    String loadWifiTagName;
                    WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                    if (instance == null) {
                        return null;
                    }
                    database = instance.getReadableDatabase();
                    loadWifiTagName = new WifiTagDataDao(database).loadWifiTagName(key);
                    if (database != null) {
                        database.close();
                    }
                    return loadWifiTagName;
                } catch (Exception e) {
                    exception = e;
                    try {
                        Logger.e();
                        throw exception;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                } catch (Throwable t) {
                    failure = t;
                    if (database != null) {
                        database.close();
                    }
                    throw sneakyThrow(failure);
                }
            }
        }.executeWithRetry(context);
    }

    /**
     * Returns the WifiDataDao.isFlagEnabled result read on a readable handle. Returns false when
     * there is no database instance or when the task yields null.
     */
    public static boolean hasRecords(Context context) {
        final Context taskContext = context;
        Boolean result = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Throwable failure;
                SQLiteDatabase database = null;
                Exception exception;
                try {
                    Object value;
                    boolean isFlagEnabled;
                    WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                    if (instance == null) {
                        value = Boolean.valueOf(false);
                        return value;
                    }
                    database = instance.getReadableDatabase();
                    isFlagEnabled = new WifiDataDao(database).isFlagEnabled();
                    if (database != null) {
                        database.close();
                    }
                    value = Boolean.valueOf(isFlagEnabled);
                    return value;
                } catch (Exception e) {
                    exception = e;
                    try {
                        Logger.e();
                        throw exception;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                } catch (Throwable t) {
                    failure = t;
                    if (database != null) {
                        database.close();
                    }
                    throw sneakyThrow(failure);
                }
            }
        }.executeWithRetry(context);
        // Both a null result and false give false.
        return result != null && result.booleanValue();
    }

    /**
     * Writes the records and then each record's tags on one writable handle. A null context, a
     * null list or an empty list returns false without touching the database. Otherwise the result
     * is true only when the task reports that every write finished without throwing.
     */
    public static boolean saveRecords(Context context, final List<SpotRecord> records) {
        boolean saved = false;
        if (!(context == null || records == null || records.size() == 0)) {
            final Context taskContext = context;
            Boolean result = (Boolean) new RetryingDbTask() {
                @Override
                public final Object execute() {
                    Throwable failure;
                    SQLiteDatabase database = null;
                    Exception exception;
                    try {
                        Object value;
                        WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                        if (instance == null) {
                            value = Boolean.valueOf(false);
                            return value;
                        }
                        // A writable handle is needed because both DAOs write through it.
                        database = instance.getWritableDatabase();
                        // All records are saved in one call before any tags are saved. The loop
                        // then saves tags record by record, building a fresh WifiTagDataDao on the
                        // same handle each time.
                        new WifiDataDao(database).saveWifiData(records);
                        for (SpotRecord spotRecord : records) {
                            new WifiTagDataDao(database).saveWifiTags(spotRecord.tags);
                        }
                        // The handle is closed only after the loop, so every tag write uses the
                        // handle opened above.
                        if (database != null) {
                            database.close();
                        }
                        value = Boolean.valueOf(true);
                        return value;
                    } catch (Exception e) {
                        exception = e;
                        try {
                            Logger.e();
                            throw exception;
                        } catch (Throwable t) {
                            failure = t;
                            if (database != null) {
                                database.close();
                            }
                            throw sneakyThrow(failure);
                        }
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                }
            }.executeWithRetry(context);
            // A null or false result leaves saved false.
            if (result != null && result.booleanValue()) {
                saved = true;
            }
        }
        return saved;
    }

    /**
     * Loads records for the given keys through WifiDataDao.loadWifiDataByBssids and returns its
     * map. A null list or context gives null, and an empty list gives a new empty map without
     * opening the database. A missing database instance also gives null, so callers must tell null
     * apart from empty.
     */
    public static HashMap<String, SpotRecord> loadRecordsByKeys(Context context, final List<String> keys) {
        if (keys == null || context == null) {
            return null;
        }
        if (keys.size() == 0) {
            return new HashMap();
        }
        final Context taskContext = context;
        return (HashMap) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Throwable failure;
                SQLiteDatabase database = null;
                Exception exception;
                try {
                    HashMap loadWifiDataByBssids;
                    WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                    if (instance == null) {
                        return null;
                    }
                    database = instance.getReadableDatabase();
                    loadWifiDataByBssids = new WifiDataDao(database).loadWifiDataByBssids(keys);
                    if (database != null) {
                        database.close();
                    }
                    return loadWifiDataByBssids;
                } catch (Exception e) {
                    exception = e;
                    try {
                        Logger.e();
                        throw exception;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                } catch (Throwable t) {
                    failure = t;
                    if (database != null) {
                        database.close();
                    }
                    throw sneakyThrow(failure);
                }
            }
        }.executeWithRetry(context);
    }

    /**
     * Runs WifiDataDao.deleteAll on a writable handle. Returns true only if it completes
     * without throwing.
     */
    public static boolean clearRecords(Context context) {
        final Context taskContext = context;
        Boolean result = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Throwable failure;
                SQLiteDatabase database = null;
                SQLException sqlException;
                Exception exception;
                try {
                    Object value;
                    WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                    if (instance == null) {
                        value = Boolean.valueOf(false);
                        return value;
                    }
                    // A writable handle is needed for the delete. If getWritableDatabase throws,
                    // database is still null and the catches skip close.
                    database = instance.getWritableDatabase();
                    new WifiDataDao(database).deleteAll();
                    if (database != null) {
                        database.close();
                    }
                    value = Boolean.valueOf(true);
                    return value;
                } catch (SQLException e) {
                    sqlException = e;
                    try {
                        Logger.e();
                        throw sqlException;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                } catch (Exception e) {
                    exception = e;
                    try {
                        Logger.e();
                        throw exception;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                } catch (Throwable t) {
                    failure = t;
                    if (database != null) {
                        database.close();
                    }
                    throw sneakyThrow(failure);
                }
            }
        }.executeWithRetry(context);
        // The result is false unless the task returned true.
        return result != null && result.booleanValue();
    }

    /**
     * Same contract as loadRecordsByKeys, but records are looked up through
     * WifiDataDao.loadWifiDataByIds. Null input or a missing database instance gives null; an
     * empty list gives an empty map.
     */
    public static HashMap<String, SpotRecord> loadRecordsByIds(Context context, final List<String> ids) {
        if (ids == null || context == null) {
            return null;
        }
        if (ids.size() == 0) {
            return new HashMap();
        }
        final Context taskContext = context;
        return (HashMap) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Throwable failure;
                SQLiteDatabase database = null;
                Exception exception;
                try {
                    HashMap loadWifiDataByIds;
                    WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                    if (instance == null) {
                        return null;
                    }
                    database = instance.getReadableDatabase();
                    loadWifiDataByIds = new WifiDataDao(database).loadWifiDataByIds(ids);
                    if (database != null) {
                        database.close();
                    }
                    return loadWifiDataByIds;
                } catch (Exception e) {
                    exception = e;
                    try {
                        Logger.e();
                        throw exception;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                } catch (Throwable t) {
                    failure = t;
                    if (database != null) {
                        database.close();
                    }
                    throw sneakyThrow(failure);
                }
            }
        }.executeWithRetry(context);
    }

    /**
     * Runs WifiTagDataDao.deleteAll on a writable handle. Returns true only if it completes
     * without throwing.
     */
    public static boolean clearTags(Context context) {
        final Context taskContext = context;
        Boolean result = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Throwable failure;
                SQLiteDatabase database = null;
                Exception exception;
                try {
                    Object value;
                    WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                    if (instance == null) {
                        value = Boolean.valueOf(false);
                        return value;
                    }
                    database = instance.getWritableDatabase();
                    // Only WifiTagDataDao's data is deleted here. clearRecords clears
                    // WifiDataDao's data separately, so emptying both takes both calls.
                    new WifiTagDataDao(database).deleteAll();
                    if (database != null) {
                        database.close();
                    }
                    value = Boolean.valueOf(true);
                    return value;
                } catch (Exception e) {
                    exception = e;
                    try {
                        Logger.e();
                        throw exception;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                } catch (Throwable t) {
                    failure = t;
                    if (database != null) {
                        database.close();
                    }
                    throw sneakyThrow(failure);
                }
            }
        }.executeWithRetry(context);
        // A null or false result gives false.
        return result != null && result.booleanValue();
    }

    /**
     * Returns WifiDataDao.countNgWifi read on a readable handle. Returns 0 when there is no
     * database instance or when the task yields null.
     */
    public static long countRecords(Context context) {
        final Context taskContext = context;
        Long count = (Long) new RetryingDbTask() {
            @Override
            public final Object execute() {
                Throwable failure;
                SQLiteDatabase database = null;
                Exception exception;
                try {
                    Object value;
                    long countNgWifi;
                    WifiDatabase instance = WifiDatabase.getInstance(taskContext);
                    if (instance == null) {
                        value = Long.valueOf(0);
                        return value;
                    }
                    database = instance.getReadableDatabase();
                    countNgWifi = new WifiDataDao(database).countNgWifi();
                    if (database != null) {
                        database.close();
                    }
                    value = Long.valueOf(countNgWifi);
                    return value;
                } catch (Exception e) {
                    exception = e;
                    try {
                        Logger.e();
                        throw exception;
                    } catch (Throwable t) {
                        failure = t;
                        if (database != null) {
                            database.close();
                        }
                        throw sneakyThrow(failure);
                    }
                } catch (Throwable t) {
                    failure = t;
                    if (database != null) {
                        database.close();
                    }
                    throw sneakyThrow(failure);
                }
            }
        }.executeWithRetry(context);
        return count != null ? count.longValue() : 0;
    }

    /** Rethrows any throwable unchanged without the caller having to declare it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T erases to Throwable, so no cast check runs and the original
        // throwable propagates as it is. With nothing constraining T, call sites infer
        // RuntimeException and so declare no checked exception.
        throw (T) thrown;
    }
}
