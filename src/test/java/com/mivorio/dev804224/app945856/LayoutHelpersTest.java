/*
 * Checks small layout helpers on their own, without a screen. One test checks that Glide runs with
 * the app's module applied. Others check how ColumnGridLayoutManager picks its span count from a
 * RecyclerView's width under given size qualifiers, and that DetachingRecyclerView lets go of its
 * adapter when taken off its window. The last checks that AnimationStarter leaves views that are
 * gone without an animation.
 */
package com.mivorio.dev804224.app945856;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class LayoutHelpersTest {
    @Test
    public void glideRunsTheModuleFromTheManifest() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // getDecodeFormat is not public on Glide, so it is reached through reflection and opened
        // with setAccessible before being invoked on the built instance.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }

    /**
     * Lays a bare RecyclerView out at the given width and 100 high, then calls onAttachedToWindow
     * directly so the manager sees a laid-out view; the span chosen is read from the manager's
     * spanCount field.
     */
    private static int spanCountForWidth(int width, int defaultSpanCount) {
        Context context = RuntimeEnvironment.getApplication();
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context, defaultSpanCount);
        RecyclerView view = new RecyclerView(context);
        view.layout(0, 0, width, 100);
        manager.onAttachedToWindow(view);
        return manager.spanCount;
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-mdpi")
    public void tabletPicksTheSpanNearestTheScreensColumns() {
        // target width 1280 / 2 = 640: a view of 1920 fits three such columns
        assertEquals(3, spanCountForWidth(1920, 2));
        // 1280 / 640 gives two columns, the same as the default.
        assertEquals(2, spanCountForWidth(1280, 2));
    }

    @Test
    @Config(qualifiers = "sw360dp-w360dp-h640dp-mdpi")
    public void phoneKeepsTheDefaultSpan() {
        // On a 360dp-wide phone the default of 2 stands even for a 1920-wide view.
        assertEquals(2, spanCountForWidth(1920, 2));
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapter() {
        // A real activity gives the list a window, so adding it to the root attaches it and
        // removing it runs the detach.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // An adapter with no items is enough; only whether getAdapter is still set matters.
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        });
        root.addView(list);
        assertNotNull(list.getAdapter());
        root.removeView(list);
        assertNull(list.getAdapter());
    }

    @Test
    public void animationStarterLeavesGoneViewsAlone() {
        View gone = new View(RuntimeEnvironment.getApplication());
        gone.setVisibility(View.GONE);
        // run is called on the test's own thread; a GONE view must end with no animation set,
        // while a visible one gets it.
        new AnimationStarter(gone, new AlphaAnimation(0f, 1f)).run();
        assertNull(gone.getAnimation());

        View shown = new View(RuntimeEnvironment.getApplication());
        new AnimationStarter(shown, new AlphaAnimation(0f, 1f)).run();
        assertNotNull(shown.getAnimation());
    }
}
