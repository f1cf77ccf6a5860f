package com.mivorio.dev804224.app945856;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread every half second from start() until stop().
 */
public class Blinker {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public Blinker(final Runnable step) {
        tick = new Runnable() {
            @Override
            public void run() {
                step.run();
                handler.postDelayed(this, 500);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
