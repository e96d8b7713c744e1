/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. A request for a list of native ads.
 */
package com.duapps.ad.list.cache;

import com.duapps.ad.list.AdListArrivalListener;

public interface INativeListRequest {
    void loadList();

    void fillList();

    void setListener(AdListArrivalListener listener);

    void destroy();

    void clearCache();
}
