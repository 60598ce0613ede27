/*
 * Opens the logger cfg database, which holds the single pp_logger_cfg table, in a file under the
 * app's files directory, and creates that table the first time the file is opened.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * 設定情報DBのヘルパークラス.
 *
 * One row per (type, key), so the INSERT OR REPLACE of PPLoggerCfgUtil replaces a value.
 */
public class PPLoggerCfgDBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "/db/profilepassportlogger/pplogger_cfg.ppdb";
    private static final int DATABASE_VERSION = 1;

    private static final String CREATE_TABLE_CFG
            = "CREATE TABLE pp_logger_cfg (type TEXT, key TEXT, value TEXT, UNIQUE(type, key))";

    public PPLoggerCfgDBHelper(Context context) {
        // The name is an absolute path, so the helper opens this file rather than one in the
        // default database folder; the database is opened lazily, so the folder repair below still
        // comes before the first open.
        super(context, context.getFilesDir() + DATABASE_NAME, null, DATABASE_VERSION);

        // 親ディレクトリがファイルなら削除後にディレクトリを作成する
        File dir = new File(context.getFilesDir() + DATABASE_NAME).getParentFile();
        if (!dir.exists()) {
            dir.mkdirs();
        } else if (dir.isFile()) {
            dir.delete();
            dir.mkdirs();
        }
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE_CFG);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
