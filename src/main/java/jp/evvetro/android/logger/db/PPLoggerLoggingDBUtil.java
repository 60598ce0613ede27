/*
 * Stores and retrieves log entries in the tn_logging table of an SQLite database opened through
 * PPLoggerLoggingDBHelper. Each entry holds a detail string, a created time and a sended time that
 * is filled in later. Every public method takes the one static lock, opens its own helper, runs
 * its SQL and closes the helper before releasing the lock, so calls from different threads in this
 * process never overlap on the database. Times are stored as text in FORMAT_CREATED, which lets
 * the SQL compare them with < as strings. Most methods do nothing on null input and log failures
 * through PPLoggerErrorLogTask instead of throwing, while the two cp_type methods pass exceptions
 * to the caller.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.logger.error.exception.PPLoggerExceptionFactory;
import jp.evvetro.android.logger.task.PPLoggerErrorLogTask;

/**
 * LOG保存DBを操作するクラス。
 */
public class PPLoggerLoggingDBUtil {
    /** LOG保存DBのスレッド間排他制御用オブジェクト */
    private static final Object LogDBSyncObj = new Object();

    /** 日付フォーマット */
    public static final String FORMAT_CREATED = "yyyy-MM-dd HH:mm:ss";

    /** LOG保存DB登録SQL */
    private static final String INSERT_SQL = "INSERT INTO tn_logging (detail,created) values (?,?)";
    /** LOG保存DB送信済更新SQL */
    private static final String SET_SEND_LOG_SQL = "UPDATE tn_logging SET sended  = ?  WHERE id =  ?";
    /** LOG保存DB一括削除SQL（指定日時前） */
    private static final String DELETE_LOG_BEFORE_DATE_SQL = "DELETE  FROM tn_logging WHERE created <  ?";
    /** LOG保存DB個別削除SQL */
    private static final String DELETE_LOG_BY_ID_SQL = "DELETE  FROM tn_logging WHERE id =  ?";
    /** LOG保存DB一括削除SQL（指定ID一覧） */
    private static final String DELETE_LOG_BY_IDLIST_SQL_FORMAT = "DELETE  FROM tn_logging WHERE id in  (%s)";
    /** 一括検索SQL(送信済み用) */
    private static final String SELECT_SENDED_BEFORE_DATE_SQL = "SELECT id,detail FROM tn_logging WHERE sended <  ? ";
    /** 一括検索SQL(指定日時前) */
    private static final String SELECT_ALL_LOG_BEFORE_DATE_SQL = "SELECT id,detail FROM tn_logging WHERE created < ?";
    /** 一括検索SQL(初回送信用) */
    private static final String SELECT_FIRST_LOG_SQL = "SELECT id,detail FROM tn_logging WHERE sended IS NULL";
    /** 指定ログタイプ削除SQL */
    private static final String DELETE_OLDEST_LOG_OF_CP_TYPE = "DELETE FROM tn_logging WHERE id IN (SELECT id FROM tn_logging WHERE detail LIKE '%cp_type='||?||'&%' ESCAPE '$' ORDER BY id ASC LIMIT 1)";
    /** 指定ログタイプ一括検索SQL */
    private static final String SELECT_ALL_LOG_WITH_TYPE_SQL = "SELECT id,detail FROM tn_logging WHERE detail LIKE '%cp_type='||?||'&%' ESCAPE '$'";

    /**
      * LOG保存DBに登録処理。
      *
      * @param context コンテキスト
      * @param data LOGデータ
      */
     public static void saveLogData(Context context, String data) {
        // コンテキスト、またはログデータが未設定の場合、処理を行わない。
        if ((context == null) || (data == null)) {
            return;
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            // The helper is declared outside the try so that the finally block can close it even
            // when getWritableDatabase throws.
            PPLoggerLoggingDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                // Locale.ENGLISH keeps the digits ASCII whatever the device locale is, and the
                // default time zone applies, so created holds local time; a new formatter per call
                // means no formatter is shared between threads.
                SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
                Date now = new Date();
                // The detail and the time are bound as arguments, so quotes in data cannot change
                // the statement. The insert does not set sended, so a new row keeps whatever
                // default the table gives that column.
                dbHelper.getWritableDatabase().execSQL(INSERT_SQL, new String[]{data, sdf1.format(now)});
            } catch (Exception e) {
                // Any failure, including failing to open the database, is logged rather than
                // thrown, so the caller cannot tell whether the row was stored.
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                if (dbHelper != null) {
                    try {
                        // Closing inside its own try keeps a close failure from escaping the
                        // method; the lock is held until the close finishes.
                        dbHelper.close();
                        dbHelper = null;
                    } catch (Exception e) {}
                }
            }
        }
    }
    /**
     * LOG保存DBに登録処理。
     *
     * @param context コンテキスト
     * @param listUrl LOGデータリスト
     * @param now 登録日時（未設定の場合は現在日時）
     */
    public static void saveLogDataList(Context context, List<String> listUrl, Date now) {
        // An empty list returns at once, so no database is opened for nothing to insert.
        if ((context == null) || (listUrl == null) || (listUrl.size() == 0)) {
            return;
        }
        // Every row in the batch gets this same created time, so the date-based methods later
        // select or delete the whole batch together.
        if (now == null) {
            now = new Date();
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            SQLiteDatabase sqlite = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                sqlite = dbHelper.getWritableDatabase();
                SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
                // The transaction makes the batch all-or-nothing. setTransactionSuccessful is
                // reached only after every insert succeeds, and endTransaction then commits; if an
                // insert threw, endTransaction rolls back before the exception reaches the outer
                // catch.
                sqlite.beginTransaction();
                try {
                    for (String detail: listUrl) {
                        sqlite.execSQL(INSERT_SQL, new String[]{detail, sdf1.format(now)});
                    }
                    sqlite.setTransactionSuccessful();
                } finally {
                    sqlite.endTransaction();
                }
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                        dbHelper = null;
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * LOG保存DB送信済更新処理（ID単位指定）。
     *
     * @param context コンテキスト
     * @param now 日時
     * @param id ログID
     */
    public static void setSendTimeById(Context context, Date now, long id) {
        // コンテキスト、または日時が未設定の場合、処理を行わない。
        if ((context == null) || (now == null) || (id <= 0)) {
            // Ids of zero or below are rejected before the database is opened.
            return;
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
                // Stamps the row as sent at now. An id with no row updates nothing and raises no
                // error. Once stamped, the row drops out of getLogFirstSend and can appear in
                // getLogSendedBeforeDate.
                dbHelper.getWritableDatabase().execSQL(SET_SEND_LOG_SQL, new String[]{sdf1.format(now), String.valueOf(id)});
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                        dbHelper = null;
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * LOG保存DB削除処理（ID単位指定）。
     *
     * @param context コンテキスト
     * @param id ログID
     */
    public static void deleteLogById(Context context, long id) {
        // コンテキストが未設定、またはIDが不正な場合、処理を行わない。
        if ((context == null) || (id <= 0)) {
            return;
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                // Deleting an id that is not in the table changes nothing and is not reported.
                dbHelper.getWritableDatabase().execSQL(DELETE_LOG_BY_ID_SQL, new String[]{String.valueOf(id)});
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                        dbHelper = null;
                    } catch (Exception e) {}
                }
            }
        }
    }
    /**
     * LOG保存DB削除処理（指定時間前データ）。
     *
     * @param context コンテキスト
     * @param now 日時
     */
    public static void deleteLogBeforeDate(Context context, Date now) {
        // コンテキスト、または日時が未設定の場合、処理を行わない。
        if ((context == null) || (now == null)) {
            return;
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
                // The comparison is strict and textual, so a row created in the same second as now
                // is kept. String order matches time order here because every stored value uses
                // the same zero-padded format.
                dbHelper.getWritableDatabase().execSQL(DELETE_LOG_BEFORE_DATE_SQL, new String[]{sdf1.format(now)});
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                        dbHelper = null;
                    } catch (Exception e) {}
                }
            }
        }

    }
    /**
     * LOG保存DB削除処理（ID一覧指定）。
     *
     * @param context コンテキスト
     * @param listId IDのリスト
     */
    public static void deleteLogByIdList(Context context, List<Long> listId) {
        // コンテキスト、またはIDのリストが未設定の場合、処理を行わない。
        if ((context == null) || (listId == null) || (listId.size() == 0)) {
            return;
        }
        // プレースホルダの文字列を作成
        final String[] placeholder = new String[listId.size()];
        // For three ids the joined string is "?,?,?" and the statement becomes DELETE FROM
        // tn_logging WHERE id in (?,?,?); each id is bound as an argument, not pasted into the
        // SQL.
        Arrays.fill(placeholder, "?");
        String placeholderStr = TextUtils.join(",", placeholder);
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                // Ids missing from the table are skipped silently, and a repeated id just adds a
                // repeated placeholder with the same effect.
                dbHelper.getWritableDatabase().execSQL(String.format(DELETE_LOG_BY_IDLIST_SQL_FORMAT, placeholderStr), listId.toArray(new Long[listId.size()]));
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                if (dbHelper != null) {
                    try {
                        dbHelper.close();
                        dbHelper = null;
                    } catch (Exception e) {}
                }
            }
        }
    }
    /**
     * LOG保存DB一括抽出処理。
     *
     * @param context コンテキスト
     * @param now 日時
     * @return 対象データのリスト（要素はIDがlong、ログ情報がURL形式のString）
     */
    public static List<Pair<Long, String>> getAllLogBeforeDate(Context context, Date now) {
        // Null comes back on bad input, and also when an error happens before the list is created.
        // An empty list means the query ran and matched nothing.
        List<Pair<Long, String>> listRet = null;
        if ((context == null) || (now == null)) {
            return listRet;
        }
        // The bound value is formatted before taking the lock, since it needs no database access.
        SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
        String nowStr = sdf1.format(now);
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                // Selects rows whose created is strictly earlier than now, with the same textual
                // ordering as deleteLogBeforeDate.
                cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_ALL_LOG_BEFORE_DATE_SQL, new String[]{nowStr});
                listRet = new ArrayList<Pair<Long, String>>();
                // moveToFirst returns false on an empty result, which skips the loop; the do-while
                // reads the first row before it advances.
                if (cursor.moveToFirst()) {
                    do {
                        long logId = cursor.getLong(cursor.getColumnIndex("id"));
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        listRet.add(new Pair<>(logId, detail));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // If reading fails partway, the rows already added are still returned after the
                // error is logged.
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                try {
                    if (cursor != null) {
                        // The cursor is closed before the helper, so it is released while its
                        // database is still open.
                        cursor.close();
                        cursor = null;
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                        dbHelper = null;
                    }
                } catch (Exception e) {}
            }
        }
        return listRet;
    }

    /**
     * LOG保存DB一括抽出処理（送信済みのデータ）。
     *
     * @param context コンテキスト
     * @param now 日時
     * @return 対象データのリスト（要素はIDがlong、ログ情報がURL形式のString）
     */
    public static List<Pair<Long, String>> getLogSendedBeforeDate(Context context, Date now) {
        List<Pair<Long, String>> listRet = null;
        if ((context == null) || (now == null)) {
            return listRet;
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                SimpleDateFormat sdf1 = new SimpleDateFormat(FORMAT_CREATED, Locale.ENGLISH);
                // Rows whose sended is NULL are left out, because a comparison with NULL is never
                // true in SQL. Only rows stamped by setSendTimeById earlier than now are returned.
                cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_SENDED_BEFORE_DATE_SQL, new String[]{sdf1.format(now)});
                // Null versus empty follows the same rule as getAllLogBeforeDate.
                listRet = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        long logId = cursor.getLong(cursor.getColumnIndex("id"));
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        listRet.add(new Pair<>(logId, detail));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                        dbHelper = null;
                    }
                } catch (Exception e) {}
            }
        }
        return listRet;
    }

    /**
     * LOG保存DB一括抽出処理（初回送信用）<br>
     *     送信済日時が無いデータを対象に取り出す。
     * @param context コンテキスト
     * @param now 日時
     * @return 対象データのリスト（要素はIDがlong、ログ情報がURL形式のString）
     */
    public static List<Pair<Long, String>> getLogFirstSend(Context context, Date now) {
        List<Pair<Long, String>> listRet = null;
        if ((context == null) || (now == null)) {
            return listRet;
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                // Returns rows never passed to setSendTimeById, with no time bound and no bind
                // arguments.
                cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_FIRST_LOG_SQL, new String[]{});
                listRet = new ArrayList<>();
                if (cursor.moveToFirst()) {
                    do {
                        long logId = cursor.getLong(cursor.getColumnIndex("id"));
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        listRet.add(new Pair<>(logId, detail));
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // As in the other queries, rows read before a failure are still returned.
                PPLoggerErrorLogTask.generateErrorLog(context, PPLoggerExceptionFactory.generateException(e));
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    if (dbHelper != null) {
                        dbHelper.close();
                        dbHelper = null;
                    }
                } catch (Exception e) {}
            }
        }
        return listRet;
    }
    /**
     * LOG保存DB キャンペーンタイプ指定最古ログ削除処理<br>
     *     指定されたキャンペーンタイプのログのうち最も古いものを削除。
     *
     * @param context コンテキスト
     * @param logType 送信するログのタイプ
     */
    public static void deleteOldestLogOfCpType(Context context, String logType) throws Exception {
        // Unlike the methods above, errors here are not logged but passed to the caller, who must
        // handle them.
        if ((context == null) || TextUtils.isEmpty(logType)) {
            return;
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            PPLoggerLoggingDBHelper dbHelper = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                // The subquery picks the matching row with the lowest id, so if ids 3, 7 and 9
                // carry the type, only row 3 goes, and one call deletes at most one row. A detail
                // matches when it contains cp_type=<logType>& anywhere, so a type at the very end
                // of detail with no trailing & does not match. A % or _ inside logType acts as a
                // LIKE wildcard unless it is preceded by $.
                dbHelper.getWritableDatabase().execSQL(DELETE_OLDEST_LOG_OF_CP_TYPE, new String[]{logType});
            } finally {
                if (dbHelper != null) {
                    // The helper is closed on the way out even when execSQL throws, and the lock
                    // is released as the exception leaves the synchronized block.
                    dbHelper.close();
                }
            }
        }
    }
    /**
     * LOG保存DB指定のログタイプ件数取得処理。
     *
     * @param context コンテキスト
     * @param logType 送信するログのタイプ
     * @return 対象データの件数
     */
    public static int getLogCountOfLogCpType(Context context, String logType) throws Exception {
        if ((context == null) || TextUtils.isEmpty(logType)) {
            return 0;
        }
        // 排他制御処理
        synchronized (LogDBSyncObj) {
            // Every matching row is read into this list just to be counted, so five rows of the
            // given type give a result of 5.
            List<Pair<Long, String>> listRet = new ArrayList<>();
            PPLoggerLoggingDBHelper dbHelper = null;
            Cursor cursor = null;
            try {
                dbHelper = new PPLoggerLoggingDBHelper(context);
                cursor = dbHelper.getReadableDatabase().rawQuery(SELECT_ALL_LOG_WITH_TYPE_SQL, new String[]{logType});
                // The null check lets a missing cursor count as zero rows rather than fail.
                if ((cursor != null) && cursor.moveToFirst()) {
                    do {
                        long logId = cursor.getLong(cursor.getColumnIndex("id"));
                        String detail = cursor.getString(cursor.getColumnIndex("detail"));
                        listRet.add(new Pair<>(logId, detail));
                    } while (cursor.moveToNext());
                }
            } finally {
                if (cursor != null) {
                    // The cursor and the helper are closed whether or not the read succeeded, and
                    // any exception still reaches the caller.
                    cursor.close();
                }
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
            // The count is taken while the lock is still held, and an error in the query throws
            // instead of returning a count.
            return listRet.size();
        }
    }
}
