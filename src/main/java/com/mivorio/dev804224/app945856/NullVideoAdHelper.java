/*
 * Video ad helper with no network: it reports itself disabled with ad type NONE, and showing or
 * stretching always returns false while leaving the given views untouched.
 */
package com.mivorio.dev804224.app945856;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullVideoAdHelper extends AdHelperBase {
    @Override
    protected final boolean isNetworkEnabled() {
        return false;
    }

    @Override
    protected final int getAdType() {
        return AdType.NONE;
    }

    @Override
    public final boolean showAd(Activity activity, ViewGroup parentViewGroup, int adPlacement) {
        return false;
    }

    @Override
    protected final boolean stretchBannerView(Activity activity, View bannerViewToStretch) {
        return false;
    }
}
