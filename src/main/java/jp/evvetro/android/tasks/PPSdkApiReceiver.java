/*
 * Turns one broadcast into one listener call. onReceive maps the action to an extra-name prefix,
 * finds the first of the arrive, visit and depart extras that is set, and passes its index and
 * value to dispatch. dispatch picks the callback from the receiver's listener interface and the
 * prefix.
 */
package jp.evvetro.android.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.Serializable;

import jp.evvetro.android.PPBeaconListener;
import jp.evvetro.android.PPWifiListener;
import jp.evvetro.android.PPWifiTagVisit;
import jp.evvetro.android.PPWifiVisit;
import jp.evvetro.android.PPiBeaconTagVisit;
import jp.evvetro.android.PPiBeaconVisit;

/**
 * Parent of the app's listeners. Takes the SDK's beacon and Wi-Fi broadcasts (BeaconBroadcasts,
 * WifiBroadcasts): the action tells beacon, beacon tag, Wi-Fi or Wi-Fi tag, the one extra present
 * tells arrive, visit (sighting) or depart, and the listener's callback for it is called.
 */
public abstract class PPSdkApiReceiver extends BroadcastReceiver {

	private static final String[] EVENTS = { "_arrive", "_visit", "_depart" };

	@Override
	public void onReceive(Context context, Intent intent) {
		// String.valueOf turns a null action into "null", which matches no case and returns, so
		// the switch never sees null.
		String action = String.valueOf(intent.getAction());
		String prefix;
		switch (action) {
			case "jp.evvetro.android.BEACON":
				prefix = "ppsdk_action_beacon";
				break;
			case "jp.evvetro.android.BEACON_TAG":
				prefix = "ppsdk_action_beacon_tag";
				break;
			case "jp.evvetro.android.WIFI":
				prefix = "ppsdk_action_wifi";
				break;
			case "jp.evvetro.android.WIFI_TAG":
				prefix = "ppsdk_action_wifi_tag";
				break;
			default:
				return;
		}
		// Extras are checked in EVENTS order and only the first one present is dispatched, so a
		// broadcast carrying both arrive and depart extras reports arrive only. The loop index is
		// the event code that dispatch expects.
		for (int event = 0; event < EVENTS.length; event++) {
			Serializable value = intent.getSerializableExtra(prefix + EVENTS[event]);
			if (value != null) {
				dispatch(context, prefix, event, value);
				return;
			}
		}
	}

	/**
	 * event: 0 arrive, 1 sighting, 2 depart.
	 */
	private void dispatch(Context context, String prefix, int event, Serializable value) {
		// A receiver that implements neither listener, or only the one that does not match the
		// prefix, gets no call, so a beacon listener ignores Wi-Fi broadcasts.
		if (this instanceof PPBeaconListener && prefix.equals("ppsdk_action_beacon")) {
			PPBeaconListener listener = (PPBeaconListener) this;
			// The cast assumes the extra holds the visit type for this action; a different
			// Serializable would throw ClassCastException here.
			PPiBeaconVisit visit = (PPiBeaconVisit) value;
			if (event == 0) {
				listener.onBeaconArrive(context, visit);
			} else if (event == 1) {
				listener.onBeaconSighting(context, visit);
			} else {
				listener.onBeaconDepart(context, visit);
			}
		} else if (this instanceof PPBeaconListener && prefix.equals("ppsdk_action_beacon_tag")) {
			PPBeaconListener listener = (PPBeaconListener) this;
			PPiBeaconTagVisit visit = (PPiBeaconTagVisit) value;
			if (event == 0) {
				listener.onBeaconTagArrive(context, visit);
			} else if (event == 1) {
				listener.onBeaconTagSighting(context, visit);
			} else {
				listener.onBeaconTagDepart(context, visit);
			}
		} else if (this instanceof PPWifiListener && prefix.equals("ppsdk_action_wifi")) {
			PPWifiListener listener = (PPWifiListener) this;
			PPWifiVisit visit = (PPWifiVisit) value;
			if (event == 0) {
				listener.onWifiArrive(context, visit);
			} else if (event == 1) {
				listener.onWifiSighting(context, visit);
			} else {
				listener.onWifiDepart(context, visit);
			}
		} else if (this instanceof PPWifiListener && prefix.equals("ppsdk_action_wifi_tag")) {
			PPWifiListener listener = (PPWifiListener) this;
			PPWifiTagVisit visit = (PPWifiTagVisit) value;
			if (event == 0) {
				listener.onWifiTagArrive(context, visit);
			} else if (event == 1) {
				listener.onWifiTagSighting(context, visit);
			} else {
				listener.onWifiTagDepart(context, visit);
			}
		}
	}
}
