/* Stand-in for the AppLovin ad SDK (an ad service, not rebuilt here): it never delivers an ad. */
package com.applovin.sdk;

public interface AppLovinAd {
}
