/*
 * Runnable that starts a stored animation on a view when it runs, for example after being posted
 * to a handler.
 */
package com.mivorio.dev804224.app945856;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    private final Animation animation;
    /**
     * Held weakly, so a pending run does not keep the view alive.
     */
    private final WeakReference<View> viewRef;

    public AnimationStarter(View view, Animation anim) {
        this.viewRef = new WeakReference<>(view);
        this.animation = anim;
    }

    @Override
    public final void run() {
        // Null once the view is collected; in that case, or with no animation, the run does
        // nothing.
        View v = this.viewRef.get();
        if (v != null && this.animation != null) {
            // Skip views that are GONE
            if (v.getVisibility() != View.GONE) {
                v.startAnimation(this.animation);
            }
        }
    }
}
