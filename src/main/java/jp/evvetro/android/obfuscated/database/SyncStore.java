/*
 * Reads and saves Payload session records in the SessionDatabase. Each public method builds an
 * anonymous RetryingDbTask whose body gets the database instance for the context, opens a handle,
 * runs one SessionDataDao operation and closes the handle in finally. Loading returns the DAO's
 * list unchanged, while saving passes pairs of a Boolean flag and a Payload to the DAO in one call
 * and reports the outcome as a boolean, with a null task result mapped to false.
 */
package jp.evvetro.android.obfuscated.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.List;

import jp.evvetro.android.obfuscated.dao.SessionDataDao;
import jp.evvetro.android.obfuscated.database2.SessionDatabase;
import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.model.Payload;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * 同期レコードのアクセス
 */
public final class SyncStore {

    /**
     * 全ての同期レコードを取得します.
     * @param context アプリケーションコンテキスト
     * @return 同期レコードの一覧. context が null の場合は null
     */
    public static List<Payload> getAllSyncEntries(Context context) {
        if (context == null) return null;

		return (List<Payload>) new RetryingDbTask() {
            @Override
            public final Object execute() {
                SQLiteDatabase sqlDatabase = null;
                try {
                    // A null instance ends the task with null, which the caller receives just as
                    // it would for a null context.
                    SessionDatabase database = SessionDatabase.getInstance(context);
                    if (database == null) {
                        return null;
                    }
                    sqlDatabase = database.getReadableDatabase();
                    SessionDataDao syncDao = new SessionDataDao(sqlDatabase);
                    return syncDao.loadSessions();

                } catch (Exception ex) {
                    Logger.e();
                    // The caught exception is logged and rethrown so executeWithRetry sees the
                    // failure.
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
     * 同期レコードを保存します.
     * @param context アプリケーションコンテキスト
     * @param entries 保存する同期レコード
     * @return 成功した場合は true
     */
    public static boolean saveSyncEntries(Context context, List<Pair<Boolean, Payload>> entries) {
        // A null context or null entries returns false without touching the database, unlike an
        // empty list.
        if (context == null || entries == null) return false;

		// 空リストは何もせず成功とする
		if (entries.size() == 0)
			return true;

		Boolean result = (Boolean) new RetryingDbTask() {
            @Override
            public final Object execute() {
                SQLiteDatabase sqlDatabase = null;
                try {
                    SessionDatabase database = SessionDatabase.getInstance(context);
                    if (database == null) {
                        return false;
                    }
                    sqlDatabase = database.getWritableDatabase();
                    SessionDataDao syncDao = new SessionDataDao(sqlDatabase);
                    // The whole list goes to saveSessions in a single call on one writable handle,
                    // which is closed in finally whether or not the save throws.
                    syncDao.saveSessions(entries);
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

		// Null or Boolean.FALSE from the task both become false, so true means saveSessions
		// returned without throwing.
		return result != null && result.booleanValue();
    }

}
