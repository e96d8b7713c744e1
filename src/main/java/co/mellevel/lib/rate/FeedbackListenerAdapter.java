/*
 * Empty implementation of OnFeedbackListener so subclasses need not override onFeedback.
 */
package co.mellevel.lib.rate;

public abstract class FeedbackListenerAdapter implements OnFeedbackListener {
    @Override
    public void onFeedback() {

    }
}
