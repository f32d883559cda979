package com.mivorio.dev666623.app848985;

import android.os.Handler;

/** Runs a step every half second on the main thread while started (the paused time display blinks). */
public class BlinkTimer {
    private static final long PERIOD = 500L;
    private final Handler handler = new Handler();
    private final Runnable step;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            step.run();
            handler.postDelayed(this, PERIOD);
        }
    };

    public BlinkTimer(Runnable step) {
        this.step = step;
    }

    public void start() {
        this.handler.removeCallbacks(this.tick);
        this.handler.postDelayed(this.tick, PERIOD);
    }

    public void stop() {
        this.handler.removeCallbacks(this.tick);
    }
}
