/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. Base of the native ad providers.
 */
package com.duapps.ad;

import android.content.Context;

public abstract class BaseAdProvider {
    protected Context context;
    protected int sid;
    protected long timeout;
    protected int adType;
    protected Object pending;
    protected boolean loading, finished, requested;
    protected DuAdListener callback;

    public BaseAdProvider(Context context, int sid, long timeout) {
        this.context = context;
        this.sid = sid;
        this.timeout = timeout;
    }

    public abstract Object getAds();

    public void load(boolean force) {
        if (force) {
            finished = false;
        }
    }

    public abstract int getCount();

    public abstract void clear();
}
