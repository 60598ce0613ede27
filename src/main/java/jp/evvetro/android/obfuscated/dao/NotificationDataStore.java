/*
 * Keeps notification records in the notification_data table and exposes them through the
 * LabelStore interface as SendLog objects. Each public method wraps its SQL in an anonymous
 * RetryingDbTask whose execute body does the work, and executeWithRetry runs it with the given
 * Context. Failures inside the body are logged and rethrown out of execute. The SendLog fields are
 * reused for notification columns: log holds _notification_id, faultCount holds _notified_count,
 * logType holds _tag_id, detail holds _notified_time and timestamp holds _reset_time, and reads,
 * inserts and updates all use the same mapping.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.evvetro.android.obfuscated.db.RetryingDbTask;
import jp.evvetro.android.obfuscated.model.SendLog;
import jp.evvetro.android.obfuscated.repository.LabelStore;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * 通知データテーブルに対するCRUD操作．
 *
 */
public final class NotificationDataStore extends SqlTableDao implements LabelStore {

    public NotificationDataStore(SQLiteDatabase database) {
        super(database, "notification_data");
    }

    /**
     * Returns the first row whose _notification_id equals the given id, or null when none matches.
     * It runs without retry of its own and is called from inside getLabel's task.
     */
    private SendLog findByNotificationId(String notificationId) {

        SendLog notification = null;

        StringBuilder sb = new StringBuilder(selectAllSql());
        sb.append(" WHERE ");
        sb.append("_notification_id");
        sb.append(" = ");
        // The id is embedded in the SQL as a quoted literal, with any single quote inside it
        // doubled by sqlEscapeString.
        sb.append(DatabaseUtils.sqlEscapeString(notificationId));
        sb.append(";");

        Cursor cursor = null;

        try {
            cursor = rawQuery(sb.toString());
            // An empty result leaves notification null; with several matching rows, only the first
            // is mapped.
            boolean hasData = cursor.moveToFirst();
            if (hasData) {
                final int dataCount = cursor.getCount();
                if (dataCount != 0) {
                    notification = new SendLog();

                    notification.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    notification.log = cursor.getString(cursor.getColumnIndex("_notification_id"));
                    notification.faultCount = cursor.getInt(cursor.getColumnIndex(
                            "_notified_count"));
                    notification.logType = cursor.getString(cursor.getColumnIndex("_tag_id"));
                    notification.detail = cursor.getString(cursor.getColumnIndex("_notified_time"));
                    notification.timestamp = cursor.getString(cursor.getColumnIndex("_reset_time"));
                    notification.created = cursor.getString(cursor.getColumnIndex("_created"));
                    notification.modified = cursor.getString(cursor.getColumnIndex("_modified"));
                    notification.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                    notification.updateClass = cursor.getString(cursor.getColumnIndex(
                            "_update_class"));

                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return notification;
    }

    @Override
    public SendLog getLabel(Context context, String label) {
        // The anonymous task captures the label parameter, which it may do because the parameter
        // is never reassigned. The value execute returns is the lookup result.
        RetryingDbTask retryingDbTask = new RetryingDbTask() {
            @Override
            public Object execute() throws Exception {
                SendLog notification = null;
                try {
                    notification = findByNotificationId(label);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }

                return notification;
            }
        };
        // The cast holds for what execute returns here, which is a SendLog or null.
        return (SendLog) retryingDbTask.executeWithRetry(context);
    }

    @Override
    public boolean saveLabels(Context context, List<SendLog> labels) {
        // Inserts one row per SendLog. There is no per-row result, so true only means that execute
        // finished without throwing.
        RetryingDbTask retryingDbTask = new RetryingDbTask() {
            @Override
            public Object execute() throws Exception {
                try {
                    StringBuilder sb = new StringBuilder(insertSql());

                    sb.append(" (");
                    sb.append("_notification_id");
                    sb.append(",");
                    sb.append("_notified_count");
                    sb.append(",");
                    sb.append("_tag_id");
                    sb.append(",");
                    sb.append("_notified_time");
                    sb.append(",");
                    sb.append("_reset_time");
                    sb.append(",");
                    sb.append("_ng_flag");
                    sb.append(",");
                    sb.append("_created");
                    sb.append(",");
                    sb.append("_update_class");
                    sb.append(",");
                    sb.append("_modified");
                    sb.append(")");
                    // The statement has nine placeholders for nine columns, but each label below
                    // adds only six values, up to _ng_flag. _created, _update_class and _modified
                    // have no entries in these lists, and executeInserts receives the lists
                    // together with the class name.
                    sb.append(" VALUES(?,?,?,?,?,?,?,?,?);");

                    List<List<String>> binds = new ArrayList<List<String>>();

                    for (SendLog label : labels) {
                        List<String> values = new ArrayList<String>();
                        values.add(label.log);
                        values.add(String.valueOf(label.faultCount));
                        values.add(label.logType);
                        values.add(label.detail);
                        values.add(label.timestamp);
                        // _ng_flag is always inserted as 1, and faultCount goes in as its decimal
                        // text; for example, 3 becomes "3".
                        values.add("1"); // ng_flag

                        binds.add(values);
                    }

                    executeInserts(sb.toString(), binds,
                                    NotificationDataStore.this.getClass().getCanonicalName());
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return true;
            }
        };
        // A null result from executeWithRetry is turned into false; otherwise the method returns
        // what the task returned, which is true.
        Boolean boolResult = (Boolean) retryingDbTask.executeWithRetry(context);
        return boolResult != null ? boolResult : false;
    }

    @Override
    public boolean deleteLabels(Context context, List<SendLog> labels) {
        // Issues an UPDATE, not a DELETE. For each label it rewrites the row whose
        // _notification_id equals label.log with the label's current values, so the row stays in
        // the table.
        RetryingDbTask retryingDbTask = new RetryingDbTask() {
            @Override
            public Object execute() throws Exception {
                try {
                    StringBuilder sb = new StringBuilder(updateSql());

                    sb.append(" SET ");
                    sb.append("_notification_id");
                    sb.append(" = ?,");
                    sb.append("_notified_count");
                    sb.append(" = ?,");
                    sb.append("_tag_id");
                    sb.append(" = ?,");
                    sb.append("_notified_time");
                    sb.append(" = ?,");
                    sb.append("_reset_time");
                    sb.append(" = ?,");
                    sb.append("_update_class");
                    sb.append(" = ?,");
                    sb.append("_modified");
                    sb.append(" = ?");
                    sb.append(" WHERE ");
                    sb.append("_notification_id");
                    // There are eight placeholders: seven in the SET list, then the key in WHERE.
                    // _notification_id is set to the same value it is matched on, so the key
                    // itself never changes.
                    sb.append(" = ?;");

                    List<List<String>> binds = new ArrayList<List<String>>();
                    // binds and binds2 are filled in step, so entry i of each list belongs to the
                    // same label. binds holds the five SET values from _notification_id to
                    // _reset_time, and binds2 holds the WHERE key.
                    List<List<String>> binds2 = new ArrayList<List<String>>();
                    for (SendLog label : labels) {
                        List<String> values = new ArrayList<String>();
                        values.add(label.log);
                        values.add(String.valueOf(label.faultCount));
                        values.add(label.logType);
                        values.add(label.detail);
                        values.add(label.timestamp);

                        binds.add(values);

                        List<String> values2 = new ArrayList<String>();
                        // String.valueOf turns a null log into the text "null", so such a label
                        // matches only a row whose key is that literal text.
                        values2.add(String.valueOf(label.log));

                        binds2.add(values2);
                    }

                    // _update_class and _modified have placeholders in the SQL but no entries in
                    // binds; the class name is passed between the two bind lists.
                    executeUpdates(sb.toString(), binds,
                                    NotificationDataStore.this.getClass().getCanonicalName(),
                                     binds2);
                } catch (Exception e) {
                    Logger.d();
                    throw e;
                }
                return true;
            }
        };
        // Uses the same null-to-false mapping as saveLabels.
        Boolean boolResult = (Boolean) retryingDbTask.executeWithRetry(context);
        return boolResult != null ? boolResult : false;
    }
}
