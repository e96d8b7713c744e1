/*
 * Reads the integer "app_type" from the application's manifest meta-data once, maps it to an
 * AppType and keeps it in a static field that getAppType returns. Before initialize runs, the
 * field stays NotFound.
 */
package co.mellevel.lib.stats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class AppTypeDetector {
    public enum AppType {
        NotFound(0), Master(101), Pro(102), Snap(103), Turbo(104), Robot(105), Monster(107);
        private int code = -1;

        AppType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        public static AppType fromCode(int code) {
            switch (code) {
                case 107:
                    return Monster;
                case 101:
                    return Master;
                case 102:
                    return Pro;
                case 103:
                    return Snap;
                case 104:
                    return Turbo;
                case 105:
                    return Robot;
                case 0:
                    return NotFound;
                default:
                    // Any code not listed, such as -1 or 106, maps to Master rather than NotFound.
                    return Master; // default fallback

            }
        }
    }

    private static AppType appType = AppType.NotFound;

    public static void initialize(Context context) {
        // Uses the application context so the static state holds no Activity.
        detect(context.getApplicationContext());
    }

    public static AppType getAppType() {
        return appType;
    }

    private static void detect(Context context) {
        int code = readAppTypeCode(context);
        appType = AppType.fromCode(code);
    }

    private static int readAppTypeCode(Context context) {
        int code = -1;
        try {
            ApplicationInfo appInfo = context.getPackageManager().
                    getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            // Bundle.getInt returns 0 when the key is absent, giving NotFound; when the manifest
            // has no meta-data at all, metaData is null, the call throws and the -1 kept below
            // maps to Master.
            code = bundle.getInt("app_type");
        } catch (Throwable e) {
            // missing or unreadable meta-data: keep -1
        }
        return code;
    }
}
