package co.mellevel.lib.ad.unit;

/**
 * An {@link AdUnitListener} that does nothing: subclasses override only the events they handle.
 */
public class AdCallbackAdapter implements AdUnitListener {
    @Override
    public void onLoaded() {
    }

    @Override
    public void onReady() {
    }

    @Override
    public void onClick() {
    }

    @Override
    public void onShow(AdUnit ad) {
    }

    @Override
    public void onExpired() {
    }

    @Override
    public void onLoadFail() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onLeftApplication() {
    }

    @Override
    public void onReloadRequested(AdUnit ad) {
    }
}
