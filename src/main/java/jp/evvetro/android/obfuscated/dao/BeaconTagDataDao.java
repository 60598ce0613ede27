/*
 * Stores and queries tag rows in the beacon_tag_data table through SqlTableDao. A lookup filters
 * on a caller-chosen column with a case-insensitive match and maps every returned row to a
 * BeaconTag. A bulk save writes a list of tags in one transaction, with metadata columns appended
 * by the base class. A delete removes all rows of one kind.
 */
package jp.evvetro.android.obfuscated.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.evvetro.android.obfuscated.model.BeaconTag;

public final class BeaconTagDataDao extends SqlTableDao {

    /**
     * beacon_tag_dataテーブルを扱う {@link BeaconTagDataDao} を作成します
     *
     * @param database データベース
     */
    public BeaconTagDataDao(final SQLiteDatabase database) {
        super(database, "beacon_tag_data");
    }

    /**
     * 指定列の値（大文字小文字を区別しない）でタグの一覧を取得する
     *
     * @param column 列名
     * @param value  値
     * @return Tagの一覧
     */
    public final List<BeaconTag> findTags(String column, String value) {
        // 値はSQL文に埋め込まずバインドして渡す
        StringBuilder builder = new StringBuilder(selectAllSql())
                .append(" WHERE ")
                .append(column)
                .append(" = ?")
                .append(" COLLATE nocase")
                .append(";");

        Cursor cursor = null;
        List<BeaconTag> tags = new ArrayList<>();
        try {
            // Only the value is bound; the column name is concatenated into the SQL text, so it
            // must be a real column of beacon_tag_data. COLLATE nocase folds case for ASCII
            // letters only.
            cursor = getDatabase().rawQuery(builder.toString(), new String[]{String.valueOf(value)});
            // With no matching rows moveToFirst is false, and the empty list is returned.
            if (cursor.moveToFirst()) {
                int size = cursor.getCount();
                if (size == 0) {
                    return null;
                }
                // Each row is read and then the cursor advances with moveToNext, so the list keeps
                // the query's row order.
                for (int i = 0; i < size; i++) {
                    BeaconTag beaconTagData = new BeaconTag();
                    beaconTagData.key = cursor.getString(cursor.getColumnIndex("_beacon_data_id"));
                    beaconTagData.tagId = cursor.getString(cursor.getColumnIndex("_beacon_tag_id"));
                    beaconTagData.tagName = cursor.getString(cursor.getColumnIndex("_beacon_tag_name"));
                    beaconTagData.beaconKind = cursor.getString(cursor.getColumnIndex("_beacon_kind"));
                    beaconTagData.id = cursor.getInt(cursor.getColumnIndex("_id"));
                    beaconTagData.created = cursor.getString(cursor.getColumnIndex("_created"));
                    beaconTagData.modified = cursor.getString(cursor.getColumnIndex("_modified"));
                    beaconTagData.ngFlag = cursor.getInt(cursor.getColumnIndex("_ng_flag"));
                    beaconTagData.updateClass = cursor.getString(cursor.getColumnIndex("_update_class"));

                    tags.add(beaconTagData);
                    cursor.moveToNext();
                }
            }
        }
        catch (Exception e) {
            throw e;
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return tags;
    }

    /**
     * Tagを保存する
     *
     * @param tags Tagの一覧
     */
    public final void saveTags(List<BeaconTag> tags) {

        List<List<String>> values = new ArrayList<>();

        for (BeaconTag tgd : tags) {
            List<String> v = new ArrayList<>();
            // Keys are upper-cased with Locale.ENGLISH, and findTags on this column still matches
            // a lower-case ASCII value through nocase. A null key throws before anything is
            // written.
            v.add(tgd.key.toUpperCase(Locale.ENGLISH));
            v.add(tgd.tagId);
            v.add(tgd.tagName);
            v.add(tgd.beaconKind);
            // Saved tags always get _ng_flag "1".
            v.add("1");
            values.add(v);
        }

        // There are eight placeholders: five values per tag from the loop above, plus created
        // time, update class and modified time, which executeInserts appends in that order.
        StringBuilder builder = new StringBuilder(insertSql())
                .append(" (")
                .append("_beacon_data_id")
                .append(",")
                .append("_beacon_tag_id")
                .append(",")
                .append("_beacon_tag_name")
                .append(",")
                .append("_beacon_kind")
                .append(",")
                .append("_ng_flag")
                .append(",")
                .append("_created")
                .append(",")
                .append("_update_class")
                .append(",")
                .append("_modified")
                .append(") ")
                .append(" VALUES")
                .append("(?,?,?,?,?,?,?,?);");

        // One transaction covers the whole list, so a failing row rolls back every tag; an empty
        // list writes nothing.
        this.executeInserts(builder.toString(), values, this.getClass().getCanonicalName());
    }

    /**
     * kind列の値で纏めて削除する。
     *
     * @param kind 削除するkindの値
     */
    public final void deleteByKind(String kind) {
        StringBuilder builder = new StringBuilder(deleteSql())
                .append(" WHERE ")
                .append("_beacon_kind")
                .append("=?")
                .append(";");

        SQLiteStatement stmt = null;
        try {
            stmt = getDatabase().compileStatement(builder.toString());
            // String.valueOf turns a null kind into the text "null", so only rows whose kind is
            // that literal text would be deleted.
            stmt.bindString(1, String.valueOf(kind));
            stmt.execute();
        }
        catch (Exception e) {
            // The exception is rethrown unchanged, and the finally block closes the statement
            // either way.
            throw e;
        }
        finally {
            if (stmt != null) {
                stmt.close();
            }
        }
    }


}
