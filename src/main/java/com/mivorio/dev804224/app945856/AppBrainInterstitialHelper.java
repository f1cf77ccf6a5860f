/*
 * Interstitial helper named "appbrain" that has no working network behind it. It reports the
 * network as disabled with ad type NONE, every load, show and loaded check returns false, and
 * destroy does nothing.
 */
package com.mivorio.dev804224.app945856;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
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

    @Override
    public final String getNetworkName() {
        // The network name is the only value here that is not a fixed empty or false result.
        return "appbrain";
    }
}
