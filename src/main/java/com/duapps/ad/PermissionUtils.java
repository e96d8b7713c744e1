/*
 * Answers whether the app holds a permission, for callers such as the network check.
 * hasPermissions skips the check when the platform is below a per-permission minimum and otherwise
 * calls hasPermission. On API 23 and later for one manufacturer, hasPermission also requires the
 * permission's app-op to be allowed; elsewhere it asks PermissionChecker.
 */
package com.duapps.ad;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.AppOpsManagerCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.util.SimpleArrayMap;

/**
 * Helper class for performing runtime permission checks.
 */
public final class PermissionUtils {

    private static volatile int sdkLevel = -1;
    /**
     * Maps each permission to a minimum SDK level; a permission without an entry is always
     * checked.
     */
    private static final SimpleArrayMap<String, Integer> minSdkByPermission = new SimpleArrayMap<>(8);

    /**
     * 检查第一个权限是否已授予；当前系统版本低于该权限所需版本时不作检查
     */
    public static boolean hasPermissions(Context context, String... permissionList) {
        boolean required;

        // An empty array throws ArrayIndexOutOfBoundsException.
        String permission = permissionList[0];
        Integer minVersion = minSdkByPermission.get(permission);
        // Example: an entry of 23 on API 22 skips the check and returns true.
        required = (minVersion == null) || (Build.VERSION.SDK_INT >= minVersion);

        if (required && !hasPermission(context, permission)) {
            return false;
        }

        return true;
    }


    /**
     * 判断当前平台没有获取到对应权限，则返回false
     */
    private static boolean hasPermission(Context context, String permission) {
        boolean checkAppOp = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                && ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER));
        if (checkAppOp) {
            String op = AppOpsManagerCompat.permissionToOp(permission);
            // A permission with no app-op counts as granted; otherwise both the app-op mode and
            // the runtime grant must pass.
            if (op == null) {
                return true;
            } else if ((AppOpsManagerCompat.noteOp(context, op, android.os.Process.myUid(), context.getPackageName())
                    != AppOpsManagerCompat.MODE_ALLOWED)
                    || (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)) {
                return false;
            } else {
                return true;
            }
        } else {
            int permissionCheck;
            try {
                permissionCheck = PermissionChecker.checkSelfPermission(context, permission);
            } catch (RuntimeException e) {
                // A RuntimeException from the check counts as not granted.
                return false;
            }

            return permissionCheck == PackageManager.PERMISSION_GRANTED;
        }
    }

    public static boolean hasNetworkPermissions(Context context) {
        // INTERNET goes through the minimum-SDK table, while ACCESS_NETWORK_STATE is checked
        // directly; both are required.
        if (!PermissionUtils.hasPermissions(context, new String[]{Manifest.permission.INTERNET})
                || !PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
            return false;
        }

        return true;
    }
}
