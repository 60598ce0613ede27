package jp.evvetro.android.obfuscated.settings;

import android.content.Context;

/**
 * Every method stores into the file pp_notification_data. The null checks here skip the write, or
 * return 0/null, before reaching PrefsHelper.
 */
public final class NotificationData {

	/** 通知設定ファイル名 */
	private static final String PREFERENCE_FILE_NAME = "pp_notification_data";

	/** データベースエラーの回数を保存するキー */
	private static final String KEY_DATABASE_ERROR_COUNT = "database_error_count";

	/** 1日に通知した回数 */
	private static final String KEY_NOTICED_COUNT_DAILY = "noticed_count_daily";

	/**
	 * <p>
	 * 対象の通知を最後に通知した日を設定します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pNoticeCounterId 通知カウンタID
	 * @param pLastNoticeDate 最後に通知した日付
	 */
	public static void setLastNoticedDate(final Context pContext, final String pNoticeCounterId, final String pLastNoticeDate) {
		// The date is keyed by "last_noticed_date_" plus the id, e.g. id "7" gives
		// "last_noticed_date_7". A null id writes nothing.
		if ((pContext != null) && (pNoticeCounterId != null)) {
			PrefsHelper.putString(pContext, PREFERENCE_FILE_NAME, "last_noticed_date_" + pNoticeCounterId, pLastNoticeDate);
		}
	}

	/**
	 * <p>
	 * 指定された通知を行った回数を取得します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pNoticeCounterId 通知カウンタID
	 * @return 対象の通知を行った回数
	 */
	public static int getNoticedCount(final Context pContext, final String pNoticeCounterId) {
		if ((pContext == null) || (pNoticeCounterId == null)) {
			return 0;
		}
		// The counter id itself is the key, with no prefix. An id equal to "database_error_count"
		// or "noticed_count_daily" would share that value.
		return PrefsHelper.getInt(pContext, PREFERENCE_FILE_NAME, pNoticeCounterId, 0);
	}

	/**
	 * <p>
	 * データベースエラーの回数を設定します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pErrorCount エラーカウント
	 */
	public static void setDatabaseErrorCount(final Context pContext, int pErrorCount) {
		// A negative count is ignored and the stored value is kept.
		if ((pContext != null) && (pErrorCount >= 0)) {
			PrefsHelper.putInt(pContext, PREFERENCE_FILE_NAME, KEY_DATABASE_ERROR_COUNT, pErrorCount);
		}
	}

	/**
	 * <p>
	 * 対象の通知を最後に行った日付を取得します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pNoticeCounterId 通知カウンタID
	 * @return 対象の通知を行った日付
	 */
	public static String getLastNoticedDate(final Context pContext, final String pNoticeCounterId) {
		if ((pContext == null) || (pNoticeCounterId == null)) {
			return null;
		}
		// Same key form as setLastNoticedDate. Gives null when unset.
		return PrefsHelper.getString(pContext, PREFERENCE_FILE_NAME, "last_noticed_date_" + pNoticeCounterId);
	}

	/**
	 * <p>
	 * 1日に通知した個数を指定します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pCount 通知数
	 */
	public static void setNoticedCountDaily(final Context pContext, final int pCount) {
		// A negative count is ignored and the stored value is kept.
		if ((pContext != null) && (pCount >= 0)) {
			PrefsHelper.putInt(pContext, PREFERENCE_FILE_NAME, KEY_NOTICED_COUNT_DAILY, pCount);
		}
	}

	/**
	 * <p>
	 * 指定された通知を行った回数をリセットします。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pNoticeCounterId 通知カウンタID
	 */
	public static void resetNoticedCount(final Context pContext, final String pNoticeCounterId) {
		if ((pContext != null) && (pNoticeCounterId != null)) {
			// Resetting stores 0 rather than removing the key; getNoticedCount reads both cases as
			// 0.
			PrefsHelper.putInt(pContext, PREFERENCE_FILE_NAME, pNoticeCounterId, 0);
		}
	}
}
