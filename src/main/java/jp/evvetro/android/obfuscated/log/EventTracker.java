/*
 * Turns SDK events into request objects: errors, notice clicks and impressions, geo area at/left,
 * location, user info, service starts, and beacon, tag and Wi-Fi sightings. store queues each
 * request onto ThreadDispatcher's log thread. There the request's hashed URL is saved as a
 * Notification2 row whose tagId is the log type. If the type's send interval has passed since the
 * time LogData keeps under that type, RequestDispatcher is asked to send that type. isSightingDue
 * thins visit logs per session, and isErrorDue holds error logs to a daily limit. The ThreadLocal
 * busy flag makes reportError ignore errors raised on a thread that is already building an error
 * log or storing a page.
 */
package jp.evvetro.android.obfuscated.log;

import android.content.Context;

import java.util.Date;
import java.util.HashMap;

import jp.evvetro.android.obfuscated.database.RecordStore;
import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.exception.SdkException;
import jp.evvetro.android.obfuscated.model.Notification2;
import jp.evvetro.android.obfuscated.settings.LogData;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.util.DateHelper;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;
import jp.evvetro.android.tasks.ThreadDispatcher;

/**
 * Builds the SDK's event logs and stores each, on the log thread, as a send_log_data page of its
 * type, which LogSender uploads. A type is sent at once when its send interval has passed since
 * its last upload, else with a later batch.
 */
public final class EventTracker {

    /** Set while a thread builds an error log or stores a page: errors met then are not logged. */
    private static final ThreadLocal<Boolean> busy = new ThreadLocal<Boolean>();
    /** When each session's last sighting log was made. */
    private static final HashMap<String, Long> lastSightings = new HashMap<String, Long>();

    /**
     * Stores an error log, unless the server has stopped error logs or the day's limit holds it
     * back (isErrorDue). Errors met while building or storing an error log are dropped, so a
     * failing store does not call back in.
     */
    public static void reportError(final Context context, final Throwable error) {
        // A null context returns at once; a set busy flag means this thread is already inside
        // reportError or store, so the error is dropped instead of recursing.
        if (context == null || busy.get() != null) {
            return;
        }
        // Set before the ErrorRequest is built, so any reportError reached on this thread while
        // building it returns at the check above.
        busy.set(Boolean.TRUE);
        try {
            // Because && short-circuits, isErrorDue runs only while error logs are not stopped, so
            // a stopped state does not use up the day's count.
            if (!PermissionFlags.isErrorLogged(context) && isErrorDue(context)) {
                // An SdkException is passed as it is; any other Throwable is converted first. The
                // request is only built here, and store saves it later on the log thread under its
                // own busy flag.
                store(context, "ppm2_error", new ErrorRequest(context, error instanceof SdkException
                        ? (SdkException) error : ExceptionConverter.toException(error)));
            }
        } catch (Exception e) {
            Logger.e();
        } finally {
            // Removed rather than set to false, because the guard tests for null.
            busy.remove();
        }
    }

    public static void sendClick(final Context context, final String nid) {
        // Push clicks use ClickAppRequest, while sendLocalClick builds a NotificationRequest with
        // push type local; both are stored as type CLICK and share its send interval.
        store(context, "CLICK", new ClickAppRequest(context, nid));
    }

    public static void sendLocalClick(final Context context, final String nid, final String title,
            final String msg) {
        notice(context, "CLICK", nid, title, msg, "local", null, null, null);
    }

    public static void sendImpression(final Context context, final String nid, final String title,
            final String msg, final String pushType, final String kind, final String tagId,
            final String elementId) {
        notice(context, "IMP", nid, title, msg, pushType, kind, tagId, elementId);
    }

    /** The impression of a silent notice. */
    public static void sendImpressionChecked(final Context context, final String nid,
            final String title, final String msg, final String pushType, final String kind,
            final String tagId, final String elementId) {
        // Produces exactly the same IMP log as sendImpression.
        notice(context, "IMP", nid, title, msg, pushType, kind, tagId, elementId);
    }

    public static void sendAt(final Context context, final String areaId, final String name,
            final String tagIds, final String dwell, final String sessionId) {
        // The action string serves both as the log type, which picks the send interval, and as the
        // request's last argument.
        store(context, "at", new GeoAreaRequest(context, areaId, name, tagIds, dwell, sessionId, "at"));
    }

    public static void sendLeft(final Context context, final String areaId, final String name,
            final String tagIds, final String dwell, final String sessionId) {
        store(context, "left", new GeoAreaRequest(context, areaId, name, tagIds, dwell, sessionId, "left"));
    }

    public static void sendLocation(final Context context) {
        store(context, "location", new LocationHistoryRequest(context));
    }

    public static void sendUserInfo(final Context context) {
        // Arguments go in name/value pairs; a null custom id or member value drops that parameter
        // from the query.
        store(context, "user_info", new EventRequest(context, "user_info",
                "cp_exid", PassportSettings.getCustomId(context),
                "cp_member_id", PassportSettings.getAppValue(context),
                "cp_os", DeviceInfo.getOsVersion(), "cp_ter", DeviceInfo.getDeviceModel()));
    }

    public static void sendBeaconStart(final Context context) {
        // Stored under type servicestart while the request's endpoint is ibeacon_proximity: the
        // type picks the send interval and the page group, and the endpoint goes to the request.
        store(context, "servicestart", new EventRequest(context, "ibeacon_proximity",
                "cp_proximity", "servicestart",
                "cp_os", DeviceInfo.getOsVersion(), "cp_ter", DeviceInfo.getDeviceModel()));
    }

    public static void sendWifiStart(final Context context) {
        store(context, "servicestart_wifi", new EventRequest(context, "wifi_proximity",
                "cp_proximity", "servicestart_wifi",
                "cp_os", DeviceInfo.getOsVersion(), "cp_ter", DeviceInfo.getDeviceModel()));
    }

    public static void sendGeoStart(final Context context) {
        store(context, "servicestart_geo", new GeoProximityRequest(context));
    }

    public static void sendArrive(final Context context, final String beaconId, final String sessionId,
            final String rssi, final String startMs, final String lastMs, final String dwell) {
        // The plain variants pass a null battery, which EventRequest omits, so they differ from
        // the WithExtra variants only by cp_battery.
        beacon(context, "arrive", beaconId, sessionId, rssi, startMs, lastMs, dwell, null);
    }

    public static void sendArriveWithExtra(final Context context, final String beaconId,
            final String sessionId, final String rssi, final String startMs, final String lastMs,
            final String dwell, final String battery) {
        beacon(context, "arrive", beaconId, sessionId, rssi, startMs, lastMs, dwell, battery);
    }

    public static void sendVisit(final Context context, final String beaconId, final String sessionId,
            final String rssi, final String startMs, final String lastMs, final String dwell) {
        beacon(context, "visit", beaconId, sessionId, rssi, startMs, lastMs, dwell, null);
    }

    public static void sendVisitWithExtra(final Context context, final String beaconId,
            final String sessionId, final String rssi, final String startMs, final String lastMs,
            final String dwell, final String battery) {
        beacon(context, "visit", beaconId, sessionId, rssi, startMs, lastMs, dwell, battery);
    }

    public static void sendDepart(final Context context, final String beaconId, final String sessionId,
            final String startMs, final String lastMs, final String dwell) {
        // Departures carry no RSSI; the null drops cp_rssi.
        beacon(context, "depart", beaconId, sessionId, null, startMs, lastMs, dwell, null);
    }

    public static void sendDepartWithExtra(final Context context, final String beaconId,
            final String sessionId, final String startMs, final String lastMs, final String dwell,
            final String battery) {
        beacon(context, "depart", beaconId, sessionId, null, startMs, lastMs, dwell, battery);
    }

    public static void logTagEnter(final Context context, final String tagId, final String sessionId,
            final String startMs, final String lastMs, final String dwell) {
        // cp_tag_kind is i for the logTag methods and p for the logPPTag methods. Both use the
        // bare arrive, visit and depart types, so they share send intervals with beacon logs.
        // Their visits share a sighting key with sendVisit when session ids match.
        beaconTag(context, "arrive", "i", tagId, sessionId, startMs, lastMs, dwell);
    }

    public static void logTagStay(final Context context, final String tagId, final String sessionId,
            final String startMs, final String lastMs, final String dwell) {
        beaconTag(context, "visit", "i", tagId, sessionId, startMs, lastMs, dwell);
    }

    public static void logTagExit(final Context context, final String tagId, final String sessionId,
            final String startMs, final String lastMs, final String dwell) {
        beaconTag(context, "depart", "i", tagId, sessionId, startMs, lastMs, dwell);
    }

    public static void logPPTagEnter(final Context context, final String tagId, final String sessionId,
            final String startMs, final String lastMs, final String dwell) {
        beaconTag(context, "arrive", "p", tagId, sessionId, startMs, lastMs, dwell);
    }

    public static void logPPTagStay(final Context context, final String tagId, final String sessionId,
            final String startMs, final String lastMs, final String dwell) {
        beaconTag(context, "visit", "p", tagId, sessionId, startMs, lastMs, dwell);
    }

    public static void logPPTagExit(final Context context, final String tagId, final String sessionId,
            final String startMs, final String lastMs, final String dwell) {
        beaconTag(context, "depart", "p", tagId, sessionId, startMs, lastMs, dwell);
    }

    public static void sendArriveWifi(final Context context, final String wifiKey, final String type,
            final String sessionId, final String arrivedMs, final String lastSightMs, final String spentMs) {
        wifi(context, "arrive", wifiKey, type, sessionId, arrivedMs, lastSightMs, spentMs);
    }

    public static void sendVisitWifi(final Context context, final String wifiKey, final String type,
            final String sessionId, final String arrivedMs, final String lastSightMs, final String spentMs) {
        wifi(context, "visit", wifiKey, type, sessionId, arrivedMs, lastSightMs, spentMs);
    }

    public static void sendDepartWifi(final Context context, final String wifiKey, final String type,
            final String sessionId, final String arrivedMs, final String lastSightMs, final String spentMs) {
        wifi(context, "depart", wifiKey, type, sessionId, arrivedMs, lastSightMs, spentMs);
    }

    public static void sendArriveWifiIfSet(final Context context, final String tagId,
            final String sessionId, final String arrivedMs, final String lastSightMs, final String spentMs) {
        wifiTag(context, "arrive", tagId, sessionId, arrivedMs, lastSightMs, spentMs);
    }

    public static void sendVisitWifiIfSet(final Context context, final String tagId,
            final String sessionId, final String arrivedMs, final String lastSightMs, final String spentMs) {
        wifiTag(context, "visit", tagId, sessionId, arrivedMs, lastSightMs, spentMs);
    }

    public static void sendDepartWifiIfSet(final Context context, final String tagId,
            final String sessionId, final String arrivedMs, final String lastSightMs, final String spentMs) {
        wifiTag(context, "depart", tagId, sessionId, arrivedMs, lastSightMs, spentMs);
    }

    private static void notice(final Context context, final String action, final String nid,
            final String title, final String msg, final String pushType, final String kind,
            final String tagId, final String elementId) {
        store(context, action, new NotificationRequest(context, nid, title, msg, action, true,
                pushType, kind, tagId, elementId));
    }

    private static void beacon(final Context context, final String action, final String beaconId,
            final String sessionId, final String rssi, final String startMs, final String lastMs,
            final String dwell, final String battery) {
        if (isSightingDue(context, action, sessionId)) {
            store(context, action, new EventRequest(context, "ibeacon_act", "cp_act", action,
                    "cp_beacon_id", beaconId, "cp_sessionid", sessionId, "cp_rssi", rssi,
                    "cp_start", startMs, "cp_last", lastMs, "cp_dwell", dwell, "cp_battery", battery));
        }
    }

    private static void beaconTag(final Context context, final String action, final String tagKind,
            final String tagId, final String sessionId, final String startMs, final String lastMs,
            final String dwell) {
        if (isSightingDue(context, action, sessionId)) {
            store(context, action, new EventRequest(context, "beacon_tag", "cp_act", action,
                    "cp_tag_kind", tagKind, "cp_tag_id", tagId, "cp_sessionid", sessionId,
                    "cp_start", startMs, "cp_last", lastMs, "cp_dwell", dwell));
        }
    }

    private static void wifi(final Context context, final String action, final String wifiKey,
            final String type, final String sessionId, final String arrivedMs, final String lastSightMs,
            final String spentMs) {
        // The _wifi suffix gives Wi-Fi logs their own send intervals and visit gap, while cp_act
        // still carries the bare action.
        final String logType = action + "_wifi";
        if (isSightingDue(context, logType, sessionId)) {
            store(context, logType, new EventRequest(context, "wifi_act", "cp_act", action,
                    "cp_wifi_key", wifiKey, "cp_wifi_type", type, "cp_sessionid", sessionId,
                    "cp_start", arrivedMs, "cp_last", lastSightMs, "cp_dwell", spentMs));
        }
    }

    /** Wi-Fi tag logs are made only while the app asks for Wi-Fi detection logs. */
    private static void wifiTag(final Context context, final String action, final String tagId,
            final String sessionId, final String arrivedMs, final String lastSightMs, final String spentMs) {
        final String logType = action + "_wifi";
        // The settings flag is tested first, so while it is off no sighting time is recorded.
        if (PassportSettings.isWifiCreateSendDetectLog(context) && isSightingDue(context, logType, sessionId)) {
            store(context, logType, new EventRequest(context, "wifi_tag", "cp_act", action,
                    "cp_tag_id", tagId, "cp_sessionid", sessionId,
                    "cp_start", arrivedMs, "cp_last", lastSightMs, "cp_dwell", spentMs));
        }
    }

    /**
     * Arrivals and departures are always due. A sighting (visit) log is due once the
     * create-visit gap (PassportSettings.getCreateVisit, or getCreateWifiVisit for Wi-Fi) has
     * passed since its session's last one.
     */
    private static boolean isSightingDue(final Context context, final String logType,
            final String sessionId) {
        final int gapSeconds;
        // Only the two visit types are thinned; every other type, including arrive and depart,
        // returns true below.
        if ("visit".equals(logType)) {
            gapSeconds = PassportSettings.getCreateVisit(context);
        } else if ("visit_wifi".equals(logType)) {
            gapSeconds = PassportSettings.getCreateWifiVisit(context);
        } else {
            return true;
        }
        final long now = System.currentTimeMillis();
        synchronized (lastSightings) {
            // The key joins the type and the session id with no separator.
            final Long last = lastSightings.get(logType + sessionId);
            // Example: with a 60 s gap, a visit at 0 s is stored, one at 30 s is dropped, and one
            // at 61 s is stored and restarts the wait. The multiplication by 1000L runs in long,
            // so a large gap cannot overflow.
            if (last != null && now - last < gapSeconds * 1000L) {
                return false;
            }
            // Only a stored sighting updates the time, so dropped ones do not push the next
            // allowed one further out.
            lastSightings.put(logType + sessionId, now);
        }
        return true;
    }

    /**
     * Until the day's stored error logs reach the limit count (PassportSettings.getErrorLimitCount,
     * no limit while unset), an error log is due; after that, once the interval time
     * (getErrorIntervalTime) has passed since the last one stored. A due one is counted.
     */
    private static synchronized boolean isErrorDue(final Context context) {
        final long now = System.currentTimeMillis();
        final long last = LogData.getLongValue(context, "ppm2_error_stored");
        long count = LogData.getLongValue(context, "ppm2_error_count");
        // The count restarts when the last stored error fell on another calendar day, as formatted
        // by DateHelper.
        if (!DateHelper.formatDate(new Date(last), "yyyyMMdd").equals(DateHelper.formatDate(new Date(now), "yyyyMMdd"))) {
            count = 0;
        }
        final int limit = PassportSettings.getErrorLimitCount(context);
        // A negative limit never blocks. Example: with limit 5 and interval 600 s, a sixth error
        // of the day 5 min after the fifth is dropped. One at 11 min is stored and makes the count
        // 6, and each later one then needs another 10 min. A limit of 0 puts every error under the
        // interval.
        if (limit >= 0 && count >= limit && now - last < PassportSettings.getErrorIntervalTime(context) * 1000L) {
            return false;
        }
        // Both values are written only for a due error. The method is synchronized, so two threads
        // cannot both pass on the same count.
        LogData.putLong(context, "ppm2_error_stored", now);
        LogData.putLong(context, "ppm2_error_count", count + 1);
        return true;
    }

    /**
     * On the log thread: stores the request's hashed query as a page of this type, then has the
     * type's pages sent when its send interval has passed.
     */
    private static void store(final Context context, final String type, final BaseRequest request) {
        // The caller returns before the page is saved; pages are stored in the log thread's queue
        // order.
        ThreadDispatcher.getInstance().postLog(new Runnable() {
            @Override
            public void run() {
                // Set on the log thread, so a reportError raised by the save returns without
                // queuing another error log.
                busy.set(Boolean.TRUE);
                try {
                    final Notification2 page = new Notification2();
                    // The row reuses Notification2 fields: notificationId holds the hashed request
                    // URL, tagId the log type, and notifiedCount starts at 0.
                    page.notificationId = request.buildHashedUrl();
                    page.tagId = type;
                    page.notifiedCount = 0;
                    RecordStore.saveNotification(context, page);
                } catch (Exception e) {
                    Logger.e();
                } finally {
                    busy.remove();
                }
                // Runs even when the save failed. Example: with a 300 s interval and a last send
                // 200 s ago, nothing is sent and the page waits; at 300 s or more the type is
                // requested. An interval of 0 sends on every store.
                final long sinceSent = DateHelper.toMillis(new Date()) - LogData.getLongValue(context, type);
                if (sinceSent >= sendInterval(context, type) * 1000L) {
                    RequestDispatcher.getInstance(context).requestStatus(type);
                }
            }
        });
    }

    /** The type's send interval in seconds; location and user info logs are sent at once. */
    private static int sendInterval(final Context context, final String type) {
        // Any type without a case here, including one newly added, gets 0 and is sent on every
        // store.
        switch (type) {
            case "arrive":
                return PassportSettings.getSendArrive(context);
            case "visit":
                return PassportSettings.getSendVisit(context);
            case "depart":
                return PassportSettings.getSendDepart(context);
            case "arrive_wifi":
                return PassportSettings.getWifiArriveSend(context);
            case "visit_wifi":
                return PassportSettings.getWifiVisitSend(context);
            case "depart_wifi":
                return PassportSettings.getWifiDepartSend(context);
            case "servicestart":
                return PassportSettings.getSendBeaconStart(context);
            case "servicestart_wifi":
                return PassportSettings.getWifiStartSend(context);
            case "servicestart_geo":
                return PassportSettings.getSendGeoAreaStart(context);
            case "at":
                return PassportSettings.getSendGeoAt(context);
            case "left":
                return PassportSettings.getSendGeoLeft(context);
            case "CLICK":
                return PassportSettings.getSendClick(context);
            case "IMP":
                return PassportSettings.getSendImp(context);
            case "ppm2_error":
                return PassportSettings.getSendError(context);
            default:
                return 0;
        }
    }
}
