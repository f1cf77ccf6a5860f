package com.mivorio.dev804224.app945856;

import android.app.Activity;
import android.view.ViewGroup;

/**
 * Runs the screens' ad calls through the helpers that AdNetworkSettings chooses.
 */
public final class AdManager {
    private static InterstitialHelperBase interstitialHelper;

    private AdManager() {
    }

    static AdHelperBase getBannerHelper() {
        // No banner network is built in.
        return new NullBannerAdHelper();
    }

    static synchronized InterstitialHelperBase getInterstitialHelper() {
        if (interstitialHelper == null) {
            AdNetworkSettings settings = AdNetworkSettings.getInstance();
            interstitialHelper = settings.isEnabled("applovin")
                    ? new AppLovinInterstitialHelper(settings.getAppKey("applovin"))
                    : new NullInterstitialHelper();
        }
        return interstitialHelper;
    }

    /**
     * Fills the screen's ad layout when a banner network shows one; returns quietly otherwise.
     */
    public static void loadContentAd(Activity activity, ViewGroup adLayout) {
        if (activity == null || adLayout == null) {
            return;
        }
        getBannerHelper().showAd(activity, adLayout, 0);
    }

    /**
     * A restarted screen drops the interstitial it had, so the next one is chosen and loaded anew.
     */
    public static synchronized void onRestart() {
        if (interstitialHelper != null) {
            interstitialHelper.releaseInterstitial();
            interstitialHelper = null;
        }
    }
}
