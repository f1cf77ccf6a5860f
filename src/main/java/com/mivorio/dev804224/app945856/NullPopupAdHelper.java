/*
 * Popup helper that does nothing: the network is always disabled, the ad type is NONE, load, show
 * and the loaded check all return false, and destroy holds no state to release.
 */
package com.mivorio.dev804224.app945856;

import android.app.Activity;

public final class NullPopupAdHelper extends InterstitialHelperBase {
    @Override
    protected final boolean isNetworkEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        return false;
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        return false;
    }

    @Override
    protected final void destroyInterstitial() {
    }
}
