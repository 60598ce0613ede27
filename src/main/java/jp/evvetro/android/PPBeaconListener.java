package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

/**
 * Beaconの状態変化を監視するためのリスナクラス
 */
public abstract class PPBeaconListener extends PPSdkApiReceiver {

    /**
     * Beaconの到着を通知します
     *
     * @param context コンテキスト
     * @param beaconVisit 訪問情報
     */
    public abstract void onBeaconArrive(Context context, PPiBeaconVisit beaconVisit);

    /**
     * Beaconの離脱を通知します
     *
     * @param context コンテキスト
     * @param beaconVisit 訪問情報
     */
    public abstract void onBeaconDepart(Context context, PPiBeaconVisit beaconVisit);

    /**
     * Beaconの発見を通知します
     *
     * @param context コンテキスト
     * @param beaconVisit 訪問情報
     */
    public abstract void onBeaconSighting(Context context, PPiBeaconVisit beaconVisit);

    /**
     * BeaconTagの到着を通知します
     *
     * @param context コンテキスト
     * @param beaconTagVisit 訪問情報
     */
    public abstract void onBeaconTagArrive(Context context, PPiBeaconTagVisit beaconTagVisit);

    /**
     * BeaconTagの離脱を通知します
     *
     * @param context コンテキスト
     * @param beaconTagVisit 訪問情報
     */
    public abstract void onBeaconTagDepart(Context context, PPiBeaconTagVisit beaconTagVisit);

    /**
     * BeaconTagの発見を通知します
     *
     * @param context コンテキスト
     * @param beaconTagVisit 訪問情報
     */
    public abstract void onBeaconTagSighting(Context context, PPiBeaconTagVisit beaconTagVisit);

}
