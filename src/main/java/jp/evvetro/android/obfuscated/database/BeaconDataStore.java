/*
 * Stores and reads beacon records in two SQLite databases: beacon rows go to PpBeaconDatabase and
 * their tag lists to BeaconDatabase. Each public method wraps its work in an anonymous
 * RetryingDbTask. Its execute method opens a database handle, runs DAO calls, logs and rethrows
 * any exception, and closes the handle in finally, so every call opens and closes its own
 * connections. Both lookup methods read a row first and then point the same handle variable at the
 * tag database, so one finally block closes whichever handle is open last. Only saveBeacons uses a
 * transaction, and that transaction covers the beacon database alone.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import jp.evvetro.android.obfuscated.dao.BeaconTagDataDao;
import jp.evvetro.android.obfuscated.model.WifiData;
import jp.evvetro.android.obfuscated.database2.BaseDatabase;
import jp.evvetro.android.obfuscated.database2.BeaconDatabase;
import jp.evvetro.android.obfuscated.database2.PpBeaconDatabase;
import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * Static helpers that run each database operation as a RetryingDbTask through executeWithRetry.
 * Beacon rows live in PpBeaconDatabase and their tags in BeaconDatabase. Every boolean helper
 * reports false when the task yields null.
 */
public final class BeaconDataStore {
    /**
     * Clears beacon rows through the DAO's deleteAll on a writable handle; tags in BeaconDatabase
     * are left as they are. A null context returns false without running the task at all.
     */
    public static boolean clearStoredData(final Context context) {
        Boolean bool;
        if (context != null) {
            bool = (Boolean) new RetryingDbTask() {
                @Override
                public final Object execute() {
                    SQLiteDatabase sQLiteDatabase = null;
                    try {
                        PpBeaconDatabase instance = PpBeaconDatabase.getInstance(context);
                        if (instance == null) {
                            return Boolean.valueOf(false);
                        }
                        sQLiteDatabase = instance.getWritableDatabase();
                        jp.evvetro.android.obfuscated.dao.BeaconDataStore beaconDataDao = new jp.evvetro.android.obfuscated.dao.BeaconDataStore(sQLiteDatabase);
                        beaconDataDao.deleteAll();
                        return Boolean.valueOf(true);
                    } catch (SQLException e) {
                        // Logging and rethrowing hands the failure on to executeWithRetry instead
                        // of turning it into false here; the finally block still closes the
                        // handle.
                        Logger.e();
                        throw e;
                    } catch (Exception e2) {
                        Logger.e();
                        throw e2;
                    } finally {
                        if (sQLiteDatabase != null) {
                            sQLiteDatabase.close();
                        }
                    }
                }
            }.executeWithRetry(context);
        } else {
            bool = false;
        }
        return bool != null && bool.booleanValue();
    }

    /**
     * Looks up one beacon row by productNo, then attaches its tags, read from BeaconDatabase with
     * that same productNo as the "_beacon_data_id" value. Returns null when no row matches or when
     * either database instance is missing.
     */
    public static WifiData findBeaconData(final Context context, final String productNo) {
        return (WifiData) new RetryingDbTask() {
            @Override
            public final Object execute() {
                SQLiteDatabase readableDatabase = null;
                try {
                    BaseDatabase instance = PpBeaconDatabase.getInstance(context);
                    if (instance == null) {
                        return null;
                    }
                    readableDatabase = instance.getReadableDatabase();
                    jp.evvetro.android.obfuscated.dao.BeaconDataStore beaconDataDao = new jp.evvetro.android.obfuscated.dao.BeaconDataStore(readableDatabase);
                    WifiData findByProductNo = beaconDataDao.findByProductNo(productNo);
                    if (findByProductNo != null) {
                        BaseDatabase instance2 = BeaconDatabase.getInstance(context);
                        // Without the tag database no result is returned
                        if (instance2 == null) {
                            return null;
                        }
                        // The first handle is closed here because the variable is overwritten on
                        // the next line, and finally only closes the handle the variable holds at
                        // the end.
                        readableDatabase.close();
                        readableDatabase = instance2.getReadableDatabase();
                        findByProductNo.tags = new BeaconTagDataDao(readableDatabase).findTags("_beacon_data_id", productNo);
                    }
                    return findByProductNo;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                } finally {
                    if (readableDatabase != null) {
                        readableDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);
    }

    /**
     * Follows the same flow as findBeaconData but finds the row by beaconKey.
     */
    public static WifiData findBeaconDataByKey(final Context context, final String beaconKey) {
        return (WifiData) new RetryingDbTask() {
            @Override
            public final Object execute() {
                SQLiteDatabase readableDatabase = null;
                try {
                    BaseDatabase instance = PpBeaconDatabase.getInstance(context);
                    if (instance == null) {
                        return null;
                    }
                    readableDatabase = instance.getReadableDatabase();
                    jp.evvetro.android.obfuscated.dao.BeaconDataStore beaconDataDao = new jp.evvetro.android.obfuscated.dao.BeaconDataStore(readableDatabase);
                    WifiData findByBeaconKey = beaconDataDao.findByBeaconKey(beaconKey);
                    if (findByBeaconKey != null) {
                        BaseDatabase instance2 = BeaconDatabase.getInstance(context);
                        // Without the tag database no result is returned
                        if (instance2 == null) {
                            return null;
                        }
                        readableDatabase.close();
                        readableDatabase = instance2.getReadableDatabase();
                        // Tags are matched on the fetched row's wifiId, not on the beaconKey that
                        // was passed in.
                        findByBeaconKey.tags = new BeaconTagDataDao(readableDatabase).findTags("_beacon_data_id", findByBeaconKey.wifiId);
                    }
                    return findByBeaconKey;
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                } finally {
                    if (readableDatabase != null) {
                        readableDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);
    }

    /**
     * Returns whatever the DAO's isEnabled reports for the beacon database, or false if the
     * instance is missing. Unlike clearStoredData, the context is not checked for null before the
     * task runs.
     */
    public static boolean hasStoredData(final Context context) {
        Boolean bool = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                SQLiteDatabase sQLiteDatabase = null;
                try {
                    PpBeaconDatabase instance = PpBeaconDatabase.getInstance(context);
                    if (instance == null) {
                        return Boolean.valueOf(false);
                    }
                    sQLiteDatabase = instance.getReadableDatabase();
                    jp.evvetro.android.obfuscated.dao.BeaconDataStore beaconDataDao = new jp.evvetro.android.obfuscated.dao.BeaconDataStore(sQLiteDatabase);
                    return Boolean.valueOf(beaconDataDao.isEnabled());
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                } finally {
                    if (sQLiteDatabase != null) {
                        sQLiteDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);
        return bool != null && bool.booleanValue();
    }

    /**
     * Inserts all rows, then saves each item's tags. A null context, a null list or an empty list
     * returns false before any database is opened, so an empty list counts as a failed save rather
     * than a trivial success.
     */
    public static boolean saveBeacons(final Context context, final List<WifiData> list) {
        Boolean bool;
        if (context == null || list == null || list.size() == 0) {
            bool = false;
        } else {
            bool = (Boolean) new RetryingDbTask() {
                @Override
                public final Object execute() {
                    SQLiteDatabase writableDatabase = null;
                    SQLiteDatabase writableDatabase2 = null;
                    try {
                        BaseDatabase instance = PpBeaconDatabase.getInstance(context);
                        if (instance == null) {
                            return Boolean.valueOf(false);
                        }
                        writableDatabase = instance.getWritableDatabase();
                        // This transaction covers only the beacon database; the tag writes below
                        // go to a second database outside it.
                        writableDatabase.beginTransaction();
                        new jp.evvetro.android.obfuscated.dao.BeaconDataStore(writableDatabase).insertAll(list);
                        BaseDatabase instance2 = BeaconDatabase.getInstance(context);
                        // Returning here skips setTransactionSuccessful, so endTransaction in
                        // finally rolls back the rows just inserted, and the call reports false.
                        if (instance2 == null) {
                            return Boolean.valueOf(false);
                        }
                        writableDatabase2 = instance2.getWritableDatabase();
                        for (WifiData wifiData : list) {
                            if (wifiData.tags != null) {
                                // A new tag DAO is built for each item on the shared second
                                // handle; items whose tags are null are skipped.
                                new BeaconTagDataDao(writableDatabase2).saveTags(wifiData.tags);
                            }
                        }
                        // The transaction is marked successful only after every tag save has
                        // returned. If any tag save throws, the beacon inserts are rolled back,
                        // but tags already written to BeaconDatabase stay.
                        writableDatabase.setTransactionSuccessful();
                        return Boolean.valueOf(true);
                    } catch (Exception e) {
                        Logger.e();
                        throw e;
                    } finally {
                        // endTransaction must run before close: it commits if the transaction was
                        // marked successful and rolls back otherwise.
                        if (writableDatabase != null) {
                            writableDatabase.endTransaction();
                            writableDatabase.close();
                        }
                        if (writableDatabase2 != null) {
                            writableDatabase2.close();
                        }
                    }
                }
            }.executeWithRetry(context);
        }
        return bool != null && bool.booleanValue();
    }

    /**
     * Calls only updateDates on the beacon database, so tags are not touched, and an update count
     * of 0 maps to false. Neither context nor wifiData is checked for null before the task runs.
     */
    public static boolean saveBeacon(final Context context, final WifiData wifiData) {
        Boolean bool = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                SQLiteDatabase sQLiteDatabase = null;
                try {
                    PpBeaconDatabase instance = PpBeaconDatabase.getInstance(context);
                    if (instance == null) {
                        return Boolean.valueOf(false);
                    }
                    sQLiteDatabase = instance.getWritableDatabase();
                    // A positive count means the row was updated
                    if (0L < new jp.evvetro.android.obfuscated.dao.BeaconDataStore(sQLiteDatabase).updateDates(wifiData)) {
                        return Boolean.valueOf(true);
                    }
                    return Boolean.valueOf(false);
                } catch (Exception e) {
                    Logger.e();
                    throw e;
                } finally {
                    if (sQLiteDatabase != null) {
                        sQLiteDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);
        return bool != null && bool.booleanValue();
    }
}
