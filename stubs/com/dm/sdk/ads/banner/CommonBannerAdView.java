/*
 * Stand-in for the banner ad SDK's banner view (the ad SDK is not served): an empty view in the
 * banner slot. There is no ad service, so loadAd() reports onNoAd.
 */
package com.dm.sdk.ads.banner;

import android.app.Activity;
import android.view.View;

import com.dm.sdk.common.util.AdError;

public class CommonBannerAdView extends View {
    private final CommonBannerAdListener listener;

    public CommonBannerAdView(Activity activity, String appId, String posId,
                              CommonBannerAdListener listener, String size) {
        super(activity);
        this.listener = listener;
    }

    public void loadAd() {
        listener.onNoAd(new AdError(-1, "no ad service"));
    }
}
