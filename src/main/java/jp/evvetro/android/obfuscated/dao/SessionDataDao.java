/*
 * Persists and reloads Payload objects in the session_data table. saveSessions applies a batch in
 * one transaction. For each pair, the Boolean picks between insert-or-replace and delete.
 * loadSessions reads every row back into a new Payload. Both methods use the same column mapping:
 * success to _tag_flag, statusCode to _type, message to _type_key, url to _session_id, key and
 * value to the two time columns, and items to the comma-joined _relat_type_key_list.
 */
package jp.evvetro.android.obfuscated.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.evvetro.android.obfuscated.model.Payload;

public final class SessionDataDao extends SqlTableDao {

    public SessionDataDao(final SQLiteDatabase db) {
        super(db, "session_data");
    }

    /**
     * Skips entries that are null, that have a null flag or payload, or whose payload has a null
     * message. setTransactionSuccessful runs only after the loop. So if any entry fails, the
     * exception is rethrown and endTransaction rolls back the whole batch, including entries
     * already written.
     */
    public final void saveSessions(final List<Pair<Boolean, Payload>> sessionList) {
        final SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (final Pair<Boolean, Payload> session : sessionList) {
                if (session == null || session.first == null || session.second == null ||
                        session.second.message == null) {
                            continue;
                }
                if (session.first) {
                    final ContentValues values = new ContentValues();
                    values.put("_tag_flag", session.second.success ? 1 : 0);
                    values.put("_type", session.second.statusCode);
                    values.put("_type_key", session.second.message);
                    // A null url is stored as an empty string, so loadSessions returns it as ""
                    // rather than null.
                    values.put("_session_id", session.second.url != null ? session.second.url : "");
                    values.put("_start_time", session.second.key);
                    values.put("_last_update_time", session.second.value);
                    // Example: items [a, b] are stored as "a,b". Null items are stored as "",
                    // which loadSessions leaves as null items.
                    values.put("_relat_type_key_list", session.second.items != null ?
                            TextUtils.join(",", session.second.items) : "");
                    db.insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
                } else {
                    // Removes every row whose flag, type and key match the payload's success ("1"
                    // or "0"), its statusCode as text and its message.
                    db.delete(
                            getTableName(),
                            "_tag_flag = ? AND "
                                    + "_type = ? AND "
                                    + "_type_key = ?",
                            new String[]{session.second.success ? "1" : "0",
                                    String.valueOf(session.second.statusCode),
                                    session.second.message});
                }
            }
            db.setTransactionSuccessful();
        } catch (final Exception e) {
            throw e;
        } finally {
            if (db != null && db.inTransaction()) {
                db.endTransaction();
            }
        }
        return;
    }

    /**
     * Reads all rows with no filter or ordering. Returns an empty list, not null, when the table
     * has no rows. The cursor is closed in finally even when a read throws.
     */
    public final List<Payload> loadSessions() {
        final List<Payload> sessions = new ArrayList<Payload>();

        Cursor cursor = null;
        try {
            cursor = getDatabase().query(getTableName(), null, null, null, null, null, null);
            if (cursor.moveToFirst()) {
                do {
                    final Payload session = new Payload();

                    session.url = cursor.getString(cursor.getColumnIndex("_session_id"));
                    session.statusCode = cursor.getInt(cursor.getColumnIndex("_type"));
                    session.message = cursor.getString(cursor.getColumnIndex("_type_key"));
                    session.success = (cursor.getInt(cursor.getColumnIndex("_tag_flag")) == 1);
                    session.key = cursor.getString(cursor.getColumnIndex("_start_time"));
                    session.value = cursor.getString(cursor.getColumnIndex("_last_update_time"));
                    final String relat_type_key_list_txt = cursor.getString(cursor.getColumnIndex("_relat_type_key_list"));
                    // Reverses the join done in saveSessions: "a,b" yields [a, b]. An empty or
                    // null column leaves items unset.
                    if (relat_type_key_list_txt != null && !"".equals(relat_type_key_list_txt)) {
                        final ArrayList<String> relat_type_key_list = new ArrayList<String>(Arrays.asList(relat_type_key_list_txt.split(",")));
                        session.items = relat_type_key_list;
                    }
                    sessions.add(session);
                } while (cursor.moveToNext());
            }
        } catch (final Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return sessions;
    }

}
