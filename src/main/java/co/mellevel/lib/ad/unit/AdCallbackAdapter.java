package co.mellevel.lib.ad.unit;

/**
 * An {@link AdListener2} that does nothing: subclasses override only the events they handle.
 */
public class AdCallbackAdapter implements AdListener2 {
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
