package com.mivorio.dev804224.app945856;

import android.app.Activity;

/**
 * A helper for full-screen ads: loaded first, shown later. The subclass reports the ad's end
 * through onInterstitialDismissed, onInterstitialFinished and onInterstitialFailed; the base has
 * nothing to do for them.
 */
public abstract class InterstitialHelperBase {
    protected abstract boolean isNetworkEnabled();

    protected abstract int getAdType();

    protected abstract boolean loadInterstitial(Activity activity);

    protected abstract boolean showInterstitial(Activity activity);

    protected abstract boolean isInterstitialLoaded();

    protected abstract void destroyInterstitial();

    /**
     * Drops the ad without waiting for it to end.
     */
    protected void releaseInterstitial() {
        destroyInterstitial();
    }

    public String getNetworkName() {
        return "none";
    }

    protected void prepareToShow(Activity activity) {
    }

    protected void onInterstitialDismissed() {
    }

    protected void onInterstitialFinished() {
    }

    protected void onInterstitialFailed() {
    }
}
