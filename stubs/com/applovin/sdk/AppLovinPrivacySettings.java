/* Stand-in for the AppLovin ad SDK (an ad service, not rebuilt here): it never delivers an ad. */
package com.applovin.sdk;

import android.content.Context;

public final class AppLovinPrivacySettings {
    private AppLovinPrivacySettings() {
    }

    /** Nothing is sent anywhere. */
    public static void setHasUserConsent(boolean consent, Context context) {
    }
}
