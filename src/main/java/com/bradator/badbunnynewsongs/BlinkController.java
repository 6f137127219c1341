package com.bradator.badbunnynewsongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a step every intervalMillis while blinking is set; the caller posts the first run. */
public class BlinkController {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long intervalMillis = 500L;
    boolean blinking;
    final Runnable blinkRunnable;

    public BlinkController(final Runnable step) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                if (blinking) {
                    step.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
