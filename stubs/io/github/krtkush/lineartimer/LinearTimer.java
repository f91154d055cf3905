// Replacement for the LinearTimer library (io.github.krtkush.lineartimer, not served here),
// written from this app's calls: a countdown on the main thread that fills a LinearTimerView's
// circle from the pre-filled angle to 360 degrees over its duration and reports to a listener
// every interval. A call in the wrong state throws IllegalStateException.
package io.github.krtkush.lineartimer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

public class LinearTimer {

    public interface TimerListener {
        void animationComplete();

        void timerTick(long tickUpdateInMillis);

        void onTimerReset();
    }

    // The count type that reports the time left; other types report the time elapsed
    private static final int COUNT_TIME_LEFT = 3;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LinearTimerView view;
    private final long duration;
    private final float preFillAngle;
    private final TimerListener listener;
    private final int countType;
    private final long interval;
    private LinearTimerStates state = LinearTimerStates.INITIALIZED;
    private long startTime;
    private int ticks;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long elapsed = Math.min(duration, SystemClock.uptimeMillis() - startTime);
            view.setAngle(preFillAngle + (360 - preFillAngle) * elapsed / duration);
            if (elapsed >= duration) state = LinearTimerStates.FINISHED;
            if (listener != null) {
                listener.timerTick(countType == COUNT_TIME_LEFT ? duration - elapsed : elapsed);
                if (state == LinearTimerStates.FINISHED) listener.animationComplete();
            }
            if (state == LinearTimerStates.ACTIVE) {
                ticks++;
                handler.postAtTime(this, Math.min(startTime + ticks * interval, startTime + duration));
            }
        }
    };

    private LinearTimer(Builder builder) {
        view = builder.view;
        duration = builder.duration;
        preFillAngle = builder.preFillAngle;
        listener = builder.listener;
        countType = builder.countType;
        interval = builder.interval;
        view.setAngle(preFillAngle);
    }

    public void startTimer() {
        if (state != LinearTimerStates.INITIALIZED) {
            throw new IllegalStateException("Timer is " + state + ", not " + LinearTimerStates.INITIALIZED);
        }
        state = LinearTimerStates.ACTIVE;
        startTime = SystemClock.uptimeMillis();
        ticks = 0;
        tick.run();
    }

    public void pauseTimer() {
        if (state != LinearTimerStates.ACTIVE) {
            throw new IllegalStateException("Timer is " + state + ", not " + LinearTimerStates.ACTIVE);
        }
        handler.removeCallbacks(tick);
        state = LinearTimerStates.PAUSED;
    }

    public void resetTimer() {
        if (state == LinearTimerStates.INITIALIZED) {
            throw new IllegalStateException("Timer has not been started");
        }
        handler.removeCallbacks(tick);
        state = LinearTimerStates.INITIALIZED;
        view.setAngle(0);
        if (listener != null) listener.onTimerReset();
    }

    public LinearTimerStates getState() {
        return state;
    }

    public static class Builder {

        private LinearTimerView view;
        private long duration;
        private float preFillAngle;
        private TimerListener listener;
        private int countType = COUNT_TIME_LEFT;
        private long interval = 1000;

        public Builder linearTimerView(LinearTimerView view) {
            this.view = view;
            return this;
        }

        public Builder duration(long durationInMillis) {
            this.duration = durationInMillis;
            return this;
        }

        public Builder preFillAngle(float preFillAngle) {
            this.preFillAngle = preFillAngle;
            return this;
        }

        public Builder timerListener(TimerListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder getCountUpdate(int countType, long intervalInMillis) {
            this.countType = countType;
            this.interval = intervalInMillis;
            return this;
        }

        public LinearTimer build() {
            return new LinearTimer(this);
        }
    }
}
