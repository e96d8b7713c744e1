package co.mellevel.lib.vip.common;

/**
 * Whether this run has been granted the trial VIP (the bonus of an installed ad's app).
 */
public class VipStatusManager {
    private static final VipStatusManager instance = new VipStatusManager();

    private volatile boolean trialGranted;

    public static VipStatusManager getInstance() {
        return instance;
    }

    public void setTrialGranted(boolean granted) {
        trialGranted = granted;
    }
}
