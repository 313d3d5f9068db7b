package net.dorvidor.music;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls onTick once a second on the main thread with the seconds elapsed since start, until the
 * given milliseconds have passed or cancel is called.
 */
public abstract class CountUpTimer {
    private final long duration;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int second;

    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            second++;
            // The next tick is posted first, so a cancel from onTick removes it.
            if (second * 1000L < duration) {
                handler.postDelayed(this, 1000);
            }
            onTick(second);
        }
    };

    public CountUpTimer(long duration) {
        this.duration = duration;
    }

    public abstract void onTick(int second);

    public void start() {
        handler.removeCallbacks(ticker);
        second = 0;
        handler.postDelayed(ticker, 1000);
    }

    public void cancel() {
        handler.removeCallbacks(ticker);
    }
}
