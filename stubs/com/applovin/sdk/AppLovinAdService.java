/* Stand-in for the AppLovin ad SDK (an ad service, not rebuilt here): it never delivers an ad. */
package com.applovin.sdk;

public final class AppLovinAdService {
    /** No ad can be had here. */
    public static final int NO_FILL = 204;

    public void loadNextAd(AppLovinAdSize size, AppLovinAdLoadListener listener) {
        listener.failedToReceiveAd(NO_FILL);
    }
}
