package com.mivorio.dev804224.app945856;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * A helper that puts an ad view (banner, native, video...) into a screen's layout.
 */
public abstract class AdHelperBase {
    protected abstract boolean isNetworkEnabled();

    protected abstract int getAdType();

    /**
     * Adds the ad to parentViewGroup; false when nothing was shown.
     */
    public abstract boolean showAd(Activity activity, ViewGroup parentViewGroup, int adPlacement);

    protected abstract boolean stretchBannerView(Activity activity, View bannerViewToStretch);

    public String getNetworkName() {
        return "none";
    }
}
