/*
 * Accepts only non-empty strings of at most 11 characters that are all digits, so "12345678901"
 * passes and "123-4567" fails.
 */
package jp.evvetro.android.obfuscated.util;

import android.text.TextUtils;

public final class PhoneNumbers {

	/**
	 * 指定された電話番号が有効な形式かをチェックし、有効な形式の場合は<code>true</code><br>
	 * 無効・不明な場合は<code>false</code>を返す。
	 *
	 * @param pPhoneNumber 電話番号
	 * @return 有効な形式の場合は<code>true</code>、無効・不明な場合は<code>false</code>
	 */
	public static boolean isPhoneNumber(final String pPhoneNumber) {
		if ((pPhoneNumber == null) || pPhoneNumber.isEmpty()) {
			return false;
		}

		if (pPhoneNumber.isEmpty() || (pPhoneNumber.length() > 11)) {
			return false;
		}

		return TextUtils.isDigitsOnly(pPhoneNumber);
	}
}
