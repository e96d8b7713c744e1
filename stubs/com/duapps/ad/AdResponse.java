/*
 * Stand-in for the DU ad SDK, an ad service that can't be had here. A response of the ad request engine.
 */
package com.duapps.ad;

import java.util.ArrayList;
import java.util.List;

public class AdResponse {
    public int requestId;
    public List<AdInfo> ads = new ArrayList<>();
}
