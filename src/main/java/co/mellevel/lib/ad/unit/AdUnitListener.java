package co.mellevel.lib.ad.unit;

public interface AdUnitListener {
    /**
     * Called when this ad has been loaded successfully.
     */
    void onLoaded();

    /**
     * Called when an ad sdk has been loaded and ready to show
     */
    void onReady();

    /**
     * Called when an ad is clicked.
     */
    void onClick();

    /**
     * Called when an ad is shown.
     */
    void onShow(AdUnit ad);

    /**
     * Called when load is expired.
     */
    void onExpired();

    /**
     * Called when an ad is failed to load.
     */
    void onLoadFail();

    void onClose();

    /**
     * Called when a click on the ad has taken the user out of the app.
     */
    void onLeftApplication();

    /**
     * Called when a closed ad loads itself again.
     */
    void onReloadRequested(AdUnit ad);
}
