/*
 * Sends the app's beacon visit events as broadcasts to its own package. Tag visits and plain
 * beacon visits use two separate intent actions. The event kind, arrive, visit or depart, is
 * carried only by the key of the extra, so a receiver must check which key is present to tell the
 * events apart. Each public method pairs one key with one of the two senders.
 */
package jp.evvetro.android.obfuscated.event;

import android.content.Context;
import android.content.Intent;

import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

/**
 * ビーコンのブロードキャストを送信するためのユーティリティクラスです。
 */
public final class BeaconBroadcasts {
	/**
	 * The parameter named action is used as the extra key, not as the intent action. setPackage
	 * limits delivery to receivers in the calling app's package.
	 */
	private static void sendTagBroadcast(Context context, String action, PPiBeaconTagVisit visitInfo) {
		Intent intent = new Intent();
		intent.setAction("jp.evvetro.android.BEACON_TAG");
		intent.putExtra(action, visitInfo);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	private static void sendBeaconBroadcast(Context context, String action, PPiBeaconVisit visitInfo) {
		Intent intent = new Intent();
		intent.setAction("jp.evvetro.android.BEACON");
		intent.putExtra(action, visitInfo);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	public static void onTagArrive(Context context, PPiBeaconTagVisit tagVisit) {
		sendTagBroadcast(context, "ppsdk_action_beacon_tag_arrive", tagVisit);
	}

	public static void onBeaconArrive(Context context, PPiBeaconVisit beaconVisit) {
		sendBeaconBroadcast(context, "ppsdk_action_beacon_arrive", beaconVisit);
	}

	public static void onTagVisit(Context context, PPiBeaconTagVisit tagVisit) {
		sendTagBroadcast(context, "ppsdk_action_beacon_tag_visit", tagVisit);
	}

	public static void onBeaconVisit(Context context, PPiBeaconVisit beaconVisit) {
		sendBeaconBroadcast(context, "ppsdk_action_beacon_visit", beaconVisit);
	}

	public static void onTagDepart(Context context, PPiBeaconTagVisit tagVisit) {
		sendTagBroadcast(context, "ppsdk_action_beacon_tag_depart", tagVisit);
	}

	public static void onBeaconDepart(Context context, PPiBeaconVisit beaconVisit) {
		sendBeaconBroadcast(context, "ppsdk_action_beacon_depart", beaconVisit);
	}
}
