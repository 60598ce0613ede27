/*
 * Base for the S3 fetchers. The constructor loads the app key and UUID from the DeviceIdentity
 * singleton and keeps one Context and one RequestManager in static fields that every subclass
 * instance shares. A subclass checks hasValidToken, calls addAuthHeaders to fill the headers list,
 * sets url, then sends headers or requestBodies through httpClient. The expiry check and the
 * signature both read credentials from DeviceIdentity, so when TokenFetcher writes new values
 * there, the next check or header build sees them.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.RequestManager;
import jp.evvetro.android.obfuscated.network.S3Helper;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;

/**
 * サーバー API リクエストの基底クラス。
 * HTTP リクエストの構築、S3 認証ヘッダーの付与、有効期限チェックなどの共通処理を提供する。
 * @see jp.evvetro.android.obfuscated.remote.GeoareaFetcher
 * @see jp.evvetro.android.obfuscated.remote.AppConfigFetcher
 */
public abstract class ApiRequestBase {

	// ========================================
	// フィールド
	// ========================================

	/** アプリケーションコンテキスト */
	protected static Context appContext;
	/** アプリ認証キー */
	public String appKey;
	/** エンドポイント URL */
	public String url;
	/** HTTP ヘッダーリスト */
	public ArrayList<Pair<String, String> > headers;
	/** UUID デバイス識別子 */
	protected String uuid;
	/** HTTP リクエストボディリスト */
	public ArrayList<String> requestBodies;

	/** HTTP クライアントインスタンス */
	protected static RequestManager httpClient;
	/** 直近の HTTP レスポンスボディ */
	private String responseBody;
	/** タグ ID (S3 パスのサブディレクトリ) */
	private String tagId;

	// ========================================
	// メソッド
	// ========================================

	public ApiRequestBase(final Context aContext) {
		// appContext is static, so a null argument keeps the Context set by an earlier instance
		// rather than clearing it.
		if (null != aContext) {
			appContext = aContext;
		}
		// appKey and uuid are copied once here; later reassignments in DeviceIdentity do not reach
		// this instance.
		this.appKey = DeviceIdentity.getInstance(appContext).appAuthKey;
		this.requestBodies = new ArrayList<String>();
		this.headers = new ArrayList<Pair<String, String> >();
		this.uuid = DeviceIdentity.getInstance(appContext).getUuid();
		// The client is created on the first construction and then reused by every subclass.
		if (null == httpClient) {
			httpClient = RequestManager.getInstance(appContext);
		}
	}

	/**
	 * セッショントークンが有効か確認する。
	 * @return true=有効期限が 10 分以上残っている
	 */
	protected static boolean hasValidToken() {

		final DeviceIdentity di = DeviceIdentity.getInstance(appContext);

		// A missing or empty part of the credential set counts as invalid, which sends callers to
		// TokenFetcher.
		if (TextUtils.isEmpty(di.accessKeyId)
				|| TextUtils.isEmpty(di.secretAccessKey)
				|| TextUtils.isEmpty(di.sessionToken)) {
			return false;
		}

		long expiration = 0L;
		try {
			expiration = DateHelper.parseMillis(di.expiration, "yyyy-MM-dd'T'HH:mm:ss'Z'");
		} catch (final Exception e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			// An unparsable expiration stays 0, so the difference below is negative and the token
			// is treated as expired.
			expiration = 0L;
		}

		long current = 0L;
		try {
			final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			current = calendar.getTime().getTime();
		} catch (final Exception e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		}

		// Valid only with at least 600000 ms (10 minutes) left. For an expiry of 12:00:00Z,
		// 11:50:00 gives 600000 and true, while 11:50:01 gives 599000 and false.
		if ((10 * 60 * 1000) <= (expiration - current)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * HTTP レスポンスボディを設定する。
	 * @param body レスポンスボディ文字列
	 */
	protected final void setResponseBody(String body) {
		this.responseBody = body;
	}

	/**
	 * S3 認証ヘッダー（Authorization, x-amz-security-token, Date, Cache-Control）を追加する。
	 * @param folder キャッシュ階層名 (S3 リソースロケーション)
	 * @param fileName 認証対象ファイル名
	 */
	protected final void addAuthHeaders(final String folder, final String fileName) {
		// Signing uses whatever credentials DeviceIdentity holds right now, so callers check or
		// renew the token before calling this.
		final DeviceIdentity di = DeviceIdentity.getInstance(appContext);
		final String accessKeyId = di.accessKeyId;
		final String secretAccessKey = di.secretAccessKey;
		final String token = di.sessionToken;

		final String date = DateHelper.nowString();
		final String auth = S3Helper.sign(appContext, appKey, 
				folder, fileName, accessKeyId, secretAccessKey, token);
		// The Authorization value has the form "AWS <accessKeyId>:<signature>". Headers are
		// appended to the existing list, so a second call on the same instance adds a second set.
		this.headers.add(new Pair<String, String>("Authorization", "AWS " + accessKeyId + ":" + auth));
		this.headers.add(new Pair<String, String>("x-amz-security-token", token));
		this.headers.add(new Pair<String, String>("Date", date));
		this.headers.add(new Pair<String, String>("Cache-Control", "no-cache, no-store"));

	}

	/**
	 * タグ ID を設定する。
	 * @param tagId タグ ID
	 */
	protected final void setTagId(final String tagId) {
		this.tagId = tagId;
	}

	/**
	 * S3 パスのサブディレクトリ (タグ ID) を取得する。
	 * @return タグ ID
	 */
	protected final String getSubDirectory() {
		return tagId;
	}

	/**
	 * HTTP レスポンスボディを取得する。
	 * @return レスポンスボディ文字列
	 */
	protected final String getResponseBody() {
		return responseBody;
	}

}
