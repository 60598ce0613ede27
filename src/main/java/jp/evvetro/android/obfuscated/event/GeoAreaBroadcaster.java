/*
 * Sends geofence area arrival and departure results as broadcasts to the app's own package. Both
 * use one intent action, and the key of the extra tells the two events apart. From API 23 on, each
 * send first checks the fine location permission. When it is denied, the send turns geofencing off
 * through SdkController instead of broadcasting.
 */
package jp.evvetro.android.obfuscated.event;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import jp.evvetro.android.PPGeoAreaResult;
import jp.evvetro.android.obfuscated.control.SdkController;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.log.EventTracker;

/**
 * ジオエリアに関するブロードキャストを送信するためのユーティリティクラスです。
 */
public final class GeoAreaBroadcaster {

	/**
	 * From API 23 on, a denied fine location permission disables geofencing through SdkController and
	 * suppresses the broadcast. Below API 23 it is always sent.
	 */
	private static void sendGeoAreaBroadcast(Context context, String action, PPGeoAreaResult geoAreaResult) {

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				int permissionChecked = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);

				if (permissionChecked == PackageManager.PERMISSION_DENIED) {
					SdkController.getInstance().disableGeoarea(context);
					return;
				}
			} catch (Exception ex) {
				EventTracker.reportError(context, ExceptionConverter.toException(ex));
			}
		}

		Intent intent = new Intent();
		intent.setAction("jp.evvetro.android.GEOAREA");
		// This key is the only difference between an arrival broadcast and a departure broadcast.
		intent.putExtra(action, geoAreaResult);
		intent.setPackage(context.getPackageName());

		context.sendBroadcast(intent);
	}

	public static void onGeoAreaAt(Context context, PPGeoAreaResult geoAreaResult) {
		sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_at", geoAreaResult);
	}

	public static void onGeoAreaLeft(Context context, PPGeoAreaResult geoAreaResult) {
		sendGeoAreaBroadcast(context, "ppsdk_action_geo_area_left", geoAreaResult);
	}
}
