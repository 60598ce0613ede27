/*
 * Routes system broadcasts and the SDK's own alarm and batch actions to the work each one needs:
 * sending pending batch sessions, scheduling alarms, push re-registration, and geo-area, beacon
 * and Wi-Fi scanning. onReceive passes the intent to onReceiveActionExe, which picks one handler
 * by action string, and any action it does not recognise ends in sending pending sessions. Most
 * handlers wrap their work in a Runnable posted to a ThreadDispatcher queue (main, geo-area,
 * beacon or notification), while the two Wi-Fi handlers run inline. The geo-area, beacon,
 * app-config and Wi-Fi handlers hold a wake lock keyed by a class and release it in finally. They
 * report exceptions to EventTracker instead of rethrowing them.
 */
package jp.evvetro.android.tasks;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Date;

import jp.evvetro.android.obfuscated.ble.BleScanController;
import jp.evvetro.android.obfuscated.control.BeaconController;
import jp.evvetro.android.obfuscated.control.GeoAreaController;
import jp.evvetro.android.obfuscated.control.SdkController;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.geo.GeofenceManager;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.wifiscan.ScanManager;
import jp.evvetro.android.obfuscated.settings.AppConfig;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.obfuscated.util.WakeLocks;
import jp.evvetro.android.wifi.service.PPWifiScanService;

/**
 * Has no fields, so each broadcast works only through the static singletons and flag helpers it
 * calls.
 */
public final class PPScheduleReceiver extends BroadcastReceiver {

    /**
     * Reached only when the adapter turns on. Beacon detection is then re-evaluated against the
     * remote-stop flag.
     */
    private void bluetoothStateChanged(Context context) {
        setUpBeaconDetection(context);
    }

    /**
     * After a reboot, pending sessions are sent and the app-config alarm is scheduled again, since
     * alarms set through AlarmManager do not survive a reboot.
     */
    private void bootCompletedRun(Context context) {
        executeBatchScheduler(context);
        resetAppConfigAlarm(context);
    }

    /**
     * Sending of pending sessions is posted to the dispatcher's main queue and does not run on the
     * receiving thread.
     */
    private void executeBatchScheduler(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                BatchScheduler.getInstance(context).sendPendingSessions();
            }
        };
        ThreadDispatcher.getInstance().postMain(task);
    }

    /**
     * A change of location provider restarts geo-area detection, unless the remote-stop flag is
     * set. The wake lock keeps the CPU awake from the flag check through the controller call.
     */
    private void locationProviderChanged(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                PowerManager.WakeLock wakeLock = null;

                try {
                    wakeLock = WakeLocks.acquireWakeLock(context, GeoAreaController.class);
                    if (PermissionFlags.isRemoteStopGeoarea(context)) {
                        GeoAreaController.getInstance();
                        GeoAreaController.stopGeoArea(context);
                    } else {
                        GeoAreaController.getInstance().restartGeoArea(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.d();
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } catch (Exception e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } finally {
                    // Release runs in finally, after success or failure. If acquireWakeLock itself
                    // threw, wakeLock is still null when it is passed here.
                    WakeLocks.releaseWakeLock(GeoAreaController.class, wakeLock);
                }

            }
        };
        ThreadDispatcher.getInstance().postGeoArea(task);
    }

    /**
     * Each daily batch completion re-registers for push, which refreshes the registration ID.
     */
    private void onDateBatchTaskCompletedAction(Context context) {
        resetGCMRegistrationID(context);
    }

    /**
     * Each test calls equals on the constant, so a null action matches no branch and ends in
     * otherAction. TIME_SET and LOCALE_CHANGED are excluded by the negated test and share the
     * final else.
     */
    private void onReceiveActionExe(Context context, Intent intent) {
        String action = intent.getAction();
        if ("android.intent.action.BOOT_COMPLETED".equals(action)) {
            bootCompletedRun(context);
        } else if (!"android.intent.action.TIME_SET".equals(action) && !"android.intent.action.LOCALE_CHANGED".equals(action)) {
            // PACKAGE_REPLACED is acted on only when the data string names this app's package.
            // Replacement of any other package falls through to otherAction.
            if ("android.intent.action.PACKAGE_REPLACED".equals(action) && ("package:" + context.getPackageName()).equals(intent.getDataString())) {
                replacedPackageActionRun(context);
            } else if ("android.location.PROVIDERS_CHANGED".equals(action)) {
                locationProviderChanged(context);
            } else if ("jp.pp.android.schedulemanager.update.time".equals(action)) {
                updateScheduleManagerRun(context);
            } else if ("jp.evvetro.android.DATE_BATCH_TASK_COMPLETE_ACTION".equals(action)) {
                onDateBatchTaskCompletedAction(context);
            } else if ("jp.evvetro.android.THREE_HOUR_BATCH_TASK_COMPLETED_ACTION".equals(action)) {
                onThreeHourBatchTaskCompletedAction(context);
            } else if ("android.bluetooth.adapter.action.STATE_CHANGED".equals(action)) {
                // Only STATE_ON acts. A missing extra gives -1, and that and every other state are
                // ignored.
                int state = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -1);
                if (state == BluetoothAdapter.STATE_ON) {
                    bluetoothStateChanged(context);
                }
            } else if ("beacon_detect_alarm".equals(action)) {
                startBeaconDetectionRun(context);
            } else if ("beacon_interval_alarm".equals(action)) {
                startBeaconDetectIntervalRun(context);
            } else if ("jp.evvetro.android.wifi.receiver.ALARM_ACTION".equals(action)) {
                wifiDetectionAction(context);
            } else if ("app_config_request_alarm".equals(action)) {
                reAccessAppConfigAction(context);
            } else {
                otherAction(context);
            }
        } else {
            // Reached only for TIME_SET and LOCALE_CHANGED.
            timeSetAndLocaleChangedActionRun(context);
        }
    }

    /**
     * Each three-hour batch completion forces a refresh of the geo-area.
     */
    private void onThreeHourBatchTaskCompletedAction(Context context) {
        rePasteGeoArea(context);
    }

    /**
     * This is the fallback for every action not matched above, and it only sends pending batch
     * sessions.
     */
    private void otherAction(Context context) {
        executeBatchScheduler(context);
    }

    /**
     * Handles the app-config request alarm on the main queue, under a wake lock keyed by
     * AlarmScheduler.
     */
    private void reAccessAppConfigAction(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                PowerManager.WakeLock wakeLock = null;

                try {
                    wakeLock = WakeLocks.acquireWakeLock(context, AlarmScheduler.class);
                    // Both values are read before refreshAlarm, because the branch below compares
                    // them with the state after it. For example, a polygon flag of false before
                    // and true after calls refreshGeofences(true). If the flag is equal on both
                    // sides and the limit was not reached, nothing more is done.
                    boolean polygonEnabledBefore = AppConfig.isGeoAreaPolygonEnabled(context);
                    boolean detectLimitReached = AlarmScheduler.getInstance(context).isGeoAreaDetectLimitReached();
                    AlarmScheduler.getInstance(context).refreshAlarm();
                    boolean polygonEnabledAfter = AppConfig.isGeoAreaPolygonEnabled(context);
                    // If the detection limit had been reached, geo-area is started outright, as
                    // refreshAlarm has reset the count. Otherwise geofences are rebuilt only when
                    // the polygon flag changed, passing the new value.
                    if (detectLimitReached) {
                        GeoAreaController.getInstance().startGeoArea(context);
                    } else if (polygonEnabledBefore != polygonEnabledAfter) {
                        GeofenceManager.getInstance(context).refreshGeofences(polygonEnabledAfter);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.d();
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } catch (Exception e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } finally {
                    // The lock is released by the same class key it was acquired with.
                    WakeLocks.releaseWakeLock(AlarmScheduler.class, wakeLock);
                }

            }
        };
        ThreadDispatcher.getInstance().postMain(task);
    }

    /**
     * Works like locationProviderChanged but calls forceRefreshGeoArea instead of restartGeoArea
     * when geo-area is not stopped remotely.
     */
    private void rePasteGeoArea(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                PowerManager.WakeLock wakeLock = null;

                try {
                    wakeLock = WakeLocks.acquireWakeLock(context, GeoAreaController.class);
                    if (PermissionFlags.isRemoteStopGeoarea(context)) {
                        GeoAreaController.getInstance();
                        GeoAreaController.stopGeoArea(context);
                    } else {
                        GeoAreaController.getInstance().forceRefreshGeoArea(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.d();
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } catch (Exception e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } finally {
                    WakeLocks.releaseWakeLock(GeoAreaController.class, wakeLock);
                }

            }
        };
        ThreadDispatcher.getInstance().postGeoArea(task);
    }

    /**
     * Runs after this app's own package is replaced. The start-permission flags are updated
     * synchronously before the three tasks are posted. The batch alarm check, push re-registration
     * and app-config alarm then run on their queues.
     */
    private void replacedPackageActionRun(Context context) {
        updateStartPermissions(context);
        updateBatchAlarm(context);
        resetGCMRegistrationID(context);
        resetAppConfigAlarm(context);
    }

    /**
     * Asks AlarmScheduler to schedule the app-config alarm, as a task on the main queue.
     */
    private void resetAppConfigAlarm(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                AlarmScheduler.getInstance(context).trySchedule();
            }
        };
        ThreadDispatcher.getInstance().postMain(task);
    }

    /**
     * Push registration goes on the notification queue, apart from the main queue used by the
     * batch and alarm tasks.
     */
    private void resetGCMRegistrationID(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                PushRegistrar.registerPush(context);
            }
        };
        ThreadDispatcher.getInstance().postNotification(task);
    }

    /**
     * Beacon scanning stops under a remote stop and is restarted otherwise.
     */
    private void setUpBeaconDetection(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                PowerManager.WakeLock wakeLock = null;

                try {
                    // The BleScanController key is shared with the two beacon alarm handlers,
                    // which also post to the beacon queue.
                    wakeLock = WakeLocks.acquireWakeLock(context, BleScanController.class);
                    if (PermissionFlags.isRemoteStopBeacon(context)) {
                        BeaconController.getInstance().stopBeacon(context);
                    } else {
                        BeaconController.getInstance().restartBeacon(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.d();
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } catch (Exception e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } finally {
                    WakeLocks.releaseWakeLock(BleScanController.class, wakeLock);
                }

            }
        };
        ThreadDispatcher.getInstance().postBeacon(task);
    }

    /**
     * Handles the beacon interval alarm. When scanning is allowed, it stops the current scan and
     * schedules the next detection.
     */
    private void startBeaconDetectIntervalRun(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                PowerManager.WakeLock wakeLock = null;

                try {
                    wakeLock = WakeLocks.acquireWakeLock(context, BleScanController.class);
                    // The scanner is driven directly only when beacon and service are both started
                    // and there is no remote stop. Every other state goes through stopBeacon.
                    if (!PermissionFlags.isBeaconStarted(context)) {
                        BeaconController.getInstance().stopBeacon(context);
                    } else if (PermissionFlags.isRemoteStopBeacon(context)) {
                        BeaconController.getInstance().stopBeacon(context);
                    } else if (PermissionFlags.isServiceStarted(context)) {
                        BleScanController scanController = new BleScanController();
                        // The inner try reports a scan failure here, so it never reaches the outer
                        // catch, and the finally block still releases the lock.
                        try {
                            scanController.stopAndScheduleDetect(context);
                        } catch (Exception e) {
                            EventTracker.reportError(context, ExceptionConverter.toException(e));
                        }
                        WakeLocks.releaseWakeLock(BleScanController.class, null);
                    } else {
                        BeaconController.getInstance().stopBeacon(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.d();
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } catch (Exception e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));
                } finally {
                    WakeLocks.releaseWakeLock(BleScanController.class, wakeLock);
                }

            }
        };
        ThreadDispatcher.getInstance().postBeacon(task);
    }

    /**
     * Uses the same three-flag gate as startBeaconDetectIntervalRun, but starts a scan instead of
     * stopping and rescheduling one.
     */
    private void startBeaconDetectionRun(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                PowerManager.WakeLock wakeLock = null;

                try {
                    wakeLock = WakeLocks.acquireWakeLock(context, BleScanController.class);
                    if (!PermissionFlags.isBeaconStarted(context)) {
                        BeaconController.getInstance().stopBeacon(context);
                    } else if (PermissionFlags.isRemoteStopBeacon(context)) {
                        BeaconController.getInstance().stopBeacon(context);
                    } else if (PermissionFlags.isServiceStarted(context)) {
                        BleScanController scanController = new BleScanController();
                        try {
                            scanController.start(context);
                        } catch (Exception e) {
                            EventTracker.reportError(context, ExceptionConverter.toException(e));
                        }
                        WakeLocks.releaseWakeLock(BleScanController.class, null);
                    } else {
                        BeaconController.getInstance().stopBeacon(context);
                    }
                } catch (NoClassDefFoundError e) {
                    e.getMessage();
                    Logger.d();
                    EventTracker.reportError(context, ExceptionConverter.toException(e));

                } catch (Exception e) {
                    EventTracker.reportError(context, ExceptionConverter.toException(e));

                } finally {
                    WakeLocks.releaseWakeLock(BleScanController.class, wakeLock);
                }

            }
        };
        ThreadDispatcher.getInstance().postBeacon(task);
    }

    /**
     * A clock or locale change sends pending sessions, rechecks which batches are due, and
     * re-evaluates beacon and Wi-Fi scanning. updateWiFiDetect runs inline while the other three
     * are only queued, so this method fixes no order between them.
     */
    private void timeSetAndLocaleChangedActionRun(Context context) {
        executeBatchScheduler(context);
        updateBatchAlarm(context);
        setUpBeaconDetection(context);
        updateWiFiDetect(context);
    }

    private void updateBatchAlarm(final Context context) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                // The date is taken when the task runs, not when the broadcast arrived.
                BatchScheduler.checkBatchDue(context, new Date());
            }
        };
        ThreadDispatcher.getInstance().postMain(task);
    }

    private void updateScheduleManagerRun(Context context) {
        executeBatchScheduler(context);
    }

    /**
     * Each feature already marked started has its start-permission flag set to true. Flags of
     * features that are not started are left as they are and never cleared.
     */
    private void updateStartPermissions(Context context) {
        if (PermissionFlags.isServiceStarted(context)) {
            PermissionFlags.setStartPermissionsPpsdkFlag(context, true);
        }

        if (PermissionFlags.isBeaconStarted(context)) {
            PermissionFlags.setStartPermissionsBeaconFlag(context, true);
        }

        if (PermissionFlags.isGeoareaStarted(context)) {
            PermissionFlags.setStartPermissionsGeoareaFlag(context, true);
        }

        if (PermissionFlags.isWifiStarted(context)) {
            PermissionFlags.setStartPermissionsWifiFlag(context, true);
        }

    }

    /**
     * Runs inline on the receiving thread and is called only for time and locale changes.
     */
    private void updateWiFiDetect(Context context) {
        PowerManager.WakeLock wakeLock = null;

        try {
            wakeLock = WakeLocks.acquireWakeLock(context, PPWifiScanService.class);
            // Without the Wi-Fi start permission, the method returns without touching scanning.
            // The finally block still releases the lock.
            if (!PermissionFlags.isStartPermissionsWifi(context)) {
                return;
            }

            // Scanning is stopped when Wi-Fi was never started or was stopped remotely.
            // Otherwise the running scan is refreshed.
            if (!PermissionFlags.isWifiStarted(context)) {
                SdkController.getInstance().stopWifiScan(context);
            } else if (PermissionFlags.isRemoteStopWifi(context)) {
                SdkController.getInstance().stopWifiScan(context);
            } else {
                ScanManager.getInstance().refreshScan(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        } finally {
            WakeLocks.releaseWakeLock(PPWifiScanService.class, wakeLock);
        }
    }

    /**
     * Runs inline on the receiving thread. A remote stop stops scanning, and otherwise the
     * alarm is handed to the scan manager.
     */
    private void wifiDetectionAction(Context context) {
        PowerManager.WakeLock wakeLock = null;

        try {
            // Acquired before the remote-stop check, so the lock covers both outcomes.
            wakeLock = WakeLocks.acquireWakeLock(context, PPWifiScanService.class);
            if (PermissionFlags.isRemoteStopWifi(context)) {
                SdkController.getInstance().stopWifiScan(context);
            } else {
                ScanManager.getInstance().processAlarm(context);
            }

        } catch (NoClassDefFoundError e) {
            e.getMessage();
            Logger.d();
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        } catch (Exception e) {
            EventTracker.reportError(context, ExceptionConverter.toException(e));
        } finally {
            WakeLocks.releaseWakeLock(PPWifiScanService.class, wakeLock);
        }

    }

    /**
     * Delegates everything. The method returns once the chosen handler has posted its tasks or,
     * for the Wi-Fi handlers, finished its work inline.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        this.onReceiveActionExe(context, intent);
    }
}
