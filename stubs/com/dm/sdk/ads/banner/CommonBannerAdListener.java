/*
 * Stand-in for the banner ad SDK's listener (the ad SDK is not served).
 */
package com.dm.sdk.ads.banner;

import com.dm.sdk.common.util.AdError;

public interface CommonBannerAdListener {
    void onNoAd(AdError adError);

    void onAdClicked();

    void onAdReceive();

    void onAdPresent();

    void onReward();
}
