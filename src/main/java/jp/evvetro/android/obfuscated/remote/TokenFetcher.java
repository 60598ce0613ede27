/*
 * Obtains temporary S3 credentials from the token endpoint and writes them both through CommonData
 * and into the DeviceIdentity singleton, where hasValidToken and addAuthHeaders read them.
 * fetchToken returns at once while the current token has at least ten minutes left. Otherwise it
 * posts a JSON body holding the platform, package name, app key and UUID, with no headers. The
 * response's status_code decides the outcome: 2000 stores the credentials and may apply a remote
 * stop value, 9999 applies remote stop with -1, and any other code only logs.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.control.RemoteStopController;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.settings.CommonData;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * セッショントークン取得。
 * サーバーから一時セッショントークン (アクセスキー・シークレットキー) を取得し、
 * DeviceIdentity に保持する。
 * @see jp.evvetro.android.obfuscated.remote.ApiRequestBase
 */
public final class TokenFetcher extends ApiRequestBase {

	// ========================================
	// メソッド
	// ========================================

	/**
	 * コンストラクタ。
	 * @param context アプリケーションコンテキスト
	 */
	public TokenFetcher(final Context context) {
		super(context);
	}

	/**
	 * リモートストップ状態を適用する。
	 */
	private static void applyRemoteStop(final int remoteStop) {
		// A new controller is created on each call, and the int passes through unchanged: -1 for
		// status 9999, or the parsed remote_stop value for status 2000.
		new RemoteStopController().applyStopFlags(appContext, remoteStop);
	}

	/**
	 * セッショントークンを取得する。
	 * @return true=成功、false=失敗
	 */
	public final boolean fetchToken() {

		// トークンが切れていない場合は、何もせず終了
		if (hasValidToken()) {
			return true;
		}

		boolean result = false;

		final StringBuffer urlBuf = new StringBuffer();
		urlBuf.append("https://api.sdk-vendor.example/api/");
		urlBuf.append("gettoken/");
		// The endpoint is fixed and depends on neither appKey nor uuid.
		this.url = urlBuf.toString();

		// リクエストボディを作成
		try {
			final JSONObject jsonObj = new JSONObject();
			jsonObj.put("os", "android");
			jsonObj.put("app", DeviceInfo.getAppPackageName(appContext));
			jsonObj.put("app_key", appKey);
			jsonObj.put("uuid", DeviceIdentity.getInstance(appContext).getUuid());
			// The body is indented with 4 spaces. If building the JSON fails, the error is
			// reported and the request below still runs with whatever requestBodies holds.
			final String body = jsonObj.toString(4);
			requestBodies.add(body);
		} catch (final JSONException e) {
			final String tmp = e.getMessage();
			e.fillInStackTrace();
			Logger.error();
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		} catch (final Exception e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		}

		// トークンを要求する
		try {
			// No headers are sent; the credentials this call obtains are the ones addAuthHeaders
			// needs for signing.
			final String tmp = super.httpClient.request(null, this.requestBodies, 
					this.url);
			HashMap<String, String> map = new HashMap<String, String>();
			if (!TextUtils.isEmpty(tmp)) {
				final JSONObject json = new JSONObject(tmp);
				map = JsonMapper.toMap(json);
			}
			int statusCode = 0;
			// A missing or non-numeric status_code becomes 0 and falls to the final branch.
			if (!TextUtils.isEmpty(map.get("status_code"))) {
				try {
					statusCode = Integer.parseInt(map.get("status_code"));
				} catch (final NumberFormatException e) {
					final Exception ex = ExceptionConverter.toException(e);
					EventTracker.reportError(appContext, ex);
					statusCode = 0;
				}
			}

			if (2000 == statusCode) {
				// statusCodeが2000の場合は各パラメータを取得し保持する。
				final String accessKeyId = map.get("access_key_id");
				final String secretAccessKey = map.get("secret_access_key");
				final String sessionToken = map.get("session_token");
				final String expiration = map.get("expiration");
				// The in-memory DeviceIdentity copy is what hasValidToken checks, so once a far
				// enough expiration is stored, the next fetchToken returns early.
				CommonData.setCommonValue(appContext, "access_key_id", accessKeyId);
				CommonData.setCommonValue(appContext, "secret_access_key", secretAccessKey);
				CommonData.setCommonValue(appContext, "session_token", sessionToken);
				CommonData.setCommonValue(appContext, "expiration", expiration);
				final DeviceIdentity di = DeviceIdentity.getInstance(appContext);
				di.accessKeyId = map.get("access_key_id");
				di.secretAccessKey = map.get("secret_access_key");
				di.sessionToken = map.get("session_token");
				di.expiration = map.get("expiration");
				// Remote Stopの取り込み
				final String remoteStop = map.get("remote_stop");
				// A non-numeric remote_stop throws NumberFormatException here; the credentials are
				// already stored, but result stays false.
				if (!TextUtils.isEmpty(remoteStop)) {
					applyRemoteStop(Integer.valueOf(remoteStop));
				}
				result = true;
				final String log = "\u6b63\u5e38\u7d42\u4e86:"
						+ map.get("access_key_id") + ", "
						+ map.get("secret_access_key") + ","
						+ map.get("session_token") + ", "
						+ map.get("expiration")
						+ ", " + map.get("remote_stop");
				Logger.info();
			} else if (9999 == statusCode) {
				// 9999の場合はリモートストップを適用する
				applyRemoteStop(-1);
			} else {
				// その他のステータスコードの場合
				final String log = "\u7570\u5e38\u7d42\u4e86 statusCode:"
						+ map.get("status_code") + ", Message:"
						+ map.get("message");
				Logger.info();
			}
		} catch (final JSONException e) {
			// Every failure path reports the exception and leaves result false.
			final String tmp = "JSONException" + e.getMessage();
			Logger.error();
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);

		} catch (final NullPointerException e) {
			final String tmp = "NullPointerException" + e.getMessage();
			Logger.error();
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		} catch (final IOException e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		} catch (final Exception e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		}

		return result;
	}
}
