/*
 * Robolectric tests of the ad layer: content ads add no views, an AppLovin interstitial never
 * loads or shows, and with no network key AdManager hands out the placeholder helper. Each test
 * starts from a disabled network because the teardown clears the key and resets AdManager.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.LinearLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @After
    public void disableAppLovin() {
        // Clearing the key and restarting AdManager keeps a key set by one test from changing the
        // helper the next test gets.
        AdNetworkSettings.getInstance().setAppKey("applovin", null);
        AdManager.onRestart();
    }

    @Test
    public void bannerCallFillsNothing() {
        LinearLayout adLayout = new LinearLayout(activity);
        // Neither a real layout nor a null one leads to a view being added or an exception.
        AdManager.loadContentAd(activity, adLayout);
        AdManager.loadContentAd(activity, null);
        assertEquals(0, adLayout.getChildCount());
    }

    @Test
    public void appLovinInterstitialNeverLoadsOrShows() {
        AdNetworkSettings.getInstance().setAppKey("applovin", "key");
        InterstitialHelperBase helper = AdManager.getInterstitialHelper();
        assertTrue(helper instanceof AppLovinInterstitialHelper);

        // the SDK answers the load with a failure, which drops the dialog
        assertFalse(helper.loadInterstitial(activity));
        assertFalse(helper.isInterstitialLoaded());
        assertFalse(helper.showInterstitial(activity));

        // A restart makes AdManager build a fresh helper rather than reuse the old one.
        AdManager.onRestart();
        assertNotSame(helper, AdManager.getInterstitialHelper());
    }

    @Test
    public void disabledNetworkGetsThePlaceholder() {
        assertTrue(AdManager.getInterstitialHelper() instanceof NullInterstitialHelper);
        // Even a helper built directly with a key does not load.
        assertFalse(new AppLovinInterstitialHelper("key").loadInterstitial(activity));
    }
}
