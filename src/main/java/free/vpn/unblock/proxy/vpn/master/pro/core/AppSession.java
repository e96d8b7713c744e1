package free.vpn.unblock.proxy.vpn.master.pro.core;

import co.mellevel.lib.VpnProfile;
import co.mellevel.lib.model.PlanType;

public class AppSession {
    public static String accountId = "";
    public static String accountName = "";
    public static String accountType = "";
    public static String accountAvatar = "";

    public static VpnProfile vpnManager;
    public static boolean isVip;
    public static PlanType vipStatus =PlanType.VIP;
}
