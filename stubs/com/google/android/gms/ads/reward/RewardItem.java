/*
 * Stand-in for AdMob (Google Mobile Ads), an ad service that can't be had here. A granted reward.
 */
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
