/*
 * Process-wide session state held in plain public static fields with no synchronisation: the
 * chosen server's details, a plan string, the selected profile, VIP status and the default plan
 * tab.
 */
package free.vpn.unblock.proxy.vpn.master.pro.core;

import co.mellevel.lib.VpnProfile;
import co.mellevel.lib.model.PlanType;

public class AppSession {
    public static String serverFlag = "";
    public static String serverCountry = "";
    public static String serverArea = "";
    public static String optimalPlan = "";

    public static VpnProfile selectedServer;
    /**
     * Read by AppLifecycleTracker to skip return ads; NavigationFragment writes it after a restore
     * or a sign-out.
     */
    public static boolean isVip;
    public static PlanType trialTab = PlanType.VIP;
}
