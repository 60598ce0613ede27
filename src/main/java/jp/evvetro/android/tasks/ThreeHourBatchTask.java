/*
 * Runs a periodic batch job every 10800000 ms (3 hours), with its first run 10860000 ms (3 hours 1
 * minute) after scheduling. Each run stores its run time, clears the cached session credentials,
 * fetches a new token and, only if that succeeds, updates the geoarea, beacon and Wi-Fi features.
 * For each feature, it switches the feature off when the device capability it needs is off. It
 * switches the feature back on when it was turned off by this same check earlier. It then
 * refreshes the remote lists for the features that are running. Last, it may resolve the device
 * UUID and then broadcasts a completion action to PPScheduleReceiver.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;

import java.io.Serializable;
import java.util.Date;

import jp.evvetro.android.obfuscated.remote.BeaconListTask;
import jp.evvetro.android.obfuscated.remote.BeaconListUpdater;
import jp.evvetro.android.obfuscated.remote.GeoareaFetcher;
import jp.evvetro.android.obfuscated.remote.TokenFetcher;
import jp.evvetro.android.obfuscated.remote.WifiListTask;
import jp.evvetro.android.obfuscated.control.SdkController;
import jp.evvetro.android.obfuscated.device.DeviceIdentity;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.settings.PrefsHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

public class ThreeHourBatchTask extends BatchTask
  implements Serializable
{
  private static final long serialVersionUID = 8531245739641223373L;

  @Override
  public final long getIntervalMillis()
  {
    return 10800000L;
  }

  @Override
  public final long getFirstRunDelayMillis()
  {
    return 10860000L;
  }

  @Override
  public final String getName()
  {
    return "prepare.three." + "hour" + ".batch.task";
  }

  @Override
  public final int execute(Context paramContext)
  {
    BatchScheduler.saveBatchTime(paramContext, "batch." + "three" + "." + "hour", new Date().getTime());
    DeviceIdentity localDeviceIdentity = DeviceIdentity.getInstance(paramContext);
    // The app auth key is reloaded from preferences while the session token and access keys are
    // cleared, so fetchToken has to obtain new credentials.
    localDeviceIdentity.appAuthKey = PrefsHelper.getString(paramContext, "pp_common_data", "app_auth_key");
    localDeviceIdentity.sessionToken = null;
    localDeviceIdentity.secretAccessKey = null;
    localDeviceIdentity.accessKeyId = null;
    TokenFetcher localTokenFetcher = new TokenFetcher(paramContext);
    if (localTokenFetcher.fetchToken())
    {
      // By the assignments below, index 0 is location, index 1 is Bluetooth and index 2 is Wi-Fi.
      boolean[] connectivityStates = DeviceInfo.getConnectivityStates(paramContext);
      boolean locationEnabled = connectivityStates[0];
      boolean bluetoothEnabled = connectivityStates[1];
      boolean wifiEnabled = connectivityStates[2];
      boolean geoareaStarted = PermissionFlags.isGeoareaStarted(paramContext);
      boolean beaconStarted = PermissionFlags.isBeaconStarted(paramContext);
      boolean wifiStarted = PermissionFlags.isWifiStarted(paramContext);
      // Turning a feature off because its capability is off sets its negative-off flag. That flag
      // lets the matching check below turn the feature back on later.
      if ((!locationEnabled) && (geoareaStarted))
      {
        SdkController.getInstance().disableGeoarea(paramContext);
        PermissionFlags.setNegativeOffGeoareaFlag(paramContext, true);
      }
      if ((!bluetoothEnabled) && (beaconStarted))
      {
        SdkController.getInstance().disableBeacon(paramContext);
        PermissionFlags.setNegativeOffBeaconFlag(paramContext, true);
      }
      if ((!wifiEnabled) && (wifiStarted))
      {
        SdkController.getInstance().disableWifi(paramContext);
        PermissionFlags.setNegativeOffWifiFlag(paramContext, true);
      }
      // Re-enabling needs the capability to be on, the feature to be stopped and the stored
      // negative-off flag to be set. A feature stopped for other reasons therefore stays off.
      if ((locationEnabled) && (!geoareaStarted) && (PrefsHelper.getBoolean(paramContext, "pp_permission_data", "pp_negative_off_geoarea_flag")))
      {
        SdkController.getInstance().enableGeoarea(paramContext);
        PermissionFlags.setNegativeOffGeoareaFlag(paramContext, false);
      }
      if ((bluetoothEnabled) && (!beaconStarted) && (PrefsHelper.getBoolean(paramContext, "pp_permission_data", "pp_negative_off_beacon_flag")))
      {
        SdkController.getInstance().enableBeacon(paramContext);
        PermissionFlags.setNegativeOffBeaconFlag(paramContext, false);
      }
      if ((wifiEnabled) && (!wifiStarted) && (PrefsHelper.getBoolean(paramContext, "pp_permission_data", "pp_negative_off_wifi_flag")))
      {
        SdkController.getInstance().enableWifi(paramContext);
        PermissionFlags.setNegativeOffWifiFlag(paramContext, false);
      }
      // Started states are queried again here rather than reusing the values read above, so the
      // list refreshes follow any toggling just done.
      if (PermissionFlags.isGeoareaStarted(paramContext))
        new GeoareaFetcher(paramContext).fetchGeoareas();
      if (PermissionFlags.isBeaconStarted(paramContext))
      {
        if (!new BeaconListUpdater(paramContext).updateBeaconList())
          Logger.warn();
        if (!new BeaconListTask(paramContext).syncBeaconList())
          Logger.warn();
      }
      if (PermissionFlags.isWifiStarted(paramContext))
        new WifiListTask(paramContext).syncWifiList();
    }
    // Runs whether or not the token fetch succeeded.
    if ((!PermissionFlags.isServiceStarted(paramContext)) && (Build.VERSION.SDK_INT >= 23) && (ContextCompat.checkSelfPermission(paramContext, "android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED))
      DeviceIdentity.getInstance(paramContext).resolveUuid();
    Intent localIntent = new Intent(paramContext, PPScheduleReceiver.class);
    localIntent.setAction("jp.evvetro.android.THREE_HOUR_BATCH_TASK_COMPLETED_ACTION");
    paramContext.sendBroadcast(localIntent);
    // Always returns 0, even when the token fetch failed.
    return 0;
  }
}
