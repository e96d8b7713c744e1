package co.mellevel.lib.rate;

/**
 * @brief To acquire that dialog has clicked feedback button.
 */
public interface OnFeedbackListener {

    void onFeedback();

}
