/*
 * Drives AppLovin interstitials through the SDK, with the dialog and ad references as the only
 * per-instance state. initSdk starts the SDK, and setConsent passes the user's privacy consent to
 * it and stores a copy. loadInterstitial creates a dialog and requests an ad, and the SDK then
 * calls back on this object to store or drop that ad. showInterstitial renders only when both
 * references are set. Hiding the ad or a failed load clears both references and notifies the base
 * class.
 */
package com.mivorio.dev804224.app945856;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;

public final class AppLovinInterstitialHelper extends InterstitialHelperBase implements AppLovinAdDisplayListener, AppLovinAdLoadListener {
    private String appKey = null;
    /**
     * Created by each loadInterstitial call and nulled on hide, failure, destroy or release.
     */
    private AppLovinInterstitialAdDialog interstitialDialog;
    /**
     * Set only by adReceived; an interstitial counts as loaded only when this and the dialog are
     * both non-null.
     */
    private AppLovinAd loadedAd;

    public AppLovinInterstitialHelper(String appKey) {
        this.appKey = appKey;
        new StringBuilder("AppLovinInterstitialHelper - applovin interstitial app key ").append(this.appKey);
    }

    @Override
    protected final boolean isNetworkEnabled() {
        return AdNetworkSettings.getInstance().isEnabled("applovin");
    }

    @Override
    protected final int getAdType() {
        return AdType.APPLOVIN;
    }

    /**
     * A null context is ignored and nothing is initialised.
     */
    static void initSdk(Context context) {
        if (context != null) {
            AppLovinSdk.initializeSdk(context);
        }
    }

    // Only pushes the consent to AppLovin when it is not stored yet or differs from the stored value.
    static void setConsent(Context context, boolean hasUserConsent) {
        if (context == null) {
            return;
        }
        // Example: stored true and new false differ, so hasChanged is 1 and the value is pushed;
        // stored true and new true return early. With no stored key, the value is always pushed.
        if (PreferenceManager.getDefaultSharedPreferences(context).contains("applovin_consent")) {
            int hasChanged;
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("applovin_consent", true) != hasUserConsent) {
                hasChanged = 1;
            } else {
                hasChanged = 0;
            }
            if (hasChanged == 0) {
                return;
            }
        }
        // The SDK setting and the stored copy change together, so the next call compares against
        // the value last sent.
        AppLovinPrivacySettings.setHasUserConsent(hasUserConsent, context);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("applovin_consent", hasUserConsent).apply();
    }

    @Override
    protected final boolean isInterstitialLoaded() {
        // False between a load request and adReceived, because only the dialog is set at that
        // point.
        return (this.interstitialDialog == null || this.loadedAd == null) ? false : true;
    }

    @Override
    protected final boolean loadInterstitial(Activity activity) {
        boolean requested = false;
        // A null activity or a disabled network returns false without changing any state.
        if (!(activity == null || !isNetworkEnabled())) {
            AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(activity);
            // Each call replaces any earlier dialog; loadedAd is not reset here.
            this.interstitialDialog = AppLovinInterstitialAd.create(appLovinSdk, activity);
            if (this.interstitialDialog != null) {
                this.interstitialDialog.setAdLoadListener(this);
                this.interstitialDialog.setAdDisplayListener(this);
                // The ad arrives later through adReceived or failedToReceiveAd; true only means a
                // dialog exists and a request was sent.
                appLovinSdk.getAdService().loadNextAd(AppLovinAdSize.INTERSTITIAL, this);
            }
            if (this.interstitialDialog != null) {
                requested = true;
            } else {
                requested = false;
            }
        }
        return requested;
    }

    @Override
    protected final boolean showInterstitial(Activity activity) {
        // With the network disabled this returns false without logging.
        if (isNetworkEnabled()) {
            if (this.interstitialDialog != null) {
                if (this.loadedAd != null) {
                    // The base class's prepareToShow runs before the ad is rendered.
                    prepareToShow(activity);
                    this.interstitialDialog.showAndRender(this.loadedAd);
                    return true;
                }
                Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - loadedAd is null.");
            } else {
                Log.w("AppLovinInterstitialHelper ", "AppLovin interstitial not shown - interstitialDialog is null.");
            }
        }
        return false;
    }

    @Override
    protected final void destroyInterstitial() {
        // Only drops the two references; no SDK call is made.
        this.interstitialDialog = null;
        this.loadedAd = null;
    }

    @Override
    protected final void releaseInterstitial() {
        this.interstitialDialog = null;
        this.loadedAd = null;
    }

    @Override
    public final void adDisplayed(AppLovinAd appLovinAd) {
    }

    @Override
    public final void adHidden(AppLovinAd appLovinAd) {
        // State is cleared before the base callbacks, so if they start a new load, its dialog is
        // not wiped afterwards.
        this.interstitialDialog = null;
        this.loadedAd = null;
        onInterstitialDismissed();
        onInterstitialFinished();
    }

    @Override
    public final void adReceived(AppLovinAd appLovinAd) {
        // Together with the dialog from loadInterstitial, this makes isInterstitialLoaded true.
        this.loadedAd = appLovinAd;
        checkAppKey();
    }

    @Override
    public final void failedToReceiveAd(int errorCode) {
        checkAppKey();
        // The error code is not used; the next load has to create a new dialog.
        this.interstitialDialog = null;
        this.loadedAd = null;
        onInterstitialFailed();
    }

    private void checkAppKey() {
        "".equals(this.appKey);
    }

    @Override
    public final String getNetworkName() {
        return "applovin";
    }
}
