/*
 * Shows, updates and cancels the VPN status notification under id 1000 and maps tunnel states to
 * display text. showNotification checks both the instance flag set by setNotificationEnabled and
 * the stored preference. It then uses applyStatusIcon for the title and icons and
 * buildContentIntent for the tap action, which opens the activity class stored statically by
 * setActivityClass. formatTraffic is a standalone helper for byte counts and bit rates.
 */
package co.mellevel.lib.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import co.mellevel.lib.openvpn.OpenVpnService;
import co.mellevel.lib.openvpn.VpnThread;
import co.mellevel.lib.res.R2;
import co.mellevel.lib.utils.PreferenceStore;

import java.util.Locale;

public class VpnNotificationHelper {

    /**
     * Shared by all instances, so setActivityClass must run before a notification is built for the
     * tap action to open that activity.
     */
    private static Class activityClass;
    /**
     * Starts false, so nothing is shown until setNotificationEnabled(true) is called.
     */
    private boolean notificationEnabled;

    public void showNotification(Context context, String msg, String ticker, int state) {
        if (!notificationEnabled || !PreferenceStore.getInstance().getNotificationStatus(true)) return;

        NotificationManager notificationManager = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        if (notificationManager == null) return;
        // A disconnect removes notification 1000 and builds nothing.
        if (state == VpnThread.DISCONNECTED) {
            notificationManager.cancel(1000);
            return;
        }

        // On Android O and later a channel must exist before posting. Creating the same channel id
        // again is harmless, so it is done on every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("VPN Service", "VPN Service", NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "VPN Service");
        applyStatusIcon(context, builder, state);
        builder.setContentText(msg);
        builder.setOnlyAlertOnce(true);
        builder.setOngoing(true);
        builder.setColor(ContextCompat.getColor(context, R2.ColorRes.notification_bg_color));
        builder.setContentIntent(buildContentIntent(context));
        // A when of 0 keeps the ongoing notification from showing a changing timestamp on each
        // update.
        builder.setWhen(0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_SERVICE);
            builder.setLocalOnly(true);
        }

        if (!TextUtils.isEmpty(ticker)) {
            builder.setTicker(ticker);
        }
        Notification notification = builder.build();
        notificationManager.notify(1000, notification);
        // When the context is the VPN service itself, the same notification promotes it to the
        // foreground so the system keeps it running.
        if (context instanceof OpenVpnService) {
            ((OpenVpnService) context).startForeground(1000, notification);
        }
    }

    public void setNotificationEnabled(boolean notificationEnabled) {
        this.notificationEnabled = notificationEnabled;
    }

    private PendingIntent buildContentIntent(Context context) {
        try {
            // Any failure, such as a null activityClass, leaves the content intent null, so the
            // notification still posts but tapping it does nothing.
            Intent intent = new Intent(context, activityClass);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

            return pendingIntent;
        } catch (Exception ignore) {
            // Do Nothing
        }
        return null;
    }

    public static void setActivityClass(Class activityClass) {
        VpnNotificationHelper.activityClass = activityClass;
    }

    /**
     * Resolves drawables by name from the app's package. If the status icon is missing, no small
     * icon is set at all.
     */
    private void applyStatusIcon(Context context, NotificationCompat.Builder builder, int state) {
        String iconName;
        int statusIcon;

        switch (state) {
            case VpnThread.DISCONNECTED:
                builder.setContentTitle(context.getString(R2.StringRes.state_disconnected));
                iconName = "icon_vpn_status_disconnected";
                statusIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                break;

            case VpnThread.CONNECTED:
                builder.setContentTitle(context.getString(R2.StringRes.state_connected));
                iconName = "icon_vpn_status_connected";
                statusIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                break;

            case VpnThread.AUTH:
                builder.setContentTitle(context.getString(R2.StringRes.state_connecting));
                iconName = "icon_vpn_status_connecting";
                statusIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                break;

            default:
                builder.setContentTitle(context.getString(R2.StringRes.state_connecting));
                iconName = "icon_vpn_status_connecting";
                statusIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        }
        if (statusIcon > 0) {
            // Before Lollipop the status drawable is the small icon. From Lollipop on it becomes
            // the large bitmap, and icon_vpn_status_small is used as the small icon if present.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                builder.setSmallIcon(statusIcon);
            } else {
                Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), statusIcon);
                if (largeIcon != null) builder.setLargeIcon(largeIcon);

                iconName = "icon_vpn_status_small";
                int vpnNotificationIcon = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
                if (vpnNotificationIcon > 0) {
                    builder.setSmallIcon(vpnNotificationIcon);
                }
            }
        }
    }

    /**
     * Speed is in bytes and is shown in decimal bit units, while sizes use binary units. Example:
     * 1536 bytes gives expo 1, prefix K, and 1.5 KB. A speed of 1500 bytes becomes 12000 bits and
     * shows as 12.0 kbit. The decimal separator follows the default locale.
     */
    public static String formatTraffic(long bt, boolean speed) {
        if (speed) bt *= 8;

        int unit = speed ? 1000 : 1024;
        if (bt < unit) {
            return bt + (speed ? " bit" : " B");
        }

        // expo is the base-unit logarithm rounded down, which picks the prefix index. Inputs below
        // unit have already returned, so expo is at least 1.
        int expo = (int) (Math.log(bt) / Math.log(unit));
        char pre = speed ? "kMGTPE".charAt(expo - 1) : "KMGTPE".charAt(expo - 1);

        if (speed) {
            return String.format(Locale.getDefault(), "%.1f %sbit", bt / Math.pow(unit, expo), pre);
        } else {
            return String.format(Locale.getDefault(), "%.1f %sB", bt / Math.pow(unit, expo), pre);
        }
    }

    /**
     * Maps each tunnel state to its display string. Unknown states show the starting text.
     */
    public String getStatusText(Context context, int state) {
        String status;
        switch (state) {
            case VpnThread.CONNECTED: {
                status = context.getString(R2.StringRes.state_connected);
            }
            break;

            case VpnThread.DISCONNECTED: {
                status = context.getString(R2.StringRes.state_disconnected);
            }
            break;

            case VpnThread.AUTH:
                status = context.getString(R2.StringRes.state_auth);
                break;

            case VpnThread.WAIT: {
                status = context.getString(R2.StringRes.state_wait);
            }
            break;

            case VpnThread.GET_CONFIG:
                status = context.getString(R2.StringRes.state_get_config);
                break;

            case VpnThread.CONNECTING:
                status = context.getString(R2.StringRes.state_connecting);
                break;

            default:
                status = context.getString(R2.StringRes.state_starting);
        }
        return status;
    }

}
