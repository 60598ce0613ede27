/*
 * Fetches geoarea_list.json.gz from the geoarea folder on S3, parses its area list, and replaces
 * the stored geoareas when the server's created time differs from the last one saved.
 * fetchGeoareas handles the token, signing, request and created-time comparison. saveGeoareas
 * builds a tag id to name map from the tags field and has parseGeoareas turn the data field into
 * GeoArea objects, with parseCoordinateList and buildTags filling in locations and tags. It then
 * checks the stores and hands the list to NearbySpotFinder. The created time is written to
 * preferences only after a successful save, so a failed save is attempted again on the next fetch.
 */
package jp.evvetro.android.obfuscated.remote;

import android.content.Context;
import android.net.ParseException;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.evvetro.android.obfuscated.repository.BeaconEntryStore;
import jp.evvetro.android.obfuscated.repository.BeaconRepository;
import jp.evvetro.android.obfuscated.repository.TagStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.model.GeoArea;
import jp.evvetro.android.obfuscated.model.GeoAreaLocation;
import jp.evvetro.android.obfuscated.model.GeoAreaTag;
import jp.evvetro.android.obfuscated.network.S3Helper;
import jp.evvetro.android.obfuscated.json.JsonMapper;
import jp.evvetro.android.obfuscated.database.NearbySpotFinder;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.factory.GeoAreaFactory;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.JsonUtils;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.ManifestFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ジオエリア定義取得・解析・保存クラス。
 * S3 から取得した JSON データを解析し、
 * ジオエリアデータを保存する。
 */
public final class GeoareaFetcher extends ApiRequestBase {

	// ========================================
	// メソッド
	// ========================================

	/**
	 * コンストラクタ。
	 * @param context アプリケーションコンテキスト
	 */
	public GeoareaFetcher(final Context context) {
		super(context);
	}

	/**
	 * JSON タグリストを GeoAreaTag オブジェクトリストに変換する。
	 * @param areaId ジオエリア ID
	 * @param tagList JSON タグ ID リスト
	 * @param nameMap タグ ID→タグ名マップ
	 * @return 構築された GeoAreaTag リスト
	 * @throws JSONException JSON パースエラー
	 */
	private static List<GeoAreaTag> buildTags(final int areaId, 
			final JSONArray tagList, final HashMap<String, String> nameMap) 
					throws JSONException {
		final List<GeoAreaTag> tags = new ArrayList<GeoAreaTag>();
		final int length = tagList.length();
		// Produces one tag per array entry, in array order, each tied to the given areaId.
		for (int i = 0; i < length; i++) {
			final GeoAreaTag tag = new GeoAreaTag();
			tag.areaId = areaId;
			// Each entry must be a string; any other JSON type throws ClassCastException, which
			// the general catch in saveGeoareas handles.
			tag.tagId = (String)tagList.get(i);
			// An id missing from the tags list gives a tag with a null tagName; the tag is not
			// skipped.
			tag.tagName = nameMap.get(tagList.get(i));
			tags.add(tag);
		}
		return tags;
	}

	/**
	 * JSON テキストから GeoArea リストをパースする。
	 * @param data JSON テキストデータ
	 * @param nameMap タグ ID→タグ名マップ
	 * @return 構築された GeoArea リスト
	 * @throws JSONException JSON パースエラー
	 */
	private List<GeoArea> parseGeoareas( 
			final String data, final HashMap<String, String> nameMap) 
					throws JSONException {
		// A missing key or wrong type below throws JSONException and aborts the whole list, while
		// the three checks that follow drop only the single entry.
		final JSONArray jObjList = new JSONArray(data);
		final List<GeoArea> areas = new ArrayList<GeoArea>();
		final int length = jObjList.length();
		for (int i = 0; i < length; i++) {
			final JSONObject jObj = jObjList.getJSONObject(i);
			// geoarea_detail is read before the id check, so even an entry that would be skipped
			// must carry it.
			final JSONObject detail = jObj.getJSONObject("geoarea_detail");
			final int areaId = parseIntOrZero(jObj.getString("geoarea_id"));
			// Both "abc" and "0" give 0 here, and the entry is skipped.
			if (0 == areaId) {
				continue;
			}
			final List<GeoAreaLocation> locations = parseCoordinateList(detail, areaId);
			// A non-numeric radius makes parseCoordinateList return null, which drops this area.
			if (null == locations) {
				continue;
			}
			final JSONArray tagList = jObj.getJSONArray("geoarea_tags");
			// Areas with an empty tag list are dropped.
			if (0 == tagList.length()) {
				continue;
			}
			final GeoArea area = new GeoArea();
			area.locations = locations;
			area.tags = buildTags(areaId, tagList, nameMap);
			area.areaId = areaId;
			area.areaType = jObj.getInt("area_type");
			area.name = jObj.getString("name");
			area.shapeType = jObj.getInt("shape_type");
			// Only shape type 2 reads the outline_top_coordinate box; other shapes leave the four
			// bound fields unset here.
			if (2 == area.shapeType) {
				final JSONObject otc = detail.getJSONObject("outline_top_coordinate");
				final JSONObject ne = otc.getJSONObject("north_east");
				area.northEastLat = JsonUtils.parseDouble(ne.getString("latitude"));
				area.northEastLon = JsonUtils.parseDouble(ne.getString("longitude"));
				final JSONObject sw = otc.getJSONObject("south_west");
				area.southWestLat = JsonUtils.parseDouble(sw.getString("latitude"));
				area.southWestLon = JsonUtils.parseDouble(sw.getString("longitude"));
			}
			areas.add(area);
		}
		return areas;
	}

	/**
	 * 座標リストをパースして GeoAreaLocation リストに変換する。
	 * @param detail ジオエリア詳細 JSON オブジェクト
	 * @param areaId ジオエリア ID
	 * @return 構築された GeoAreaLocation リスト。radius 不正の場合は null
	 * @throws JSONException JSON パースエラー
	 */
	private List<GeoAreaLocation> parseCoordinateList(
			final JSONObject detail, final int areaId) throws JSONException {
		final String radiusKey = "radius";
		// The radius is read once per area and copied to every location. "50" gives 50 and "abc"
		// gives -1 and a null result; a literal "-1" also returns null because it equals the
		// failure value.
		final int radius = parseIntOrMinusOne(detail.getString(radiusKey));
		if (-1 == radius) {
			// 半径が数値でない場合
			return null;
		}
		// An empty coordinate_list yields an empty list rather than null, so the area is still
		// kept.
		final List<GeoAreaLocation> locations = new ArrayList<GeoAreaLocation>();
		final JSONArray cList = detail.getJSONArray("coordinate_list");
		final int length = cList.length();
		// Locations keep the array order; num is stored as given and is not used to sort or check
		// for duplicates.
		for (int i = 0; i < length; i++) {
			final JSONObject cObj = cList.getJSONObject(i);
			final GeoAreaLocation location = new GeoAreaLocation();
			location.areaId = areaId;
			location.locationNum = cObj.getInt("num");
			location.latitude = JsonUtils.parseDouble(cObj.getString("latitude"));
			location.longitude = JsonUtils.parseDouble(cObj.getString("longitude"));
			location.radius = radius;
			locations.add(location);
		}
		return locations;
	}

	/**
	 * タグ名マッピング付きで全ジオエリアを保存する。
	 * <ol>
	 *   <li>JSON からジオエリアデータをパース</li>
	 *   <li>ストアの状態を確認</li>
	 *   <li>新データを NearbySpotFinder で保存</li>
	 * </ol>
	 * @param allResultMap タグ ID、タグ名、ジオエリアデータを含む HashMap
	 * @return true=保存成功、false=保存失敗（準備未完了）
	 */
	private boolean saveGeoareas(final HashMap<String, String> allResultMap) {
		boolean result = false;
		try {
			// tags and data hold JSON array text. Each tag object supplies an id and a name, and a
			// repeated id keeps the last name.
			final JSONArray tags = new JSONArray(allResultMap.get("tags"));
			// tagsを元にHashMapを生成
			final HashMap<String, String> nameMap = new HashMap<String, String>();
			final int length = tags.length();
			for (int i=0; i < length; i++) {
				final JSONObject tag = tags.getJSONObject(i);
				nameMap.put(tag.getString("id"), tag.getString("name"));
			}
			// Parsing finishes before clearPlaces is called, so a parse failure returns false
			// without reaching any store.
			final List<GeoArea> list = parseGeoareas(allResultMap.get("data"), nameMap);
			final BeaconRepository discarder = GeoAreaFactory
					.openGeoAreaReader(appContext);
			// The readiness check runs only after clearPlaces returns true. A null reader or a
			// false return skips the check and goes straight to saveNearbySpots.
			if (null != discarder && discarder.clearPlaces(appContext)) {
				// 各ストアの準備がすべて整っていない場合は保存しない
				boolean ready = false;
				if (null != appContext) {
					final BeaconRepository areaWriter = GeoAreaFactory
							.openGeoAreaWriter(appContext);
					if (null != areaWriter) {
						final boolean areaReady = areaWriter.isReady(appContext);
						final TagStore tagWriter = GeoAreaFactory
								.openGeoAreaTagWriter(appContext);
						if (null != tagWriter) {
							final boolean tagReady = tagWriter.hasTags(appContext);
							final BeaconEntryStore locationWriter = GeoAreaFactory
									.openGeoAreaLocationWriter(appContext);
							if (null != locationWriter) {
								final boolean locReady = locationWriter.hasEntries(appContext);
								// Saving needs all three writers open and each one reporting
								// ready; a null Context or a null writer leaves ready false.
								ready = areaReady && tagReady && locReady;
							}
						}
					}
				}
				// This returns false after clearPlaces has already been called.
				if (!ready) {
					return result;
				}
			}
			// The outcome of saving the parsed list becomes the method's result.
			result = NearbySpotFinder
					.saveNearbySpots(appContext, list);
		} catch (final JSONException e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			result = false;
		} catch (final ParseException e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			result = false;
		} catch (final Exception e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			result = false;
		}
		return result;
	}

	/**
	 * 文字列を整数にパースする。失敗時は 0 を返す。
	 * @param target パース対象文字列
	 * @return パースした整数値。失敗時は 0
	 */
	private static int parseIntOrZero(final String target) {
		// Integer.parseInt rejects null, blanks and decimals with NumberFormatException, so each
		// of those gives 0 after an error report; "12" gives 12.
		int value = 0;
		try {
			value = Integer.parseInt(target);
		} catch (final NumberFormatException e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		}
		return value;
	}

	/**
	 * 文字列を整数にパースする。失敗時は -1 を返す。
	 * @param target パース対象文字列
	 * @return パースした整数値。失敗時は -1
	 */
	private static int parseIntOrMinusOne(final String target) {
		// Same rules with -1 as the failure value: "7" gives 7, and "7.5" gives -1.
		int value = -1;
		try {
			value = Integer.parseInt(target);
		} catch (final NumberFormatException e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
		}
		return value;
	}

	/**
	 * S3 からジオエリア定義一覧を取得し、保存する。
	 * 取得した JSON の作成日時でキャッシュ有効性を判定し、
	 * 作成日時が変更されている場合のみ保存する。
	 * @return true=取得成功、false=取得失敗
	 */
	public final boolean fetchGeoareas() {

		// フラグが立っていない場合のみトークン確認と認証ヘッダー付与を行う
		if (!ManifestFlags.isS3AuthDisuse(appContext)) {
			// A failed token renewal returns false before the URL or request is built.
			if (!super.hasValidToken()) {
				final TokenFetcher token = new TokenFetcher(appContext);
				if (!token.fetchToken()) {
					return false;
				}
			}

			this.addAuthHeaders("geoarea", "geoarea_list.json.gz");
		}

		// With a null appKey the url field keeps its previous value.
		if (null != appKey) {
			this.url = S3Helper.buildUrl(
					appKey, "geoarea",
					"geoarea_list.json.gz", uuid);
		}

		boolean result = false;
		HashMap<String, String> resultMap = new HashMap<String, String>();
		try {
			// ジオエリア呼び出し
			final String tmp = super.httpClient.request(this.headers, null, this.url);
			// An empty response leaves resultMap empty, so statusCode stays 0 and the call returns
			// false.
			if (!TextUtils.isEmpty(tmp)) {
				final JSONObject json = new JSONObject(tmp);
				resultMap = JsonMapper.toMap(json);
			}
			int statusCode = 0;
			if (!TextUtils.isEmpty(
					resultMap.get("status_code"))) {
				try {
					// A non-numeric status_code is reported and treated as 0.
					statusCode = Integer.parseInt(
							resultMap.get("status_code"));
				} catch (final NumberFormatException e) {
					final Exception ex = ExceptionConverter.toException(e);
					EventTracker.reportError(appContext, ex);
					statusCode = 0;
				}
			}
			// Only status 2000 goes on to the created-time comparison and save.
			if (2000 == statusCode) {
				// 前回保存時の作成日時と比較
				final long oldCreateDate = 
					PrefsHelper.getLong(
							appContext, 
							"pp_logs_data", 
							"geoarea_list_created_date"
						);
				final String newCreateDate = resultMap.get("created");
				// created is parsed with a space-separated pattern that has none of the T and Z
				// used for the token expiration.
				final long parseCreatedDate = DateHelper.parseMillis(
						newCreateDate, "yyyy-MM-dd HH:mm:ss");
				// Equal times mean the stored geoareas already match this list, so nothing is
				// parsed or saved.
				if (oldCreateDate == parseCreatedDate) {
					// ジオエリア更新日時が同じ場合
					// ここでは完了。
					result = true;
				} else {
					// On success the same created string is parsed again with the same pattern and
					// stored, so the next fetch of an unchanged list takes the equal-times branch.
					if (saveGeoareas(resultMap)) {
						// ジオエリア更新日時を更新
						PrefsHelper.putLong(
							appContext, 
							"pp_logs_data", 
							"geoarea_list_created_date", 
							DateHelper.parseMillis(
									newCreateDate, "yyyy-MM-dd HH:mm:ss")
						);
						result = true;
					} else {
						// ジオエリアの保存に失敗
						result = false;
					}
				}
			} else {
				result = false;
			}
		} catch (final ParseException e) {
			// Every catch branch reports the exception and returns false; the branches differ only
			// in the log call that comes first.
			final String tmp = "ParseException" + e.getMessage();
			Logger.error();
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			result = false;
		} catch (final JSONException e) {
			final String tmp = "JSONException" + e.getMessage();
			Logger.error();
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			result = false;
		} catch (final NullPointerException e) {
			final String tmp = "NullPointerException" + e.getMessage();
			Logger.error();
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			result = false;
		} catch (final IOException e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			result = false;
		} catch (final Exception e) {
			final Exception ex = ExceptionConverter.toException(e);
			EventTracker.reportError(appContext, ex);
			result = false;
		}
		return result;
	}

}
