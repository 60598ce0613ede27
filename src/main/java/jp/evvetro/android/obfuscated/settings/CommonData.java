package jp.evvetro.android.obfuscated.settings;

import android.content.Context;
import android.text.TextUtils;

/**
 * Uses two files: "tccm.cfg" holds only the uuid, and "pp_common_data" holds the other common
 * values.
 */
public final class CommonData {

	private static final String PREFERENCE_FILE_NAME = "tccm.cfg";
	private static final String PREFERENCE_KEY_UUID = "uuid";


	/**
	 * uuidを取得します。
	 *
	 * @param pContext コンテキスト
	 * @return uuid
	 */
	public static String getUuid(final Context pContext) {
		// The stored uuid has its first hex digit shifted and is restored here. Null comes back as
		// null and empty as empty. A stored value with a non-hex first character gives null.
		String ret = PrefsHelper.getString(pContext, PREFERENCE_FILE_NAME, PREFERENCE_KEY_UUID);
		if (! TextUtils.isEmpty(ret)) {
			ret = restoreFirstDigit(ret);
		}
		return ret;
	}

	/**
	 * Example: "a123" gives 10+7=17, 17&0x0f=1, so "1123". Gives null for an empty string or a
	 * non-hex first character. The shifted digit is always lowercase.
	 */
	private static String offsetFirstDigit(final String pDataSrc) {
		String encryptData = null;
		try {
			String firstDigit = pDataSrc.substring(0, 1);
			String remainingDigits = pDataSrc.substring(1);

			// 先頭一桁目を16進数の数値としてみて、「7」加算し、16未満の場合と、16以上の場合を折り返す
			int val = (Integer.parseInt(firstDigit, 16) + 7) & 0x0f;

			firstDigit = Integer.toHexString(val);	// 16進数の文字列に変換

			encryptData = firstDigit + remainingDigits;
		} catch (NumberFormatException e) {
			; // 処理しない
		} catch (IndexOutOfBoundsException e) {
			; // 処理しない
		}
		return encryptData;
	}

	/**
	 * uuidを保存します。
	 *
	 * @param pContext コンテキスト
	 * @param pUuid uuid
	 */
	public static void setUuid(final Context pContext, final String pUuid) {
		// An empty uuid, or one with a non-hex first character, is passed on as null, which clears
		// the stored value.
		PrefsHelper.putString(pContext, PREFERENCE_FILE_NAME, PREFERENCE_KEY_UUID, offsetFirstDigit(pUuid));
	}

	/** 共通設定ファイル名 */
	private static final String COMMON_PREFERENCE_FILE_NAME = "pp_common_data";

	/**
	 * <p>
	 * 共通設定ファイルに、指定した値を保存します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pKey キー
	 * @param pValue 値
	 */
	public static void setCommonValue(final Context pContext, final String pKey, final String pValue) {
		// Writes to the same file as the GCM id, so the key "gcm_registration_id" here overwrites
		// it.
		PrefsHelper.putString(pContext, COMMON_PREFERENCE_FILE_NAME, pKey, pValue);
	}

	/** GCM registration id */
	private static final String KEY_GCM_REGISTRATION_ID = "gcm_registration_id";

	/**
	 * <p>
	 * GCM registration idを取得します。
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @return 設定されていない場合null
	 * @see #setGcmRegistrationId(Context, String)
	 */
	public static String getGcmRegistrationId(final Context pContext) {
		return PrefsHelper.getString(pContext, COMMON_PREFERENCE_FILE_NAME, KEY_GCM_REGISTRATION_ID);
	}

	/**
	 * Inverse of offsetFirstDigit. Example: "1123" gives 1-7=-6, -6&0x0f=10, so "a123". An
	 * uppercase first digit comes back lowercase.
	 */
	private static String restoreFirstDigit(final String pDataSrc) {
		String decryptData = null;
		try {
			String firstDigit = pDataSrc.substring(0, 1);
			String remainingDigits = pDataSrc.substring(1);

			// 先頭一桁目を16進数の数値としてみて、「7」減算し、16未満の場合と、16以上の場合を折り返す
			int val = (Integer.parseInt(firstDigit, 16) - 7) & 0x0f;

			firstDigit = Integer.toHexString(val);	// 16進数の文字列に変換

			decryptData = firstDigit + remainingDigits;
		} catch (NumberFormatException e) {
			; // 処理しない
		} catch (IndexOutOfBoundsException e) {
			; // 処理しない
		}
		return decryptData;
	}

	/**
	 * <p>
	 * GCM registration idを設定します。<br>
	 * </p>
	 *
	 * @param pContext コンテキスト
	 * @param pRegistrationId GCM registration id
	 * @see #getGcmRegistrationId(Context)
	 */
	public static void setGcmRegistrationId(final Context pContext, final String pRegistrationId) {
		if (null != pContext) {
			PrefsHelper.putString(pContext, COMMON_PREFERENCE_FILE_NAME, KEY_GCM_REGISTRATION_ID, pRegistrationId);
		}
	}
}
