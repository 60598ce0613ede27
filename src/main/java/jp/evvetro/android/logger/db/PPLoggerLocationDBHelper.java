/*
 * Defines the SQLite schema for stored location fixes in one table kept in a database file under
 * the app's files directory. The constructor prepares the file's parent directory, and onCreate
 * builds the table.
 */
package jp.evvetro.android.logger.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * 位置情報用のDBヘルパークラス.
 *
 */
public class PPLoggerLocationDBHelper extends SQLiteOpenHelper {
	/**
	 * テーブル名.
	 */
    public static final String TN_LOCATION = "tn_location";

    public static final String TNC_ID = "id";
    public static final String TNC_LATITUDE = "latitude";
    public static final String TNC_LONGITUDE = "longitude";
    public static final String TNC_ACCURACY = "accuracy";
    public static final String TNC_PROVIDER = "provider";
    public static final String TNC_CREATED = "created";

    /**
     *  DBファイル名.
     */
    private static final String DATABASE_NAME = "/db/profilepassportlogger/pplogger_location.ppdb";

    /**
     *  DBバージョン.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     *  テーブル作成用SQL.
     */
    private static final String CREATE_TABLE_LOCATION = "CREATE TABLE " + TN_LOCATION + " ( "
    		+ TNC_ID + " integer primary key autoincrement, "
    		+ TNC_LATITUDE + " real ,"
    		+ TNC_LONGITUDE + " real, "
    		+ TNC_ACCURACY + " real, "
    		+ " " + TNC_PROVIDER + " text, "
    		+ " " + TNC_CREATED + " text "
    		+ "); ";

    /**
     *
     * Constructor.
     *
     * @param context Context
     */
    public PPLoggerLocationDBHelper(Context context) {
        super(
        	context,
        	context.getFilesDir() + DATABASE_NAME,
        	null,
        	DATABASE_VERSION
        );

		// The helper opens the file only on the first getWritableDatabase or getReadableDatabase
		// call, so preparing the directory here still comes before any open.
		File DBFile = new File(context.getFilesDir() + DATABASE_NAME);
		File DBDir = DBFile.getParentFile();


		if( DBDir.exists() == false ) {
			DBDir.mkdirs();
		}
		else if( DBDir.isFile() == true ) {
			// A plain file sitting where the directory should be is deleted so the directory can
			// be made in its place.
			DBDir.delete();
			DBDir.mkdirs();
		}
	}


	@Override
	public final void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created.
        db.execSQL(CREATE_TABLE_LOCATION);
    }

	/**
	 * Raising DATABASE_VERSION without code here leaves the existing table unchanged.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
