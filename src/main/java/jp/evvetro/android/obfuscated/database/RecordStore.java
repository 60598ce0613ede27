/*
 * Static helpers run each send-log operation (count, query, insert, delete, fault-count update)
 * inside an anonymous RetryingDbTask. The task's execute body gets the SendLogDatabase instance
 * for the context, opens a readable or writable SQLiteDatabase, hands it to a new SendLogStore and
 * closes it in finally. Each task is started with executeWithRetry(context), and its Object result
 * is cast back to the caller's type, with null mapped to 0 or false for the count and boolean
 * methods. The class keeps no fields, so each call that reaches the database opens and closes its
 * own handle.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.util.List;

import jp.evvetro.android.obfuscated.dao.SendLogStore;
import jp.evvetro.android.obfuscated.database2.SendLogDatabase;
import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.model.Notification2;
import jp.evvetro.android.obfuscated.util.Logger;

public class RecordStore {

	/**
	 * Returns the row count that SendLogStore.countByType reports for strKey; a null context
	 * returns 0 before any task is built.
	 */
	public static int countPages(final Context context, final String strKey) throws Exception {
		if (context == null)
			return 0;

		Integer count = (Integer) new RetryingDbTask() {
            @Override
            public final Object execute() throws Exception {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SendLogDatabase database = SendLogDatabase.getInstance(context);
                    if (database == null) {
                        return 0;
                    }
                    sqlDatabase = database.getReadableDatabase();
                    SendLogStore store = new SendLogStore(sqlDatabase);
                    return store.countByType(strKey);

                } catch (Exception ex) {
                    // Logging then rethrowing lets the failure reach executeWithRetry instead of
                    // being swallowed inside the task.
                    Logger.e();
                    throw ex;
                } finally {
                    // sqlDatabase stays null when getInstance returned null or opening the handle
                    // threw, so the check keeps finally from calling close on nothing while still
                    // closing a handle whose query failed.
                    if (sqlDatabase != null) {
                        sqlDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);

		// A null task result becomes 0 and a result of 5 stays 5, so callers never see a null
		// count.
		return count != null ? count.intValue() : 0;
	}

	/**
	 * Passes strKey and limit unchanged to SendLogStore.deleteStale on a writable handle; true
	 * only means deleteStale returned without throwing, not that any row was removed.
	 */
	public static boolean deleteStalePages(final Context context, final String strKey,
			final int limit) {
		Boolean result = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() throws Exception {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SendLogDatabase database = SendLogDatabase.getInstance(context);
                    if (database == null) {
                        return false;
                    }
                    sqlDatabase = database.getWritableDatabase();
                    SendLogStore store = new SendLogStore(sqlDatabase);

                    store.deleteStale(strKey, limit);

                    return true;

                } catch (Exception ex) {
                    Logger.e();
                    throw ex;
                } finally {
                    if (sqlDatabase != null) {
                        sqlDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);

		// Both a null result and Boolean.FALSE from the task become false.
		return result != null && result.booleanValue();
	}

	/**
	 * Inserts notify through SendLogStore.insert; because nothing is returned, a missing database
	 * instance and a completed insert look the same to the caller.
	 */
	public static void saveNotification(final Context context, final Notification2 notify) {
		new RetryingDbTask() {
            @Override
            public final Object execute() throws Exception {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SendLogDatabase database = SendLogDatabase.getInstance(context);
                    if (database == null) {
                        return null;
                    }
                    sqlDatabase = database.getWritableDatabase();
                    SendLogStore store = new SendLogStore(sqlDatabase);

                    // insert
                    store.insert(notify);

                } catch (Exception ex) {
                    Logger.d();
                    throw ex;
                } finally {
                    if (sqlDatabase != null) {
                        sqlDatabase.close();
                    }
                }
                // Both the missing-database path and the completed insert end with null, the only
                // value this task returns.
                return null;
            }
        }.executeWithRetry(context);
	}

	/**
	 * Returns the list from SendLogStore.findByType(strKey) as is; null comes back when no
	 * database instance exists or the task result is null, so callers must handle null as well as
	 * an empty list.
	 */
	public static List<Notification2> getPagesByKey(final Context context,
			final String strKey) {
		// The unchecked cast holds because every non-null value this task returns is the list
		// produced by findByType.
		return (List<Notification2>) new RetryingDbTask() {
            @Override
            public final Object execute() throws Exception {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SendLogDatabase database = SendLogDatabase.getInstance(context);
                    if (database == null) {
                        return null;
                    }
                    sqlDatabase = database.getReadableDatabase();
                    SendLogStore store = new SendLogStore(sqlDatabase);
                    // query
                    return store.findByType(strKey);

                } catch (Exception ex) {
                    Logger.e();
                    throw ex;
                } finally {
                    if (sqlDatabase != null) {
                        sqlDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);
	}

	/**
	 * Same flow as getPagesByKey but calls SendLogStore.findAll with no key filter; a missing
	 * database instance yields null, not an empty list.
	 */
	public static List<Notification2> getAllPages(final Context context) {
		return (List<Notification2>) new RetryingDbTask() {
            @Override
            public final Object execute() throws Exception {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SendLogDatabase database = SendLogDatabase.getInstance(context);
                    if (database == null) {
                        return null;
                    }
                    sqlDatabase = database.getReadableDatabase();
                    SendLogStore store = new SendLogStore(sqlDatabase);
                    return store.findAll();

                } catch (Exception ex) {
                    Logger.e();
                    throw ex;
                } finally {
                    if (sqlDatabase != null) {
                        sqlDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);
	}

	/**
	 * Removes the row whose id is pageid via deleteById on a writable handle; true reports that
	 * the call completed without an exception.
	 */
	public static boolean deletePage(final Context context, final long pageid) {

		Boolean result = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() throws Exception {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SendLogDatabase database = SendLogDatabase.getInstance(context);
                    if (database == null) {
                        return false;
                    }
                    sqlDatabase = database.getWritableDatabase();
                    SendLogStore store = new SendLogStore(sqlDatabase);
                    // delete
                    store.deleteById(pageid);
                    return true;

                } catch (Exception ex) {
                    Logger.e();
                    throw ex;
                } finally {
                    if (sqlDatabase != null) {
                        sqlDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);

		return result != null && result.booleanValue();
	}

	/**
	 * Updates the fault count for pageid through SendLogStore.incrementFaultCount, with the same
	 * null-to-false result mapping as deletePage.
	 */
	public static boolean incrementPageFaultCount(final Context context, final long pageid) {

		Boolean result = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() throws Exception {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SendLogDatabase database = SendLogDatabase.getInstance(context);
                    if (database == null) {
                        return false;
                    }
                    sqlDatabase = database.getWritableDatabase();
                    SendLogStore store = new SendLogStore(sqlDatabase);
                    // update
                    store.incrementFaultCount(pageid);
                    return true;

                } catch (Exception ex) {
                    Logger.e();
                    throw ex;
                } finally {
                    if (sqlDatabase != null) {
                        sqlDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);

		return result != null && result.booleanValue();
	}

	/**
	 * Calls SendLogStore.deleteOldestByType for strKey; a null context or a null or zero-length
	 * strKey returns false before any database work.
	 */
	public static boolean deleteByKey(final Context context, final String strKey) throws Exception {
		if (context == null || TextUtils.isEmpty(strKey) == true)
			return false;

		Boolean result = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() throws Exception {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SendLogDatabase database = SendLogDatabase.getInstance(context);
                    if (database == null) {
                        return false;
                    }
                    sqlDatabase = database.getWritableDatabase();
                    SendLogStore store = new SendLogStore(sqlDatabase);
                    store.deleteOldestByType(strKey);
                    return true;

                } finally {
                    if (sqlDatabase != null) {
                        sqlDatabase.close();
                    }
                }
            }
        }.executeWithRetry(context);
		return result != null && result.booleanValue();
	}

}
