/*
 * Stores and reads logger settings as type/key/value rows in the pp_logger_cfg table. Each method
 * opens a fresh PPLoggerCfgDBHelper, runs its SQL under the shared static lock, and closes the
 * helper in finally. Errors are never thrown to the caller: they are wrapped by
 * PPLoggerExceptionFactory and passed to PPLoggerErrorLogTask.generateErrorLog.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * 設定情報のDB操作クラス.
 *
 */
public class PPLoggerCfgUtil {
	/**
	 * Taken by every method here, so database work through this class runs one call at a time
	 * across threads; code that opens the same database some other way is not covered.
	 */
	private static final Object LogDBSyncObj = new Object();

	//------------------------------------------------------------------------------
	// プリペアドステートメント
	//------------------------------------------------------------------------------
	private static final String DELETE_ALL_SQL
			= " DELETE FROM pp_logger_cfg";

	/**
	 * Matches on key alone, so a key stored under several types is removed from all of them.
	 */
	private static final String DELETE_CFG_VALUE_SQL
			= " DELETE FROM pp_logger_cfg WHERE key = ?";

	private static final String GET_CFG_VALUE_SQL
			= " SELECT key,value FROM pp_logger_cfg"
					+ " WHERE "
					+ " type = ?";

	/**
	 * INSERT OR REPLACE overwrites a row only when the new one collides with a unique or primary
	 * key of the table; otherwise a row is added.
	 */
	private static final String SET_CFG_VALUE_SQL
			= " INSERT OR REPLACE INTO pp_logger_cfg"
				+ "(type"
					+ ",key"
					+ ",value)"
			+ " VALUES (?,?,?)";

	/**
	 * DB設定情報の全削除を行う.
	 *
	 * @param context Context
	 */
	public static void deleteAll(Context context) {
		if (null == context) {
			return ;
		}

		synchronized( LogDBSyncObj ) {
			// SQliteOpenHelper作成
			PPLoggerCfgDBHelper dbHelper = null;
			try {
				dbHelper = new PPLoggerCfgDBHelper(context);
				// Removes rows of every type; on error the failure is only logged, so the caller
				// cannot tell success from failure.
				dbHelper.getWritableDatabase().execSQL(DELETE_ALL_SQL);
			} catch (Exception e) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
			} finally {
				if (dbHelper != null) {
					try {
						dbHelper.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * DB設定情報の指定KEYの削除を行う.
	 *
	 * @param context Context
	 * @param key 削除する設定情報のKEY
	 * @return 成功した場合はtrue、失敗した場合はfalse
	 */
	public static boolean deleteCfgValue(Context context, String key) {
		boolean ret = false;

		if (null == context) {
			return ret;
		}

		synchronized( LogDBSyncObj ) {
			// SQliteOpenHelper作成
			PPLoggerCfgDBHelper dbHelper = null;
			try {
				dbHelper = new PPLoggerCfgDBHelper(context);
				dbHelper.getWritableDatabase().execSQL(DELETE_CFG_VALUE_SQL, new String[]{key});
				// True only means execSQL did not throw: an absent key still gives true, as does a
				// null key, which binds SQL NULL and matches no row.
				ret = true;
			} catch (Exception e) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
			} finally {
				if (dbHelper != null) {
					try {
						dbHelper.close();
					} catch (Exception e) {
					}
				}
			}

		}

		return ret;
	}

	/**
	 * DB設定情報を取得する.
	 *
	 * @param context Context
	 * @param type 設定情報のTYPE
	 *
	 * @return key/valueで追加されたHASHMAP形式
	 */
	public static HashMap<String, String> getCfgValueHash(Context context, String type) {
		HashMap<String, String> ret = null;

		if(context == null || type == null) {
			return null;
		}

		synchronized(LogDBSyncObj){
			// SQliteOpenHelper作成
			PPLoggerCfgDBHelper dbHelper = null;
			Cursor cur = null;
			try{
				dbHelper = new PPLoggerCfgDBHelper(context);
				cur = dbHelper.getReadableDatabase().rawQuery(GET_CFG_VALUE_SQL, new String[]{type});
				// The map is made only after the query runs, so the result is null on null input
				// or on error, and an empty map when the type has no rows.
				ret = new HashMap<String, String>();
				if (cur.moveToFirst()) {
					do {
						// If a type holds the same key twice, the row read later overwrites the
						// earlier one in the map.
						ret.put(cur.getString(cur.getColumnIndex("key")),
								cur.getString(cur.getColumnIndex("value")));
					} while (cur.moveToNext()) ;
				}
			} catch(Exception e) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
				ret = null;
			} finally {
				if (dbHelper != null) {
					try {
						dbHelper.close();
					} catch (Exception e) {
					}
				}

				if (cur != null) {
					try {
						cur.close();
					} catch (Exception e) {
					}
				}
			}
		}
		return ret;
	}

	/**
	 * DB設定情報更新を行う（1データ）.
	 *
	 * @param context Context
	 * @param type パラメータTYPE
	 * @param key	パラメータキー
	 * @param value パラメータ値
	 *
	 */
	public static void setCfgValue(Context context, String type, String key, String value) {
		if(context == null || type == null || key == null) {
			return ;
		}

		synchronized(LogDBSyncObj){
		// SQliteOpenHelper作成
			PPLoggerCfgDBHelper dbHelper = null;
			try {
				dbHelper = new PPLoggerCfgDBHelper(context);
					dbHelper.getWritableDatabase().execSQL(SET_CFG_VALUE_SQL, new String[]{type,key,value});
			} catch(Exception e) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
			} finally {
				if (dbHelper != null) {
					try {
						dbHelper.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}

	/**
	 * DB設定情報更新を行う（複数データ）.
	 *
	 * @param context Context
	 * @param type パラメータTYPE
	 * @param valueList パラメータキーと値のリスト
	 *
	 */
	public static void setCfgValueList(Context context, String type, List<Pair<String,String>> valueList) {
		if(context == null || type == null || valueList == null || valueList.size() == 0) {
			return ;
		}

		synchronized (LogDBSyncObj) {
			// SQliteOpenHelper作成
			PPLoggerCfgDBHelper dbHelper = null;
			try {
				dbHelper = new PPLoggerCfgDBHelper(context);
				SQLiteDatabase db = dbHelper.getWritableDatabase();
				// Example: with three pairs where the second insert throws,
				// setTransactionSuccessful is skipped, endTransaction rolls back the first insert,
				// and the exception reaches the outer catch to be logged, so none of the three is
				// stored.
				db.beginTransaction();

				try {
			        for(Pair<String,String> val : valueList ) {
			        	// A null Pair in the list throws here and so rolls back the whole batch.
			        	db.execSQL(SET_CFG_VALUE_SQL, new String[]{type, val.first, val.second});
			        }
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}

			} catch(Exception e) {
				PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
			} finally {
				if (dbHelper != null) {
					try {
						dbHelper.close();
					} catch (Exception e) {
					}
				}
			}
		}
	}
}
