/*
 * Wraps one WebSocket connection in a process-wide singleton and turns its status callbacks into a
 * stream of WsEvent values for a single registered Callback. startWs builds an OkHttp-based
 * WsManager inside an Observable's subscribe body, so each listener callback pushes a type-coded
 * event through that emitter. The Observer passes those events and any error on to the callback
 * field. stopWs disposes the stream, then stops and drops the manager, and sendWsMessage writes
 * through whichever manager is current. Event types used here are 0 open, 1 message, 2 closing, 3
 * closed, 4 reconnect and 5 failure with an HTTP response.
 */
package com.jalrorix.wangxiao;

import android.content.Context;

import com.jalrorix.util.Logger;
import com.jalrorix.util.network.NetWorkHelper;
import com.rabtman.wsmanager.WsManager;
import com.rabtman.wsmanager.listener.WsStatusListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Response;

@SuppressWarnings({"unused", "WeakerAccess"})
public class WsHelper {
    // Package-visible command names; none of them is read inside this class, which passes raw
    // message text through unchanged.
    static final String CMD_CLASS = "class";
    static final String CMD_LESSON = "lesson";
    static final String CMD_ROOM = "room";
    static final String CMD_GROUPS = "groups";
    static final String CMD_SCHEDULE = "schedule";
    static final String CMD_SUBMIT_EXERCISE = "submit_exercise";
    static final String CMD_FINISHED_EXERCISE = "finished_exercise";
    static final String CMD_PONG = "pong";
    static final String CMD_EXERCISES_STATISTICS = "exercises_statistics";
    static final String CMD_LEAVE_ROOM = "leave_room";
    static final String CMD_MSG_TO_USER = "message_to_user";
    static final String CMD_ASIGN_GROUP = "assign_group";
    static final String CMD_FINISHED_GROUP = "finished_group";
    static final String CMD_ENTER_STAGE = "enter_stage";
    static final String CMD_REPORT_ABUSE = "report_abuse";
    static final String CMD_QUERY_USER_STATUS = "query_user_state";
    static final String CMD_CHOOSE_GROUP = "choose_group";
    static final String CMD_GET_CLASS = "get_class";                         //获取班级信息
    static final String CMD_GET_USERS = "get_users";                         //获取用户信息
    static final String CMD_GET_GROUPS = "get_groups";                       //获取分组信息		(对应命令返回命令 groups，下同)
    static final String CMD_GET_SCHEDULE = "get_schedule";                   //获取课程信息
    static final String CMD_GET_LESSON = "get_lesson";                       //获取课件信息
    static final String CMD_GET_ROOM = "get_room";                           //获取教室信息
    static final String CMD_GET_EXERCISES_STATISTICS = "get_exercises_statistics";
    static final String CMD_USERS = "users";
    static final String CMD_USER_LEAVE = "user_leave";
    static final String CMD_BAN_USER = "forbid_user_talk";        //禁言
    static final String CMD_UNBAN_USER = "unblock_user_talk";     //解除禁言
    static final String CMD_NEW_USER_ENTER = "new_user_enter";
    static final String CMD_UPLOAD_USER_STATUS = "upload_user_state";
    static final String CMD_WELCOME = "welcome";
    static final String CMD_ERROR = "error";
    static final String CMD_MSG_TO_ROBOT = "message_to_robot";
    static final String CMD_FAVOR = "dian_zan";
    static final String CMD_PK_SUMMARY = "pk_summary";
    static final String CMD_GET_PK_SUMMARY = "get_pk_summary";
    static final String CMD_PREPARE_HONG_BAO = "prepare_hong_bao_falling"; //准备掉红包
    static final String CMD_GET_HONG_BAO = "get_hong_bao_access";  //发通知给所有用户
    static final String CMD_HONG_BAO_ACCESS = "hong_bao_access"; //返回红包通道
    static final String CMD_SEND_HONG_BAO = "send_hong_bao";  //用户获取红包
    static final String CMD_OPEN_HONG_BAO = "open_hong_bao";      //领取红包
    static final String CMD_HONG_BAO_CONTENT = "hong_bao_content";  //返回红包内容
    static final String CMD_FLOWER_TO_USER = "flower_to_user";
    static final String CMD_STOP_HONG_BAO = "hong_bao_stop_falling";
    static final String CMD_LOGIN_OTHER = "login_on_other_device";
    static final String CMD_PING = "ping";
    // Zero-length array used only as the monitor for creating the singleton in getInstance.
    private static final byte[] sInstanceLock = new byte[0];
    // Lazily created single instance returned by getInstance.
    private static WsHelper sInstance;
    // Receiver of every forwarded event and error; while it is null, the observer drops events.
    private Callback callback;
    // Current socket manager; it is null before startWs and after stopWs, and sendWsMessage treats
    // null as not connected.
    private WsManager wsManager;
    // Handle of the current event stream, stored in onSubscribe and disposed by stopWs.
    private Disposable wsDisposable;

    private WsHelper() {

    }

    // Double-checked creation: the outer null check skips locking once the instance exists, and
    // the inner check stops two threads that both passed the outer check from building two
    // instances.
    public static WsHelper getInstance() {
        if (sInstance == null) {
            synchronized (sInstanceLock) {
                if (sInstance == null) {
                    sInstance = new WsHelper();
                }
            }
        }
        return sInstance;
    }

    // Each call first stops any previous stream and socket, then subscribes a new stream and
    // builds a new socket manager for the given host.
    public void startWs(final Context context, final String wsHost) {
        // Disposing the old stream makes its emitter drop further events, so late callbacks from
        // the old listener no longer reach the callback; nulling the manager makes the check below
        // build a new one.
        stopWs();
        // No scheduler is given, so subscription runs at once on the calling thread: onSubscribe
        // stores wsDisposable first, then the manager is built and startConnect runs before
        // startWs returns.
        Observable.create(new ObservableOnSubscribe<WsEvent>() {
            @Override
            public void subscribe(final ObservableEmitter<WsEvent> emitter) throws Exception {
                // startWs clears any previous manager through stopWs, so a fresh manager with a
                // listener bound to this emitter is built here.
                if (wsManager == null) {
                    // The shared builder supplies the base client, and only a 10-second connect
                    // timeout is added on top of it.
                    OkHttpClient okHttpClient = NetWorkHelper.getInstance().getOkHttpBuilder(false, false)
                            .connectTimeout(10, TimeUnit.SECONDS)
                            .build();
                    // needReconnect(false) turns off the manager's own reconnecting.
                    wsManager = new WsManager.Builder(context)
                            .wsUrl(wsHost)
                            .needReconnect(false)
                            .client(okHttpClient)
                            .build();
                    wsManager.setWsStatusListener(new WsStatusListener() {
                        @Override
                        public void onOpen(Response response) {
                            // Type 0 with code 0; the text carries the handshake response headers.
                            WsEvent event = new WsEvent(0, 0, "response headers=\n" + response.headers());
                            emitter.onNext(event);
                        }

                        @Override
                        public void onMessage(String message) {
                            // Messages of 5000 characters or more are logged by length only; a
                            // null message takes the else branch and logs the text null.
                            if (message != null && message.length() >= 5000) {
                                Logger.d("<<<<<接收Message，太长不全部显示，length:" + message.length());
                            } else {
                                Logger.d("<<<<<接收Message: " + message);
                            }
                            // Type 1 carries the raw message text, unparsed, for the callback to
                            // decode.
                            WsEvent event = new WsEvent(1, 0, message);
                            emitter.onNext(event);
                        }

                        @Override
                        public void onReconnect() {
                            // Type 4 has no code and no text.
                            WsEvent event = new WsEvent(4, 0, null);
                            emitter.onNext(event);
                        }

                        @Override
                        public void onClosing(int code, String reason) {
                            // Type 2 carries the close code and reason while the socket is still
                            // closing.
                            WsEvent event = new WsEvent(2, code, reason);
                            emitter.onNext(event);
                        }

                        @Override
                        public void onClosed(int code, String reason) {
                            // Type 3 carries the same fields once the socket is fully closed.
                            WsEvent event = new WsEvent(3, code, reason);
                            emitter.onNext(event);
                        }

                        @Override
                        public void onFailure(Throwable t, Response response) {
                            // After stopWs a failure is only logged. With an HTTP response, for
                            // example a handshake answered with 403, it becomes a type 5 event and
                            // the stream stays open; without a response, onError ends the stream
                            // and later listener events are dropped.
                            if (!emitter.isDisposed()) {
                                if (response != null) {
                                    WsEvent event = new WsEvent(5, response.code(), response.message());
                                    emitter.onNext(event);
                                } else {
                                    emitter.onError(t);
                                }
                            } else {
                                Logger.e(t, "onFailure");
                            }
                        }
                    });
                }
                Logger.d("开启websocket：" + wsHost);
                // Connecting only after the listener is attached means the open event cannot fire
                // before a listener exists.
                wsManager.startConnect();
            }
        }).subscribe(new Observer<WsEvent>() {

            @Override
            public void onSubscribe(Disposable disposable) {
                // Kept so stopWs can cancel this stream; RxJava calls this before the subscribe
                // body runs.
                wsDisposable = disposable;
            }

            @Override
            public void onNext(WsEvent t) {
                // Events that arrive while no callback is set are lost, not buffered.
                if (callback != null) {
                    callback.handleWsEvent(t);
                }
            }

            @Override
            public void onError(Throwable e) {
                // Reached when a failure has no response, or when the subscribe body throws, for
                // instance while building the manager; the stream is finished after this.
                e.printStackTrace();
                if (callback != null) {
                    callback.handleWsError(e);
                }
            }

            // The emitter never calls onComplete in this code, so nothing needs handling here.
            @Override
            public void onComplete() {

            }
        });
    }

    public void stopWs() {
        // Disposing before stopConnect means any closing events that stopConnect triggers are
        // dropped by the disposed emitter.
        if (wsDisposable != null && !wsDisposable.isDisposed()) {
            wsDisposable.dispose();
        }
        if (wsManager != null) {
            Logger.d("关闭websocket");
            wsManager.stopConnect();
            // With the field null, sendWsMessage does nothing and the next startWs builds a fresh
            // manager.
            wsManager = null;
        }
    }

    public void sendWsMessage(String msg) {
        // Messages sent with no manager are dropped silently; nothing is queued.
        if (wsManager == null) {
            return;
        }
        Logger.d(">>>>>发送Message: " + msg);
        wsManager.sendMessage(msg);
    }

    // Replaces any earlier callback; passing null stops delivery but leaves the socket open.
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
    
    // Receives the type-coded events from the listener in startWs, and the error that ends the
    // stream when a failure has no HTTP response.
    public interface Callback {
        void handleWsEvent(WsEvent event);

        void handleWsError(Throwable t);
    }
}
