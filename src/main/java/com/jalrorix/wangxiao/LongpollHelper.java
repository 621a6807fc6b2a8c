/*
 * Runs one long-poll loop against a message URL and hands each non-empty batch of messages to a
 * registered Callback on the Android main thread. Each request is built from the start URL plus
 * the current timeout, me.watching and last_id. After each reply, last_id advances to the largest
 * message id seen, so every poll asks only for newer messages. A finished request is reissued at
 * once, and a failed one is retried after a one-second delay. setTimeout, setLast_id and setMe
 * must be called before start, since the request reads those fields, and stop cancels the loop.
 */
package com.jalrorix.wangxiao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalrorix.tools.HttpUtil;
import com.jalrorix.util.Logger;
import com.jalrorix.wangxiao.bean.Races;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.TimeUnit;

import org.reactivestreams.Publisher;
import org.reactivestreams.Subscriber;
import org.reactivestreams.Subscription;

public class LongpollHelper {
    private Callback callback;
    private int timeout;
    /**
     * Written on the background thread by each poll; setLast_id seeds it before start.
     */
    private long last_id;
    private String originUrl;
    private Races.User me;
    private static final byte[] sInstanceLock = new byte[0];
    private static LongpollHelper sInstance;
    private Subscription subscription;

    private LongpollHelper(){
    }

    /**
     * Lazily creates the one shared instance, checking again inside the lock so two threads racing
     * on the first call still create only one.
     */
    public static LongpollHelper getInstance(){
        if(sInstance == null){
            synchronized(sInstanceLock){
                if(sInstance == null) {
                    sInstance = new LongpollHelper();
                }
            }
        }
        return sInstance;
    }

    public void setCallback(Callback callback){
        this.callback = callback;
    }

    public void setTimeout(int timeout){
        this.timeout = timeout;
    }

    public void setLast_id(long last_id){
        this.last_id = last_id;
    }

    public void setMe(Races.User me){
        this.me = me;
    }

    /**
     * Calling start again without stop subscribes a second loop and overwrites subscription with
     * the newer one.
     */
    public void start(String url) {
        originUrl = url;
        Flowable.create(new FlowableOnSubscribe<JsonArray>() {
            @Override
            public void subscribe(FlowableEmitter<JsonArray> emitter) throws Exception {
                // The fields are read afresh on each repetition, so a setTimeout or setLast_id
                // between polls changes the next request. A null me throws here, and the error
                // goes to retryWhen.
                String json = HttpUtil.httpGet(originUrl + "&timeout=" + timeout + "&watching=" + me.watching + "&last-message-id=" + last_id);
                //返回的是一个数组
                JsonArray array = new JsonParser().parse(json).getAsJsonArray();
                for (int i = 0; i < array.size(); i++) {
                    JsonObject object = array.get(i).getAsJsonObject();
                    //记录最大的消息id，作为下次请求的last-message-id
                    long msgId = object.has("id") ? object.get("id").getAsLong() : 0;
                    // Example: last_id 10 and message ids 11, 9 and 12 leave last_id at 12;
                    // objects with no id count as 0 and never lower it.
                    last_id = Math.max(last_id, msgId);
                }
                emitter.onNext(array);
                //完成后由repeatWhen触发下一次轮询
                emitter.onComplete();
            }
        }, BackpressureStrategy.LATEST)
                .repeatWhen(new Function<Flowable<Object>, Publisher<?>>() {
                    // Each completion signal is only logged and passed through, so the source is
                    // resubscribed immediately with no pause between polls.
                    @Override
                    public Publisher<?> apply(Flowable<Object> objectFlowable) throws Exception {
                        return objectFlowable.map(new Function<Object, Object>() {
                            @Override
                            public Object apply(Object o) throws Exception {
                                Logger.d("repeat poll");
                                return o;
                            }
                        });
                    }
                })
                //请求发生异常 等待1s之后重试
                .retryWhen(new Function<Flowable<Throwable>, Publisher<?>>() {
                    // The handler flow never errors or completes, so retries continue without
                    // limit and request failures do not reach onError below. A retry resubscribes
                    // on the thread used by delay (RxJava's computation scheduler), not on
                    // Schedulers.io().
                    @Override
                    public Publisher<?> apply(Flowable<Throwable> throwableFlowable) throws Exception {
                        return throwableFlowable.map(new Function<Throwable, Throwable>() {
                            @Override
                            public Throwable apply(Throwable throwable) throws Exception {
                                Logger.e(throwable, "retry after 1s");
                                return throwable;
                            }
                        }).delay(1, TimeUnit.SECONDS);
                    }
                })
                .filter(new Predicate<JsonElement>() {
                    // Empty replies (a poll that timed out with no news) are dropped; only arrays
                    // that hold messages pass on to onNext.
                    @Override
                    public boolean test(JsonElement jsonElement) throws Exception {
                        return jsonElement.getAsJsonArray().size() > 0;
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<JsonArray>() {
                    @Override
                    public void onSubscribe(Subscription s) {
                        // Keeping the Subscription lets stop cancel the whole chain, including a
                        // pending repeat or retry; requesting Integer.MAX_VALUE lets every batch
                        // through.
                        subscription = s;
                        subscription.request(Integer.MAX_VALUE);
                    }

                    @Override
                    public void onNext(JsonArray jsonObject) {
                        Logger.d("longpoll onNext");
                        // callback is read at delivery time, so setCallback(null) silences later
                        // batches without stopping the polling.
                        if(callback != null){
                            callback.onMessage(jsonObject);
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        Logger.d("onError:" + t);
                        if(callback != null){
                            callback.onError(t);
                        }
                    }

                    @Override
                    public void onComplete() {
                        Logger.d("onComplete");
                    }
                });
    }

    /**
     * Only the subscription is dropped; last_id and the other fields are kept, so a later start
     * continues from the last message id seen.
     */
    public void stop(){
        if(subscription != null){
            subscription.cancel();
            subscription = null;
        }
    }

    /**
     * Both methods are called on the Android main thread because of observeOn.
     */
    public interface Callback{
        void onMessage(JsonArray array);
        void onError(Throwable t);
    }
}
