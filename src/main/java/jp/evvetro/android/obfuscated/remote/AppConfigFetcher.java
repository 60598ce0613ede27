/*
 * Downloads app_config.json.gz from the app's S3 root, signing the request unless the manifest
 * flag turns signing off. On status 2000 it writes the detection limit and polygon switch into the
 * pp_app_config preferences. The stored created value acts as a version mark: when the server's
 * value equals it, nothing is rewritten and the call still succeeds.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashMap;

import jp.evvetro.android.obfuscated.config.ServerConfig;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.network.S3Helper;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.ManifestFlags;

import org.json.JSONObject;

/**
 * サーバー由来の操作変数定義 (app_config.json.gz) を取得するクラス。
 * サーバーから定義ファイルを取得し、ローカルの操作変数と比較して差分(created のみ)があるか判定する。
 * S3 パスフォーマットで URL を自動構築し、作成日時 (created) でキャッシュ有効性を判定する。
 */
public final class AppConfigFetcher extends ApiRequestBase {

	/**
	 * コンストラクタ。
	 * @param context アプリケーションコンテキスト
	 */
	public AppConfigFetcher(final Context context) {
		super(context);
	}

	/**
	 * サーバー設定の取得を実行する。設定の取得に成功した場合は true を返す。
	 * <ol>
	 *   <li>セッショントークンの有効性を確認し、必要に応じて再取得</li>
	 *   <li>設定ファイル名を "app_config.json.gz" として設定</li>
	 *   <li>JSON をパースして ServerConfig オブジェクトに変換</li>
	 *   <li>作成日時 (created) が変わっていれば設定を保存</li>
	 * </ol>
	 *
	 * @return true=設定取得成功 (更新の有無を問わない)、false=取得失敗
	 */
	public final boolean fetchAppConfig() {

		// フラグが立っていない場合のみトークン確認と認証ヘッダー付与を行う
		if (!ManifestFlags.isS3AuthDisuse(appContext)) {
			// A failed token refresh ends the call before any URL or request is built.
			if (!super.hasValidToken()) {
				final TokenFetcher token = new TokenFetcher(appContext);
				if (!token.fetchToken()) {
					return false;
				}
			}

			// The null folder here matches the null folder passed to buildUrl below, so the
			// signature and the URL name the same object.
			this.addAuthHeaders(null, "app_config.json.gz");
		}

		boolean result = false;
		try {
			// With a null appKey the url field keeps its previous value.
			if (null != appKey) {
				this.url = S3Helper.buildUrl(appKey, null, "app_config.json.gz", uuid);
			}

			// 操作変数の情報要求
			HashMap<String, String> map = new HashMap<String, String>();
			// When signing is off, a fresh instance sends the empty header list created by the
			// constructor.
			final String tmp = super.httpClient.request(this.headers, null, this.url);
			if (!TextUtils.isEmpty(tmp)) {
				final JSONObject json = new JSONObject(tmp);
				map = JsonMapper.toMap(json);
				final ServerConfig info = new ServerConfig(map);
				// A missing created value, or any status other than 2000, leaves the result false
				// and the stored settings untouched.
				if (null == info.getCreated()) {
					result = false;
				} else if (2000 != info.getStatus()) {
					result = false;
				} else {
					final String oldInfo = PrefsHelper.getString(
							appContext, 
							"pp_app_config", 
							"pp_created"
						);
					// The comparison is a plain string match against the last stored created
					// value, with no date parsing.
					if (info.getCreated().equals(oldInfo)) {
						// 作成日時が前回と同じ場合は保存しない
						result = true;
					} else {
						// 取得した設定を保存する
						PrefsHelper.putInt(
								appContext, 
								"pp_app_config", 
								"pp_status_code", 
								2000
							);
						PrefsHelper.putString(
								appContext, 
								"pp_app_config", 
								"pp_created", 
								info.getCreated()
							);
						PrefsHelper.putInt(
								appContext, 
								"pp_app_config", 
								"pp_geoarea_detect_limit", 
								info.getGeoareaDetectLimit()
							);
						PrefsHelper.putBoolean(
								appContext, 
								"pp_app_config", 
								"pp_geoarea_polygon_enable", 
								info.isPolygonEnabled()
							);
						// The enable flag is derived from the limit itself: a limit of 5 stores
						// true, and 0 or a negative value stores false.
						PrefsHelper.putBoolean(
								appContext, 
								"pp_app_config", 
								"pp_geoarea_detect_limit_enable", 
								0 < info.getGeoareaDetectLimit()
							);
						
						result = true;
					}
				}
			}
		} catch (final Exception e) {
			// JSON, network and mapping failures all end here and return false after being
			// reported.
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		}

		return result;
	}

}
