package co.mellevel.lib.vip.billing;

import android.support.v4.app.FragmentActivity;

/**
 * Called by BillingAgent each time one of its activities resumes, after the purchase query.
 * Nothing more is known to be done then, so it does nothing.
 */
public class BillingResumeHelper {

    public static void onResume(FragmentActivity activity) {
    }
}
