/*
 * Classifies the active network connection as a numeric code: 0 for none, 1 for mobile and 2 for
 * Wi-Fi. The values are held in the private enum.
 */
package jp.evvetro.android.logger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class PPLoggerNetworkUtil {

	public static int getNetworkCommunicationStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		int netStatus = NetworkState.PP_NO_NETWORK.getNetworkState();

		// A network that exists but is not connected counts as none. So does a connected network
		// whose type is neither Wi-Fi nor mobile.
		if (ni != null && ni.isConnected()) {
			// The Wi-Fi type check is case-sensitive, while the mobile check ignores case.
			if (ni.getTypeName().equals("WIFI")) {
				netStatus = NetworkState.PP_WIFI_NETWORK.getNetworkState();
			} else if (ni.getTypeName().equalsIgnoreCase("mobile")) {
				netStatus = NetworkState.PP_MOBILE_NETWORK.getNetworkState();
			}
		}

		return netStatus;
	}

	private enum NetworkState {
		PP_NO_NETWORK ( 0 ),
		PP_MOBILE_NETWORK ( 1 ),
		PP_WIFI_NETWORK ( 2 );

		private final int networkState;

		NetworkState(int networkState) {
			this.networkState = networkState;
		}

		private int getNetworkState() {
			return this.networkState;
		}
	}

}
