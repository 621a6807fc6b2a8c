/*
 * Wraps RxJava timers behind a small callback interface. timer and interval each cancel the
 * current Disposable, subscribe a new Observable and keep its Disposable so that cancel can stop
 * it. Both observe on the Android main thread, and interval turns each emitted index into the
 * seconds still left.
 */
package com.jalrorix.wangxiao.util;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

/**
 * One-shot delay or second-by-second countdown. Every callback arrives on the main thread, so
 * callers may touch views and run fragment transactions straight from onTick / onFinish.
 * One instance runs one timer at a time: starting another cancels the previous one.
 */
public class RxTimerUtil {

    /**
     * The single live subscription of this instance; it is null when nothing is running, after
     * cancel, and after an interval completes.
     */
    private Disposable disposable;

    /**
     * Calls next.onFinish() once after delayMs milliseconds; onTick is not called.
     */
    public void timer(long delayMs, final IRxNext next) {
        cancel();
        // A negative delay is treated as 0, so it fires as soon as possible.
        disposable = Observable.timer(Math.max(0, delayMs), TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (next != null) {
                            next.onFinish();
                        }
                    }
                });
    }

    /**
     * Counts durationMs down: onTick gets the whole seconds still left, once a second (e.g. 5000
     * gives 5, 4, 3, 2, 1), and onFinish runs when the full duration has passed. A part second is
     * spent before the first tick, so each tick falls exactly on a whole second before the end
     * (12345 gives 12 at 345 ms, …, 1 at 11345 ms, finish at 12345 ms). A duration of 0 or less
     * finishes at once.
     */
    public void interval(long durationMs, final IRxNext next) {
        cancel();
        // Routed through timer(0, ...) so the finish still arrives asynchronously on the main
        // thread, never inside this call.
        if (durationMs <= 0) {
            timer(0, next);
            return;
        }
        final long seconds = durationMs / 1000;
        // Example: 12345 ms gives seconds 12 and firstDelay 345; 3000 ms gives firstDelay 0, so
        // the first tick, 3, arrives at once.
        long firstDelay = durationMs % 1000;
        // seconds + 1 values: remaining seconds..1 are ticks, the last one (0 left) is the finish.
        disposable = Observable.intervalRange(0, seconds + 1, firstDelay, 1000, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long index) throws Exception {
                        // The index runs 0..seconds, so left runs seconds..0 and exactly one value
                        // reaches the finish branch.
                        long left = seconds - index;
                        if (next == null) {
                            return;
                        }
                        if (left > 0) {
                            next.onTick(left);
                        } else {
                            next.onFinish();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                    }
                }, new Action() {
                    @Override
                    public void run() throws Exception {
                        // Clears the handle once every value has been delivered.
                        disposable = null;
                    }
                });
    }

    /**
     * Stops the running timer; no further onTick or onFinish is delivered.
     */
    public void cancel() {
        // dispose is skipped on a handle that is already disposed; the field is cleared either
        // way, so the next start begins fresh.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        disposable = null;
    }

    public interface IRxNext {
        /**
         * @param number whole seconds left (interval only)
         */
        void onTick(Long number);

        void onFinish();
    }
}
