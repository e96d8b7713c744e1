/*
 * Holds a NativeListRequestImpl built in the constructor from the context, placement id and
 * default count, and passes each INativeListRequest call to it unchanged, so callers see only the
 * interface.
 */
package com.duapps.ad;

import android.content.Context;

import com.duapps.ad.list.AdListArrivalListener;
import com.duapps.ad.list.cache.INativeListRequest;

/**
 * 将所有调用委托给NativeListRequestImpl
 */
public final class NativeListRequestProxy implements INativeListRequest {

    private INativeListRequest delegate;

    public NativeListRequestProxy(Context context, int placementId, int defaultCount) {
        // The delegate is created once and never replaced.
        delegate = new NativeListRequestImpl(context, placementId, defaultCount);
    }

    @Override
    public void loadList() {
        delegate.loadList();
    }

    @Override
    public void fillList() {
        delegate.fillList();
    }

    @Override
    public void setListener(AdListArrivalListener listener) {
        delegate.setListener(listener);
    }

    @Override
    public void destroy() {
        delegate.destroy();
    }

    @Override
    public void clearCache() {
        delegate.clearCache();
    }
}
