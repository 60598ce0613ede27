/*
 * Static entry points that wrap the NotificationDatabase singleton in NotificationDataStore
 * objects, one over a writable database and one over a readable one. Both go through
 * openNotificationHelper, which returns null on failure, so callers can receive null and must
 * check for it.
 */
package jp.evvetro.android.obfuscated.factory;

import android.content.Context;
import android.database.sqlite.SQLiteOpenHelper;

import jp.evvetro.android.obfuscated.dao.NotificationDataStore;
import jp.evvetro.android.obfuscated.database2.NotificationDatabase;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.repository.LabelStore;
import jp.evvetro.android.obfuscated.util.Logger;

/**
 * 通知・再通知管理リポジトリファクトリ
 */
public final class NotificationFactory {

	/**
	 * データベースオープン(書き込み用)
	 * 
	 * @param context
	 *            コンテキスト
	 * @return LabelStoreインスタンス
	 */
	public static LabelStore openNotificationWriter(Context context) {
		SQLiteOpenHelper helper = openNotificationHelper(context);

		if (helper == null) {
			return null;
		}

		// The first writable open of a version 1 file runs NotificationDatabase.onUpgrade, adding
		// the two time columns before the store sees the table.
		return new NotificationDataStore(helper.getWritableDatabase());
	}

	/**
	 * データベースオープン(読み込み用)
	 * 
	 * @param context
	 *            コンテキスト
	 * @return LabelStoreインスタンス
	 */
	public static LabelStore openNotificationReader(Context context) {
		SQLiteOpenHelper helper = openNotificationHelper(context);

		if (helper == null) {
			return null;
		}

		return new NotificationDataStore(helper.getReadableDatabase());
	}

	/**
	 * データベースヘルパー取得
	 * 
	 * @param context
	 *            コンテキスト
	 * @return 通知・再通知管理データベース
	 */
	private static SQLiteOpenHelper openNotificationHelper(Context context) {
		NotificationDatabase notificationDatabase = null;
		try {
			notificationDatabase = NotificationDatabase.getInstance(context);
		} catch (Exception e) {
			Logger.e();
			EventTracker.reportError(context, ExceptionConverter.toException(e));
		}
		return notificationDatabase;
	}

}
