package jp.evvetro.android.obfuscated.repository;

import android.content.Context;
import android.location.Location;

import java.util.List;

import jp.evvetro.android.obfuscated.model.GeoArea;

/**
 * Contract for storing and looking up GeoArea records. Every method takes a Context as its first
 * argument, so callers supply one on each call.
 */
public interface BeaconRepository {
    /**
     * 近くのジオエリアを検出する
     * @param context アプリケーションコンテキスト
     * @param location 現在地
     * @return マッチしたジオエリアのリスト（0..N件）
     */
    List<GeoArea> findNearby(Context context, Location location);
    /**
     * 複数GeoAreaを一括保存
     * @param context {@link Context}
     * @param geoAreas {@link jp.evvetro.android.obfuscated.model.GeoArea GeoArea}のリスト
     * @return 成否
     */
    boolean savePlaces(Context context, List<GeoArea> geoAreas);

    /**
     * 全GeoAreaを消去
     * @param context {@link Context}
     * @return 成否
     */
    boolean clearPlaces(Context context);

    /**
     * GeoAreaの検出準備ができているか
     * @param context {@link Context}
     * @return {@link Boolean}
     */
    boolean isReady(Context context);

    /**
     * GeoAreaの件数を取得する
     * @param context {@link Context}
     * @return {@link Integer}
     */
    int countPlaces(Context context);

    /**
     * 1つのGeoAreaを取得する
     * @param context {@link Context}
     * @param areaId {@link Integer}
     * @return {@link GeoArea}
     */
    GeoArea findPlace(Context context, int areaId);
}
