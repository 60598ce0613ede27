/*
 * Declares the WiFi callbacks an app implements by subclassing: arrive, sighting and depart, each
 * in a tag form that receives a PPWifiTagVisit and a plain network form that receives a
 * PPWifiVisit.
 */
package jp.evvetro.android;

import android.content.Context;

import jp.evvetro.android.tasks.PPSdkApiReceiver;

/**
 * WiFi関連のイベント通知を受け取るリスナーです。
 */
public abstract class PPWifiListener extends PPSdkApiReceiver {

    public PPWifiListener() {
    }

	/**
	 * The tag visit passed here links back through getPpWifiVisit to the network visit that
	 * carried it.
	 */
	public abstract void onWifiTagArrive(Context context, PPWifiTagVisit ppWifiTagVisit);

	public abstract void onWifiTagSighting(Context context, PPWifiTagVisit ppWifiTagVisit);

	public abstract void onWifiTagDepart(Context context, PPWifiTagVisit ppWifiTagVisit);

    public abstract void onWifiArrive(Context context, PPWifiVisit ppWifiVisit);

    public abstract void onWifiSighting(Context context, PPWifiVisit ppWifiVisit);

    public abstract void onWifiDepart(Context context, PPWifiVisit ppWifiVisit);
}
