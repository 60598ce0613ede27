/*
 * Registers and unregisters the app for push messages through Google Cloud Messaging. registerPush
 * takes the extra sender ids from MultiGcmConfig and passes them to registerSenderIds.
 * registerSenderIds joins a fixed sender id with the extras into one comma-separated string and
 * registers it. Both registration paths and unregistration first require the push permissions
 * reported by DeviceInfo.hasPermission and Google Play services answering SUCCESS.
 */
package jp.evvetro.android.tasks;

import android.content.Context;
import android.os.Build;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jp.evvetro.android.obfuscated.exception.ExceptionConverter;
import jp.evvetro.android.obfuscated.gcm.GcmRegistration;
import jp.evvetro.android.obfuscated.gcm.MultiGcmConfig;
import jp.evvetro.android.obfuscated.settings.CommonData;
import jp.evvetro.android.obfuscated.settings.PassportSettings;
import jp.evvetro.android.obfuscated.settings.PermissionFlags;
import jp.evvetro.android.obfuscated.log.EventTracker;
import jp.evvetro.android.obfuscated.util.DeviceInfo;
import jp.evvetro.android.obfuscated.util.Logger;

public final class PushRegistrar
{
    public static void registerPush(Context paramContext)
    {
        HashMap multiSenderIds = MultiGcmConfig.load(paramContext);
        if (multiSenderIds != null)
        {
            registerSenderIds(paramContext, multiSenderIds.keySet());
            return;
        }

        registerSenderIds(paramContext, null);
    }

    /**
     * The fixed id is included only while the service is started, notifications are active and no
     * remote stop is set. With the fixed id allowed and extras x and y, the string is the fixed
     * id, then x, then y. Without it the string is "x,y". With neither, nothing is registered.
     * Null extras are skipped, and commas go only between ids.
     */
    public static void registerSenderIds(Context paramContext, Set<String> extraSenderIds)
    {
        if (isPushSupported(paramContext))
        {
            StringBuilder senderIdsBuilder = new StringBuilder();
            if (PermissionFlags.isServiceStarted(paramContext) && PassportSettings.isActiveNotification(paramContext) && !PermissionFlags.isRemoteStopPpsdk(paramContext))
            {
                senderIdsBuilder.append("YOUR_GCM_SENDER_ID");
            }
            if (extraSenderIds != null)
            {
                Iterator localIterator = extraSenderIds.iterator();
                while (localIterator.hasNext())
                {
                    String senderId = (String)localIterator.next();
                    if (senderId != null)
                    {
                        if (senderIdsBuilder.length() > 0) {
                            senderIdsBuilder.append(",");
                        }
                        senderIdsBuilder.append(senderId);
                    }
                }
            }
            String senderIds = senderIdsBuilder.toString();
            if (senderIds.length() > 0)
            {
                GcmRegistration.register(paramContext, senderIds);
            }
        }
        else
        {
            Logger.logNotSupported();
        }
    }

    /**
     * The stored registration id is cleared even when push is unsupported and no unregister call
     * is made.
     */
    public static void unregisterPush(Context paramContext)
    {
        if (isPushSupported(paramContext)) {
            GcmRegistration.unregister(paramContext);
        }

        CommonData.setGcmRegistrationId(paramContext, null);
    }

    /**
     * Any exception from the Play services check is reported and logged, and push then counts as
     * unsupported.
     */
    private static boolean isPushSupported(Context paramContext)
    {
        boolean result = false;

        final boolean hasPermission = checkRequiredFlag(paramContext);
        if (hasPermission)
        {
            try
            {
                if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(paramContext) == ConnectionResult.SUCCESS)
                {
                    result = true;
                }
            }
            catch (Exception e)
            {
                EventTracker.reportError(paramContext, ExceptionConverter.toException(e));
                Logger.logError();
            }
        }
        return result;
    }

    private static boolean checkRequiredFlag(Context paramContext)
    {
        final String permissionC2dmRegister = "com.google.android.c2dm.permission.RECEIVE";

        // The message permission is scoped to this app's package name.
        final String permissionC2dmMessage = paramContext.getPackageName() + ".permission.C2D_MESSAGE";

        boolean hasPermission = false;
        // API level 15 and below also require GET_ACCOUNTS. Later levels need only INTERNET and
        // the two C2DM permissions.
        if (Build.VERSION.SDK_INT <= 15)
        {

            hasPermission =
                (DeviceInfo.hasPermission(paramContext, "android.permission.GET_ACCOUNTS")) &&
                (DeviceInfo.hasPermission(paramContext, "android.permission.INTERNET")) &&
                (DeviceInfo.hasPermission(paramContext, permissionC2dmMessage)) &&
                (DeviceInfo.hasPermission(paramContext, permissionC2dmRegister));
        }
        else
        {
            hasPermission =
                (DeviceInfo.hasPermission(paramContext, "android.permission.INTERNET")) &&
                (DeviceInfo.hasPermission(paramContext, permissionC2dmMessage)) &&
                (DeviceInfo.hasPermission(paramContext, permissionC2dmRegister));
        }
        return hasPermission;
    }
}
