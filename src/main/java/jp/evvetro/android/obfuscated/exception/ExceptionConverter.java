/*
 * Turns any Throwable into an SdkException that carries a numeric error code. toException chooses
 * the code by comparing the exact runtime class name with a fixed list of platform and JDK types,
 * and falls back to the general code. toNamedException instead builds one of three SdkException
 * subclasses from a class name the caller gives, and hands off to toException when that name is
 * empty.
 */
package jp.evvetro.android.obfuscated.exception;

import android.database.SQLException;
import android.os.DeadObjectException;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLException;

import jp.evvetro.android.obfuscated.errorcode.DeadObjectErrorCode;
import jp.evvetro.android.obfuscated.errorcode.FileErrorCode;
import jp.evvetro.android.obfuscated.errorcode.GeneralErrorCode;
import jp.evvetro.android.obfuscated.errorcode.MemoryErrorCode;
import jp.evvetro.android.obfuscated.errorcode.NetworkErrorCode;
import jp.evvetro.android.obfuscated.errorcode.SqlErrorCode;

/**
 * 例外変換クラス。
 *
 * 基底例外をSdkExceptionに変換する。
 */
public final class ExceptionConverter {

	/**
	 * 例外を変換しSdkExceptionを返す。
	 *
	 * @param ex 例外
	 * @return SdkException
	 */
	public static SdkException toException(final Throwable ex) {

		// A null input still produces an exception object, with the general code and no cause, so
		// neither method ever returns null.
		if (ex == null) {
			return new SdkException("Exception is Null.", GeneralErrorCode.EXCEPTION.getCode());
		}

		// エラーコード
		final int errorCode;
		// 例外クラス名
		final String className = ex.getClass().getName();

		// 例外クラス名判定
		if (className.equals(SQLException.class.getName())) {
			// Matching is by exact class name, not instanceof, so subclasses fall through to the
			// else branch: a java.net.ConnectException, which extends SocketException, gets the
			// general code instead of the network code, and the order of these tests does not
			// matter.
			errorCode = SqlErrorCode.SQL_EXCEPTION.getCode();
		} else if (className.equals(RuntimeException.class.getName())) {
			errorCode = GeneralErrorCode.RUNTIME_EXCEPTION.getCode();
		} else if (className.equals(DeadObjectException.class.getName())) {
			errorCode = DeadObjectErrorCode.DEAD_OBJECT_EXCEPTION.getCode();
		} else if (className.equals(SSLException.class.getName())) {
			errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
		} else if (className.equals(SocketException.class.getName())) {
			errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
		} else if (className.equals(SocketTimeoutException.class.getName())) {
			errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
		} else if (className.equals(TimeoutException.class.getName())) {
			errorCode = NetworkErrorCode.NETWORK_EXCEPTION.getCode();
		} else if (className.equals(FileNotFoundException.class.getName())) {
			errorCode = FileErrorCode.FILE_EXCEPTION.getCode();
		} else if (className.equals(IOException.class.getName())) {
			errorCode = GeneralErrorCode.IO_EXCEPTION.getCode();
		} else if (className.equals(Exception.class.getName())) {
			errorCode = GeneralErrorCode.EXCEPTION.getCode();
		} else if (className.equals(OutOfMemoryError.class.getName())) {
			errorCode = MemoryErrorCode.OUT_OF_MEMORY_EXCEPTION.getCode();
		} else if (className.equals(Error.class.getName())) {
			errorCode = GeneralErrorCode.ERROR.getCode();
		} else {
			//他、一般
			errorCode = GeneralErrorCode.EXCEPTION.getCode();
		}

		// エラーメッセージ
		String message = ex.getMessage();
		// TextUtils.isEmpty covers both null and "", so neither one reaches the SdkException
		// message.
		if (TextUtils.isEmpty(message)) {
			message = "Error Message is Null or Empty.";
		}

		// This constructor records the cause's class name as className, so toString prints the
		// original type, as in "java.io.IOException: message".
		return new SdkException(message, ex, errorCode);
	}

	/**
	 * 例外名が指定された場合、その例外名に応じたExceptionを返却する。
	 * 例外名が無い場合は例外クラスからエラーコードを判定したSdkExceptionを返却する。
	 *
	 * @param ex        例外
	 * @param errorName 例外名
	 * @return SdkException
	 */
	public static SdkException toNamedException(final Throwable ex, final String errorName) {

		if (ex == null) {
			// When both arguments are null the message reads "Exception is Null(errorName:null).",
			// because string concatenation prints null.
			return new SdkException("Exception is Null(errorName:" + errorName + ").", GeneralErrorCode.EXCEPTION.getCode());
		}

		if (TextUtils.isEmpty(errorName)) {
			//例外名指定がなければ、例外クラスを元に判定する。
			return toException(ex);
		}
	
		// Names must be fully qualified; the simple name "InternalDataException" does not match
		// and ends in the general-code fallback at the bottom.
		if (errorName.equals(InternalDataException.class.getName())) {

			return new InternalDataException(ex);
		}

		if (errorName.equals(SdkInputException.class.getName())) {

			return new SdkInputException(ex);
		}

		if (errorName.equals(ServerApiException.class.getName())) {

			return new ServerApiException(ex);
		}

		return new SdkException("Error Name is different(errorName:" + errorName + ").", ex, GeneralErrorCode.EXCEPTION.getCode());
	}
}
