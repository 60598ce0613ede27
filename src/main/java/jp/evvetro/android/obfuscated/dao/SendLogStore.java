/*
 * Manages the send_log_data table, whose rows hold a log text in _send_log, a log type in
 * _send_log_type and a fault counter in _send_log_fault_count. Callers exchange rows as
 * Notification2 objects, where notificationId carries the log, tagId the type and notifiedCount
 * the counter. findByType and countByType share buildSelectQuery, so both apply the same type
 * filter. The other methods maintain the table: raising one row's counter, pruning rows by age and
 * counter, by id or as the oldest row of a type, and listing every row. Each method that opens a
 * cursor or compiles a statement closes it in a finally block.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.model.Notification2;

/**
 * 送信ログテーブルデータを操作するクラス．
 *
 *
 */
public final class SendLogStore extends SqlTableDao {

    public SendLogStore(SQLiteDatabase database) {
        super(database, "send_log_data");
    }

    /**
     * 指定した引数で取得用SQL文のクエリを構築する．
     * 引数がnullまたは空の場合は全件取得するクエリを構築．
     *
     * @param logType カラム名(_send_log_type)に検索をかける文字列
     * @return SQL文
     */
    private String buildSelectQuery(String logType) {
        // Selects only _id, _send_log and _send_log_type, so cursors over this query have no
        // fault-count column. For example, logType "A" adds WHERE _send_log_type='A', while null
        // or "" leaves out the WHERE clause and matches every row.
        StringBuilder sb = new StringBuilder();

        sb.append("SELECT ");
        sb.append("_id");
        sb.append(",");
        sb.append("_send_log");
        sb.append(",");
        sb.append("_send_log_type");
        sb.append(" FROM ");
        sb.append(getTableName());

        if (!TextUtils.isEmpty(logType)) {
            sb.append(" WHERE ");
            sb.append("_send_log_type");
            sb.append("=");
            sb.append(DatabaseUtils.sqlEscapeString(logType));
        }

        sb.append(";");

        return sb.toString();
    }

    /**
     * フェイルカウントを1増やす．
     *
     * @param id 一意にログを特定する値 (_id)
     */
    public void incrementFaultCount(long id) {
        // The increment is done inside SQLite, computed from the stored value in one statement
        // instead of being read and written back. The id is written as a quoted literal, so id 7
        // gives WHERE _id = '7'; an id that matches no row changes nothing.
        StringBuilder sb = new StringBuilder(updateSql());
        sb.append(" SET ");
        sb.append("_send_log_fault_count");
        sb.append("=");
        sb.append("_send_log_fault_count");
        sb.append("+ 1");
        sb.append(" WHERE ");
        sb.append("_id");
        sb.append(" = ");
        sb.append("'");
        sb.append(id);
        sb.append("'");
        sb.append(";");

        SQLiteStatement statement = null;

        try {
            statement = getDatabase().compileStatement(sb.toString());
            statement.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * 指定した日時以前で，指定したフェイルカウントの値以上のログをデータベースから削除する．
     *
     * @param date      日時 (YYYY-MM-DD HH:MM:SS)
     * @param faultCount フェイルカウント
     */
    public void deleteStale(String date, int faultCount) {
        // A row is removed only when both conditions hold: it was created at or before date, and
        // its counter has reached faultCount. With faultCount 3, a row with count 2 stays however
        // old it is. _created is compared as text, which orders correctly for the zero-padded
        // YYYY-MM-DD HH:MM:SS form, and a null date becomes the text "null".
        StringBuilder sb = new StringBuilder(deleteSql());
        sb.append(" WHERE ");
        sb.append("_created");
        sb.append(" <= ");
        sb.append(DatabaseUtils.sqlEscapeString(String.valueOf(date)));
        sb.append(" AND ");
        sb.append("_send_log_fault_count");
        sb.append(" >= ");
        sb.append(faultCount);
        sb.append(";");

        SQLiteStatement statement = null;

        try {
            statement = getDatabase().compileStatement(sb.toString());
            statement.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * 指定したログをデータベースに保存する．
     *
     * @param notification 保存したいNotification2クラスのインスタンス(notificationId,tagId,notifiedCount)
     */
    public void insert(Notification2 notification) {
        // Only the three log columns are put here; the base insert receives them together with
        // this class's canonical name.
        ContentValues value = new ContentValues();
        value.put("_send_log", notification.notificationId);
        value.put("_send_log_type", notification.tagId);
        value.put("_send_log_fault_count", notification.notifiedCount);

        insert(value, this.getClass().getCanonicalName());
    }

    /**
     * ログタイプ別に，ログを取得する．
     *
     * @param logType ログタイプ (tagId)
     * @return リスト
     */
    public List<Notification2> findByType(String logType) {

        // Stays null when the query returns no rows, so callers get null rather than an empty list
        // for a type with no logs.
        List<Notification2> statistics = null;

        String searchQuery = buildSelectQuery(logType);
        Cursor cursor = null;

        try {
            cursor = rawQuery(searchQuery);
            boolean hasData = cursor.moveToFirst();
            if (hasData) {
                final int dataCount = cursor.getCount();
                if (dataCount != 0) {
                    statistics = new ArrayList<Notification2>();
                    int i = 0;
                    // moveToFirst has already placed the cursor on the first row, and moveToNext
                    // advances it once per pass, so dataCount passes read each row exactly once.
                    // notifiedCount is not set here, because buildSelectQuery does not select the
                    // fault-count column.
                    while (i < dataCount) {
                        Notification2 notification = new Notification2();
                        notification.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        notification.notificationId = cursor.getString(
                                cursor.getColumnIndex("_send_log"));
                        notification.tagId = cursor.getString(
                                cursor.getColumnIndex("_send_log_type"));
                        statistics.add(notification);
                        cursor.moveToNext();
                        i++;
                    }
                }

            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return statistics;
    }

    /**
     * 指定したIDを持ったログをデータベースから削除する．
     *
     * @param id 一意にレコードを特定する値 (_id)
     */
    public void deleteById(long id) {
        // The id is bound as a long parameter; when no row matches, nothing is deleted and no
        // error is raised.
        StringBuilder sb = new StringBuilder(deleteSql());
        sb.append(" WHERE ");
        sb.append("_id");
        sb.append(" = ?;");

        SQLiteStatement statement = null;

        try {
            statement = getDatabase().compileStatement(sb.toString());
            statement.bindLong(1, id);
            statement.execute();
        } catch (Exception e) {
            throw e;
        } finally {
            if (statement != null) {
                statement.close();
            }
        }
    }

    /**
     * 指定したログタイプのレコード数を数える．
     *
     * @param logType ログタイプ (tagId)
     * @return レコード数
     */
    public int countByType(String logType) {
        // Counts by running the same select as findByType and taking the cursor's row count. An
        // empty or null type counts every row, and an empty result gives 0.
        String searchQuery = buildSelectQuery(logType);

        int count = 0;
        Cursor cursor = null;

        try {
            cursor = rawQuery(searchQuery);
            boolean hasData = cursor.moveToFirst();
            if (hasData) {
                count = cursor.getCount();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return count;
    }

    /**
     * 指定したログタイプの中で一番古いレコードを削除する．
     *
     * @param type ログタイプ (tagId)
     */
    public void deleteOldestByType(final String type) {
        // The subquery picks the one _id with the smallest _created among rows of the given type,
        // and the outer DELETE removes that row. If no row has the type, nothing is deleted, and
        // if several rows share the oldest _created, LIMIT 1 keeps the delete to one of them. The
        // type is bound through execSQL's argument array.
        StringBuilder sb = new StringBuilder(deleteSql());
        sb.append(" WHERE ");
        sb.append("_id");
        sb.append(" IN ");
        sb.append("(");
        sb.append("SELECT ");
        sb.append("_id");
        sb.append(" FROM ");
        sb.append(getTableName());
        sb.append(" WHERE ");
        sb.append("_send_log_type");
        sb.append(" = ?");
        sb.append(" ORDER BY ");
        sb.append("_created");
        sb.append(" ASC LIMIT 1");
        sb.append(")");
        sb.append(";");
        try {
            getDatabase().execSQL(sb.toString(), new String[]{type});
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * データベースから全レコードを取得する．
     *
     * @return Notification2型のリスト
     */
    public ArrayList<Notification2> findAll() {
        ArrayList<Notification2> result = null;

        StringBuilder sb = new StringBuilder(selectAllSql());
        sb.append(";");

        Cursor cursor = null;

        try {
            // On an empty table moveToFirst returns false, so the result stays this empty list.
            // The null branch below is reached only if moveToFirst succeeds with a zero count,
            // which means findAll and findByType answer an empty result differently.
            result = new ArrayList<Notification2>();
            cursor = rawQuery(sb.toString());
            boolean hasData = cursor.moveToFirst();
            if (hasData) {
                int dataCount = cursor.getCount();
                if (dataCount != 0) {
                    for (int i = 0; i < dataCount; i++) {
                        Notification2 notification = new Notification2();
                        notification.id = cursor.getInt(cursor.getColumnIndex("_id"));
                        notification.notificationId = cursor.getString(
                                cursor.getColumnIndex("_send_log"));
                        notification.tagId = cursor.getString(
                                cursor.getColumnIndex("_send_log_type"));
                        // Unlike findByType, this query returns every column, so the fault counter
                        // is read into notifiedCount.
                        notification.notifiedCount = cursor.getInt(
                                cursor.getColumnIndex("_send_log_fault_count"));
                        result.add(notification);

                        cursor.moveToNext();
                    }
                } else {
                    result = null;
                }

            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }

        }
        return result;
    }

}
