/*
 * Offers a static trackEvent hook whose body is empty, so calls have no effect.
 */
package co.mellevel.lib.ad.unit;

public class AdTracker {
    public static void trackEvent(String event) {
    }
}
