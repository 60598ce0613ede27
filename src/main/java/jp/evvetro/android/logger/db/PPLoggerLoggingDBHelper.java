/*
 * Opens the logging database at a fixed path under the app's files directory, creating that
 * directory before first use, and creates the tn_logging table (id, detail, sended, created) when
 * the database file is new. The public constants give other code the table and column names. The
 * version is fixed at 1 and onUpgrade is empty, so the schema is never migrated.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * ロギングデータベースのヘルパークラス
 *
 * The Helper class for logging DB
 *
 */
public class PPLoggerLoggingDBHelper extends SQLiteOpenHelper{

    /** ファイル名                                  */ private static final String DATABASE_NAME     = "/db/profilepassportlogger/loging.ppdb";
    /** データベースのバージョン                     */ private static final int DATABASE_VERSION      = 1;

    /** ロギングテーブルの作成                       */ private static final String CREATE_TABLE_LOGGING   = "CREATE TABLE tn_logging ( id integer primary key autoincrement, detail text ,sended text,created text ); ";

    /** ロギングテーブル名                            */ public static final String TN_LOGGING    = "tn_logging";

    /** ロギング項目 id                              */ public static final String TNC_ID        = "id";
    /** ロギング項目 詳細                             */ public static final String TNC_DETAIL    = "detail";
    /** ロギング項目 送信済みフラグ                   */ public static final String TNC_SENDED    = "sended";
    /** ロギング項目　作成日時                        */ public static final String TNC_CREATED   = "created";



    /**
     * コンストラクタ
     *
     * Constructor
     *
     *
     * @param context コンテキスト
     */
    public PPLoggerLoggingDBHelper(Context context)
    {
        // sqliteのファイル名を指定しない場合メモリDBが選択される
        super(context, context.getFilesDir()+DATABASE_NAME,null,DATABASE_VERSION);

        // 作成時、ディレクトリが存在チェック
        // 親ディレクトリがファイルなら作成失敗のため削除後にディレクトリを作成する
        File f = new File(context.getFilesDir() + DATABASE_NAME);
        // SQLiteOpenHelper opens the file lazily, on the first getReadableDatabase or
        // getWritableDatabase call, so preparing the parent directory after super still happens
        // before the file is created.
        File f_parent = f.getParentFile();
        if(!f_parent.exists()){
            f_parent.mkdirs();
        }else if(f_parent.isFile()){
            // A plain file at the directory path would make mkdirs fail, so that file is deleted
            // first.
            f_parent.delete();
            f_parent.mkdirs();
        }


    }

    //テーブルの構築
    @Override
    public final void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not yet exist; because the method is final,
        // subclasses cannot change the table definition.
        db.execSQL(CREATE_TABLE_LOGGING);
    }

    //テーブルの更新
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
