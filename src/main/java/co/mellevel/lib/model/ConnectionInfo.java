package co.mellevel.lib.model;

import co.mellevel.lib.helper.AppTypeHelper;
import co.mellevel.lib.helper.AppTypeNotFoundException;

/**
 * The account this device got from activation (uid, token, user id) and its membership.
 */
public class ConnectionInfo {
    /** A uid the server gives to a user it refuses. */
    public static final int UNSET_ID = -1;

    public int uid;
    public String token;
    public String activatedAt;
    public int userId;
    public int id;
    private Membership membership;

    public Membership getMembership() {
        return membership;
    }

    public void setMembership(Membership membership) {
        this.membership = membership;
    }

    /** Whether the membership makes this user VIP, by the rule of the app type's API. */
    public boolean checkRecord() {
        if (membership == null) {
            return false;
        }
        try {
            return AppTypeHelper.getApiService().isVipValid(membership);
        } catch (AppTypeNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }
}
