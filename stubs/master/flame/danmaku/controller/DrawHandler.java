// Stand-in for DanmakuFlameMaster (master.flame.danmaku.controller.DrawHandler), which no registry
// serves: the frame clock of a DanmakuView on the main thread. While started it advances the
// DanmakuTimer every frame, reports it through Callback.updateTimer and runs the view's frame step.
package master.flame.danmaku.controller;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.danmaku.model.DanmakuTimer;

public class DrawHandler extends Handler {

    public interface Callback {
        /** The view has parsed its data; start() may be called now. */
        void prepared();

        void updateTimer(DanmakuTimer timer);

        /** A comment has just entered the view. */
        void danmakuShown(BaseDanmaku danmaku);

        /** Every comment added so far has crossed the view. */
        void drawingFinished();
    }

    private static final int MSG_PREPARED = 1;
    private static final int MSG_FRAME = 2;
    private static final long FRAME_INTERVAL_MS = 16;

    private final DanmakuTimer timer = new DanmakuTimer();
    private final Runnable frameStep;
    private Callback callback;
    private boolean started;
    private boolean paused;
    /** Uptime at which the timer read 0. */
    private long baseUptime;

    /** frameStep runs on the main thread after each timer update. */
    public DrawHandler(Runnable frameStep) {
        // Frames always run on the main looper in this stub. The library's DanmakuView by default
        // hands its DrawHandler the looper of a drawing thread of its own, so there the callbacks
        // and frame steps run off the main thread.
        super(Looper.getMainLooper());
        this.frameStep = frameStep;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public Callback getCallback() {
        return callback;
    }

    public DanmakuTimer getTimer() {
        return timer;
    }

    /** Calls Callback.prepared() from the main loop. */
    public void notifyPrepared() {
        removeMessages(MSG_PREPARED);
        sendEmptyMessage(MSG_PREPARED);
    }

    /** Starts (or restarts) the clock at the given time. */
    public void start(long fromMillis) {
        timer.update(fromMillis);
        baseUptime = SystemClock.uptimeMillis() - fromMillis;
        started = true;
        paused = false;
        removeMessages(MSG_FRAME);
        sendEmptyMessage(MSG_FRAME);
    }

    /** Holds the clock where it is. */
    public void pause() {
        paused = true;
        removeMessages(MSG_FRAME);
    }

    /** Lets a paused clock run on from where it was held. */
    public void resume() {
        if (started && paused) {
            paused = false;
            baseUptime = SystemClock.uptimeMillis() - timer.currMillisecond;
            removeMessages(MSG_FRAME);
            sendEmptyMessage(MSG_FRAME);
        }
    }

    public boolean isRunning() {
        return started && !paused;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_PREPARED:
                if (callback != null) {
                    callback.prepared();
                }
                break;
            case MSG_FRAME:
                if (!isRunning()) {
                    return;
                }
                timer.update(SystemClock.uptimeMillis() - baseUptime);
                if (callback != null) {
                    callback.updateTimer(timer);
                }
                frameStep.run();
                sendEmptyMessageDelayed(MSG_FRAME, FRAME_INTERVAL_MS);
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
