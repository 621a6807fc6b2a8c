/*
 * Runs the repair as one RxJava chain stored in fixDisposable. The cache is cleared on an io
 * thread, the step text is added on the main thread, the line list is fetched and probed back on
 * io, and the chosen key is saved and reported on the main thread. Both the success and the error
 * branch end in onFixEnd, which posts ChangeLineEvent and schedules finish after FINISH_DELAY.
 * onDestroy cancels the pending finish and the chain, then posts the event itself if it has not
 * been posted yet.
 */
package com.jalrorix.wangxiao;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jalrorix.commonlib.activity.AbsFunctionActivity;
import com.jalrorix.util.Logger;
import com.jalrorix.videocache.VideoCache;
import com.jalrorix.wangxiao.api.ApiHandler;
import com.jalrorix.wangxiao.bean.ChangeLine;
import com.jalrorix.wangxiao.event.ChangeLineEvent;
import com.jalrorix.wangxiao.util.WxUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * "一键修复" for the lesson video, opened by WangXiaoActivity.startAutoFix (which has already
 * removed its player). Steps: clear the video cache, fetch the line list and probe the lesson
 * video (extra origin_url) on each line starting after the current one, keep the first line that
 * answers, then ask the host to build a new player (ChangeLineEvent) and return to it. From the
 * second attempt in a class (extra fix_times) the new player also skips the local cache proxy.
 */
public class AutoFixActivity extends AbsFunctionActivity {

    /**
     * Milliseconds the result text stays visible before the screen closes itself.
     */
    private static final long FINISH_DELAY = 1500;

    private TextView stepsView;
    private TextView resultView;
    private View progressView;
    /**
     * All step lines so far, joined by newlines and shown whole in stepsView.
     */
    private final StringBuilder steps = new StringBuilder();
    private final Handler finishHandler = new Handler();
    private Disposable fixDisposable;
    private String originUrl;
    private int fixTimes;
    /**
     * The host rebuilds its player only on ChangeLineEvent, so it is posted exactly once, also when
     * the user leaves early.
     */
    private boolean eventPosted;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wx_new_activity_auto_fix);
        stepsView = findViewById(R.id.wx_new_fix_steps);
        resultView = findViewById(R.id.wx_new_fix_result);
        progressView = findViewById(R.id.wx_new_fix_progress);
        findViewById(R.id.wx_new_fix_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        originUrl = getIntent().getStringExtra("origin_url");
        // Defaults to 1 when absent, which counts as a first attempt and keeps the cache proxy.
        fixTimes = getIntent().getIntExtra("fix_times", 1);
        startFix();
    }

    @Override
    protected void onDestroy() {
        finishHandler.removeCallbacksAndMessages(null);
        if (fixDisposable != null && !fixDisposable.isDisposed()) {
            fixDisposable.dispose();
        }
        // Runs after the dispose, so leaving in the middle of a check still posts the event; the
        // eventPosted guard stops a second post after onFixEnd.
        postChangeLine();
        super.onDestroy();
    }

    private void startFix() {
        addStep("正在清除视频缓存…");
        // An exception thrown while clearing, fetching or picking skips the remaining steps and
        // reaches the error consumer instead.
        fixDisposable = Observable.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                VideoCache.clearCache();
                WxUtils.cleanVideoCacheDir(getApplicationContext());
                return true;
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        addStep("视频缓存已清除");
                        addStep("正在检测可用线路…");
                    }
                })
                .observeOn(Schedulers.io())
                .flatMap(new Function<Boolean, ObservableSource<ChangeLine>>() {
                    @Override
                    public ObservableSource<ChangeLine> apply(Boolean aBoolean) throws Exception {
                        // Its item goes through pickRoute, which blocks on network probes, so the
                        // chain stays on io until the final observeOn.
                        return ApiHandler.getBaseApi().getChangeLine();
                    }
                })
                .map(new Function<ChangeLine, String>() {
                    @Override
                    public String apply(ChangeLine changeLine) throws Exception {
                        return pickRoute(changeLine);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String route) throws Exception {
                        // Saved before onFixEnd posts the event, so the line is already stored
                        // when the host hears of it.
                        ChangeLineHelper.saveRoute(AutoFixActivity.this, route);
                        addStep("已切换到新线路");
                        onFixEnd(true);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // Without a line list the cleared cache alone may still help, so the
                        // player is rebuilt on the current line.
                        Logger.e(throwable, "一键修复获取线路失败");
                        addStep("获取线路失败，继续使用当前线路");
                        onFixEnd(false);
                    }
                });
    }

    /**
     * The line to use from now on: starting after the current line, the first whose video answers;
     * the next line when none answers or the video is unknown. Runs off the main thread.
     */
    private String pickRoute(ChangeLine changeLine) {
        // An empty or missing list throws, which lands in the error branch where the current line
        // is kept.
        if (changeLine == null || changeLine.route == null || changeLine.route.isEmpty()) {
            throw new IllegalStateException("no route");
        }
        int size = changeLine.route.size();
        String current = ChangeLineHelper.getRoute(this);
        // Stays -1 when the current key is not in the list, so start becomes 0 and probing begins
        // at the first line.
        int currentIndex = -1;
        for (int i = 0; i < size; i++) {
            if (TextUtils.equals(changeLine.route.get(i).key, current)) {
                currentIndex = i;
                break;
            }
        }
        // Wraps past the last line; e.g. with 3 lines and the current one at index 2, start is 0
        // and the probes go 0, 1, 2, trying the current line last.
        int start = (currentIndex + 1) % size;
        if (TextUtils.isEmpty(originUrl)) {
            return changeLine.route.get(start).key;
        }
        // Each probe is capped by 5 s to connect and 5 s per read, which bounds how long a dead
        // line can hold up the search.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build();
        String vga = ChangeLineHelper.getVga(this);
        // Visits every line once, in the order start, start+1, and so on modulo size.
        for (int k = 0; k < size; k++) {
            ChangeLine.RouteBean route = changeLine.route.get((start + k) % size);
            String url = ChangeLineHelper.getRealVideoUrl(this, originUrl, route.key, vga);
            if (probe(client, url)) {
                return route.key;
            }
        }
        // No line answered, so the line after the current one is chosen anyway.
        return changeLine.route.get(start).key;
    }

    /**
     * True when the first byte of the video can be fetched from url.
     */
    private boolean probe(OkHttpClient client, String url) {
        Request request;
        try {
            // A one-byte range keeps the probe small; any 2xx answer, including a 206 partial
            // reply, counts as success.
            request = new Request.Builder().url(url).header("Range", "bytes=0-0").build();
        } catch (IllegalArgumentException e) {
            // An unparsable URL makes the builder throw, and that line counts as dead.
            return false;
        }
        // try-with-resources closes the response, so its connection is freed before the next
        // probe.
        try (Response response = client.newCall(request).execute()) {
            return response.isSuccessful();
        } catch (Exception e) {
            Logger.e("线路检测失败: " + url);
            return false;
        }
    }

    /**
     * success only picks the wording; the host is told to rebuild its player either way.
     */
    private void onFixEnd(boolean success) {
        progressView.setVisibility(View.GONE);
        resultView.setText(success ? "修复完成，正在返回课堂" : "已尽力修复，正在返回课堂");
        resultView.setVisibility(View.VISIBLE);
        postChangeLine();
        finishHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips finishing when the user has already closed the screen.
                if (!isFinishing()) {
                    finish();
                }
            }
        }, FINISH_DELAY);
    }

    private void postChangeLine() {
        if (eventPosted) {
            return;
        }
        eventPosted = true;
        // The flag is true from the second attempt in a class onward.
        EventBus.getDefault().post(new ChangeLineEvent(fixTimes >= 2));
    }

    private void addStep(String step) {
        // The first step gets no leading newline.
        if (steps.length() > 0) {
            steps.append('\n');
        }
        steps.append(step);
        stepsView.setText(steps);
    }
}
