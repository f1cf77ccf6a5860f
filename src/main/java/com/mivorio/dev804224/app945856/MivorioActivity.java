package com.mivorio.dev804224.app945856;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's screens. Each sets its content, title and parent screens; this class shows the action
 * bar, with Up only where a parent screen is in the app, hands the toolbar colours to the screen
 * once its views exist, records each visit under the screen's analytics type and title, and has
 * the screen load its ads again when it comes back to the front.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /** Tells whether a parent screen named in getParentClassNamesArray() is in the app. */
    public static class ParentChecker {
        /** kind: the parent's kind of screen, which the screens here give all alike. */
        public boolean isReachable(MivorioActivity activity, String kind) {
            return findParent(activity) != null;
        }
    }

    static Class<?> findParent(MivorioActivity activity) {
        for (String name : activity.getParentClassNamesArray()) {
            try {
                Class<?> parent = Class.forName(name);
                if (Activity.class.isAssignableFrom(parent)) {
                    return parent;
                }
            } catch (ClassNotFoundException e) {
                // not a screen of this app
            }
        }
        return null;
    }

    protected abstract void setContentView();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    /** backgroundColor: the toolbar's; accentColor -1: the screen takes it from the toolbar theme. */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int accentColor);

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /** True: the status bar takes the theme's dark primary colour. */
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** True: Up is shown even without a parent screen, and closes this one. */
    protected boolean isDetailActivity() {
        return false;
    }

    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (!isToolbarEnabled()) {
                bar.hide();
            }
            bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("Analytics", getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        onDelayedAdLoad();
    }

    /** tintIcons: the items' icons take the toolbar theme's control colour. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        for (int i = 0; tintIcons && themeResId != 0 && i < menu.size(); i++) {
            Drawable icon = menu.getItem(i).getIcon();
            if (icon != null) {
                icon.mutate().setColorFilter(ThemeUtils.getControlColor(ThemeUtils.createTheme(this, themeResId)), PorterDuff.Mode.SRC_IN);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        Class<?> parent = findParent(this);
        if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
        finish();
        return true;
    }
}
