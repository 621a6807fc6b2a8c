/*
 * Acts as a retryWhen handler that backs off before each resubscription. Every upstream error
 * becomes either a timer, whose tick triggers the retry, or that same error once the limit is
 * reached.
 */
package com.jalrorix.wangxiao.util;

import com.jalrorix.util.Logger;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.functions.Function;

import java.util.concurrent.TimeUnit;

public class RetryWithTime implements Function<Observable<Throwable>, ObservableSource<?>> {
    /**
     * Both counters live in the instance, so a reused handler keeps its retry count and delay
     * across subscriptions.
     */
    private int time = 0;
    private int delay = 1;

    @Override
    public Observable apply(Observable<Throwable> throwableObservable) throws Exception {
        return throwableObservable.flatMap(new Function<Throwable, Observable<Long>>() {
            @Override
            public Observable<Long> apply(Throwable throwable) throws Exception {
                time++;
                // Doubling happens before the first wait, so the waits run 2, 4, 8, 16, 32 and 64
                // seconds, then stay at 64 because 64 exceeds 50.
                delay = delay > 50 ? delay : 2 * delay;//延迟符合2指数级增长
                // Errors 1 to 98 are retried; the 99th is passed downstream and ends the stream.
                if (time < 99) {
                    Logger.d(WxUtils.format("%d秒后重试第%d次", delay, time));
                    return Observable.timer(delay, TimeUnit.SECONDS);
                } else {
                    Logger.e(WxUtils.format("已达最大重试次数：%d", time));
                    return Observable.error(throwable);
                }
            }
        });
    }
}
