/*
 * Logs periodic CPU and memory readings from one background thread. getInstance lazily creates the
 * single shared printer. init must run before start, which otherwise does nothing. start cancels
 * any running task, reuses or creates a single-thread scheduler, and runs print at once and then
 * every interval. print keeps the previous CPU and wall-clock readings in fields between runs, so
 * each CPU figure covers only the time since the line before. stop cancels the task but keeps the
 * scheduler thread for a later start.
 */
package com.jalrorix.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

import com.jalrorix.util.Logger;

import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Writes a line on the app's CPU and memory use to the log (tag {@link #TAG}) every interval
 * while started: CPU % of one core since the last line, Java heap used/max, native heap, and
 * the device's available memory. Used on TV boxes, where memory is scarce.
 */
public class UsagePrinter {

    public static final String TAG = "UsagePrinter";

    /**
     * Volatile so the unlocked first check in getInstance never sees a partly built object.
     */
    private static volatile UsagePrinter instance;

    private Context appContext;
    private long intervalMs = 5000L;
    private ScheduledExecutorService executor;
    private ScheduledFuture<?> task;
    /**
     * -1 marks that no earlier reading exists, so the next line prints "-" for CPU.
     */
    private long lastCpuMs = -1;
    private long lastWallMs;

    private UsagePrinter() {
    }

    public static UsagePrinter getInstance() {
        if (instance == null) {
            synchronized (UsagePrinter.class) {
                if (instance == null) {
                    instance = new UsagePrinter();
                }
            }
        }
        return instance;
    }

    /** Keeps the application context and the interval (ms, at least 500) for the next start(). */
    public synchronized void init(Context context, long intervalMs) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // Shorter intervals are raised, e.g. 100 becomes 500 ms. A new interval takes effect only
        // at the next start().
        this.intervalMs = Math.max(500L, intervalMs);
    }

    /** Starts the lines (again, with the current interval); a no-op before init(). */
    public synchronized void start() {
        if (appContext == null) {
            return;
        }
        // Cancelling first keeps a repeated start() from leaving two tasks writing lines.
        stop();
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor();
        }
        // Without the reset, the first line after a restart would average CPU over the stopped
        // period too.
        lastCpuMs = -1;
        task = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                try {
                    print();
                } catch (RuntimeException e) {
                    // A failed line must not end the schedule.
                    Logger.e(TAG, e, "usage");
                }
            }
        }, 0, intervalMs, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (task != null) {
            // false lets a line already being printed finish instead of interrupting it.
            task.cancel(false);
            task = null;
        }
    }

    private void print() {
        long cpuMs = Process.getElapsedCpuTime();
        long wallMs = SystemClock.elapsedRealtime();
        String cpu = "-";
        // The wall-time check avoids dividing by zero. Example: 250 ms of CPU over 5000 ms gives
        // "5.0%". With several busy threads the figure can pass 100%.
        if (lastCpuMs >= 0 && wallMs > lastWallMs) {
            cpu = String.format(Locale.US, "%.1f%%", 100f * (cpuMs - lastCpuMs) / (wallMs - lastWallMs));
        }
        lastCpuMs = cpuMs;
        lastWallMs = wallMs;
        Runtime rt = Runtime.getRuntime();
        // Used heap is what the VM has taken minus its free part. The shifts below turn bytes into
        // whole MiB, rounding down.
        long heapUsed = rt.totalMemory() - rt.freeMemory();
        String line = String.format(Locale.US, "cpu %s, heap %dM/%dM, native %dM",
                cpu, heapUsed >> 20, rt.maxMemory() >> 20, Debug.getNativeHeapAllocatedSize() >> 20);
        ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(info);
            line += String.format(Locale.US, ", device avail %dM%s", info.availMem >> 20, info.lowMemory ? " (low)" : "");
        }
        Logger.i(TAG, line);
    }
}
