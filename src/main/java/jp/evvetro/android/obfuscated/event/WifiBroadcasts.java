/*
 * Sends the app's Wi-Fi visit events as broadcasts to its own package, with a debug log before
 * each send. Tag visits and plain Wi-Fi visits use two separate intent actions. The event kind,
 * arrive, visit or depart, is carried only by the key of the extra, so a receiver must check which
 * key is present. Each public method pairs one key with one sender.
 */
package jp.evvetro.android.obfuscated.event;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.obfuscated.util.Logger;

public final class WifiBroadcasts {
	/**
	 * The parameter named action is the extra key under which the visit is stored, not the intent
	 * action.
	 */
	private static void sendTagBroadcast(Context context, String action, PPWifiTagVisit visitInfo) {
		Intent intent = new Intent();
		intent.setAction("jp.evvetro.android.WIFI_TAG");
		intent.putExtra(action, visitInfo);
		intent.setPackage(context.getPackageName());

        Logger.logDebug();
		context.sendBroadcast(intent);
	}

	private static void sendWifiBroadcast(Context context, String action, PPWifiVisit visitInfo) {
		Intent intent = new Intent();
		intent.setAction("jp.evvetro.android.WIFI");
		intent.putExtra(action, visitInfo);
		intent.setPackage(context.getPackageName());

        Logger.logDebug();
		context.sendBroadcast(intent);
	}

	public static void onTagArrive(Context context, PPWifiTagVisit tagVisit) {
		sendTagBroadcast(context, "ppsdk_action_wifi_tag_arrive", tagVisit);
	}

	public static void onWifiArrive(Context context, PPWifiVisit wifiVisit) {
		sendWifiBroadcast(context, "ppsdk_action_wifi_arrive", wifiVisit);
	}

	public static void onTagVisit(Context context, PPWifiTagVisit tagVisit) {
		sendTagBroadcast(context, "ppsdk_action_wifi_tag_visit", tagVisit);
	}

	public static void onWifiVisit(Context context, PPWifiVisit wifiVisit) {
		sendWifiBroadcast(context, "ppsdk_action_wifi_visit", wifiVisit);
	}

	public static void onTagDepart(Context context, PPWifiTagVisit tagVisit) {
		sendTagBroadcast(context, "ppsdk_action_wifi_tag_depart", tagVisit);
	}

	public static void onWifiDepart(Context context, PPWifiVisit wifiVisit) {
		sendWifiBroadcast(context, "ppsdk_action_wifi_depart", wifiVisit);
	}
}
