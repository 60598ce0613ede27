/*
 * Shared base for the SDK's SQLite helpers. Each subclass passes a file path relative to the app's
 * files directory, and the constructor turns it into an absolute path. The static helpers supply
 * column fragments that subclasses splice into their CREATE TABLE statements. Subclasses call
 * ensureParentDirectory with the same path before constructing, because SQLite does not create the
 * missing ppsdk2/db folders itself.
 */
package jp.evvetro.android.obfuscated.database2;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * データベース基底クラス
 */
public abstract class BaseDatabase extends SQLiteOpenHelper {

	/**
	 * コンストラクタ<br>
	 * <br>
	 * 指定されたパラメータを元に<br>
	 * SQLiteOpenHelperを初期化します。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param name
	 *            データベースファイル
	 * @param factory
	 *            factory
	 * @param version
	 *            バージョン
	 */
	public BaseDatabase(
		Context context, 
		String name, 
		SQLiteDatabase.CursorFactory factory, 
		int version 
      ) {

		// getFilesDir() is joined directly to name, so name must start with a slash:
		// '/ppsdk2/db/beacon.ppdb' becomes '<filesDir>/ppsdk2/db/beacon.ppdb'. The resulting
		// absolute path makes SQLiteOpenHelper open that file rather than one in the default
		// databases folder.
		super(context, context.getFilesDir() + name, null, version);
	}

	/**
	 * 主キーのカラム定義文字列を取得します。
	 * 
	 * @return カラム定義文字列
	 */
	protected static String idColumnDefinition() {

		StringBuilder buffer = new StringBuilder();

		// The fragment ends with a comma, so at least one more column definition must follow it
		// inside the parentheses.
		buffer.append("_id")
				.append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

		return buffer.toString();
	}

	/**
	 * データベースにアクセスするためにディレクトリが存在しない場合、ディレクトリを作成する。
	 * 
	 * @param context
	 *            コンテキスト
	 * @param filename
	 *            ファイル名
	 * @return true：正常終了、その他：異常終了
	 */
	protected static boolean ensureParentDirectory(Context context, String filename) {
		// Built exactly as in the constructor, so the directory checked is the one that will hold
		// the database file.
		File dbFile = new File(context.getFilesDir() + filename);
		File dir = dbFile.getParentFile();
		// Returns false only when the directory is missing and mkdirs fails; a directory that
		// already exists counts as success.
		if (!dir.exists()) {
			if (!dir.mkdirs()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * DB同期種別のカラム定義文字列を取得します。
	 * 
	 * @return カラム定義文字列
	 */
	protected static String syncColumnDefinitions() {

		StringBuilder buffer = new StringBuilder();

		buffer.append("_ng_flag").append(" INTEGER NOT NULL DEFAULT '0', ");
		buffer.append("_update_class").append(" TEXT NOT NULL, ");
		buffer.append("_created").append(" TEXT NOT NULL, ");
		// This last fragment has no trailing comma, so the block must end a column list, right
		// before the closing parenthesis. Only _ng_flag has a default, so inserts must supply the
		// other three NOT NULL columns.
		buffer.append("_modified").append(" TEXT NOT NULL ");

		return buffer.toString();
	}
}
