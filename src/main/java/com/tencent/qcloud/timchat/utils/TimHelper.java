/*
 * Drives one group chat session. loginIm runs login, join and history fetch on a single worker
 * thread and posts the result to the main thread, where onLoggedIn rebuilds the shared message
 * list. A send adds an optimistic row and runs on the worker, then posts back either to onSent or
 * to the refusal path. Service events come through SessionListener and are posted to onIncoming.
 * The generation counter ties every posted result to the login that started it, so results from an
 * older login, or from after destory, are dropped. Sends work only at status 2.
 */
package com.tencent.qcloud.timchat.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.jalrorix.util.Logger;
import com.tencent.qcloud.timchat.message.Msg;
import com.tencent.qcloud.timchat.message.NTimMessage;
import com.tencent.qcloud.timchat.model.AtInfo;
import com.tencent.qcloud.timchat.model.TimCustomInfo;
import com.tencent.qcloud.timchat.presentation.presenter.ImPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import standin.im.ImException;
import standin.im.ImListener;
import standin.im.ImMessage;
import standin.im.ImService;
import standin.im.ImSession;

/**
 * The live class's discussion group on the IM service. loginIm logs the user in as
 * "nmb_" + Callback.getLoginUserId(), joins the group and loads its history; after that it sends
 * text and custom messages and hears the other members'. The status is 0 (not logged in),
 * 1 (logging in), 2 (ready) or 3 (failed or thrown out). Calls to the service run on a worker
 * thread; every Callback method is called on the main thread. The message list is touched on the
 * main thread only.
 * <p>
 * Danmu: another member's text is type 1, the user's own text type 3, a recall notice type 2;
 * @-messages go to showDanmuOnAt. Danmu are shown only for live messages (not history) and only
 * while the group is the conversation in front (IMHelper).
 */
public class TimHelper {

    private static final String TAG = "TimHelper";
    private static final String ID_PREFIX = NTimMessage.ID_PREFIX;
    /** How many messages the history load fetches at most. */
    private static final int HISTORY_COUNT = 100;

    public static final int STATUS_NONE = 0;
    public static final int STATUS_LOGGING_IN = 1;
    public static final int STATUS_READY = 2;
    public static final int STATUS_FAILED = 3;

    private final Callback callback;
    /**
     * Every worker result is posted here, which is what keeps messageList and the status on the
     * main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Gson gson = new Gson();
    /**
     * Shared with callers by reference; it is never replaced, only edited in place.
     */
    private final List<Msg> messageList = new ArrayList<>();
    /**
     * Created lazily and nulled by destory. It is single-threaded, so service calls run in the
     * order they were queued.
     */
    private ExecutorService worker;
    private ImSession session;
    private String groupId;
    private String identifier;
    /**
     * Used only in the refusal text for a member ban, together with the end time the service
     * reports.
     */
    private long liftBanTime;
    private int imStatus = STATUS_NONE;
    /** Bumped by every login and by destory, so results of an older login are dropped. */
    private int generation;

    public TimHelper(Callback callback) {
        this.callback = callback;
    }

    public int getImStatus() {
        return imStatus;
    }

    /**
     * Logs in and joins groupId; history sent since startTime (epoch ms) is loaded into the list.
     * liftBanTime is when the user's ban ends as the class knows it at login (0: none); it goes
     * into the refusal text when the service refuses a send for a ban. A call while a login is
     * running is ignored. Ends with Callback.onLoginComplete. (context: the calling screen; the
     * in-process IM service needs no set-up with it.)
     */
    public void loginIm(Context context, final String groupId, final long startTime, long liftBanTime) {
        // Only a login already in progress is refused; a call while ready or failed starts over
        // and logs the old session out.
        if (imStatus == STATUS_LOGGING_IN) {
            return;
        }
        // The old session is detached at once on the main thread so its events stop arriving. Its
        // logout runs on the worker, in the same task, before the new login.
        final ImSession old = session;
        session = null;
        if (old != null) {
            old.setListener(null);
        }
        this.groupId = groupId;
        this.liftBanTime = liftBanTime;
        this.identifier = ID_PREFIX + callback.getLoginUserId();
        imStatus = STATUS_LOGGING_IN;
        // Captured by every callback of this attempt; a later loginIm or destory increments it,
        // which makes them stale.
        final int gen = ++generation;
        final String id = identifier;
        worker().execute(new Runnable() {
            @Override
            public void run() {
                if (old != null) {
                    old.logout();
                }
                ImSession s = null;
                try {
                    s = ImService.get().login(id);
                    // The listener carries this attempt's generation and is set before the join;
                    // its messages are dropped until onLoggedIn sets status 2.
                    s.setListener(new SessionListener(gen));
                    s.joinGroup(groupId);
                    // Only history since startTime is fetched, and at most HISTORY_COUNT messages.
                    final List<ImMessage> history = s.getHistory(groupId, startTime, HISTORY_COUNT);
                    final ImSession ready = s;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoggedIn(gen, ready, history);
                        }
                    });
                } catch (final ImException e) {
                    // A session that logged in but then failed to join or fetch is detached and
                    // logged out here on the worker, so it does not stay open.
                    if (s != null) {
                        s.setListener(null);
                        s.logout();
                    }
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A failure of a superseded attempt is silent: neither the status nor
                            // any callback is touched.
                            if (gen != generation) {
                                return;
                            }
                            Logger.e(TAG, "login failed: " + e.getCode() + " " + e.getMessage());
                            imStatus = STATUS_FAILED;
                            callback.onLoginComplete(false);
                        }
                    });
                }
            }
        });
    }

    private void onLoggedIn(int gen, ImSession s, List<ImMessage> history) {
        // A success that arrives after a newer login or destory still logs out its session, since
        // nothing else holds a reference to it.
        if (gen != generation) {
            s.setListener(null);
            s.logout();
            return;
        }
        session = s;
        ImPresenter.getInstance().setIdentifier(identifier);
        // Local lines (system lines, private messages) added before the login stay; the group's
        // messages are replaced by the history and everything is put back in time order.
        for (Iterator<Msg> it = messageList.iterator(); it.hasNext(); ) {
            if (it.next() instanceof NTimMessage) {
                it.remove();
            }
        }
        for (ImMessage m : history) {
            NTimMessage msg = toMessage(m);
            if (msg != null) {
                // The service's deletion mark carries over, so messages recalled before the login
                // show as recalled.
                msg.hasDelete = m.isDeleted();
                messageList.add(msg);
            }
        }
        Collections.sort(messageList, new Comparator<Msg>() {
            @Override
            public int compare(Msg a, Msg b) {
                // Compared explicitly rather than by subtracting longs, which could overflow the
                // int result. Collections.sort is stable, so items with equal times keep their
                // insertion order.
                return a.getTime() < b.getTime() ? -1 : (a.getTime() == b.getTime() ? 0 : 1);
            }
        });
        for (Msg msg : messageList) {
            // Notices are skipped; every other group message is passed with its bare user id so
            // the caller can attach a name and avatar, as setWxMsgUserinfo does.
            if (msg instanceof NTimMessage && !((NTimMessage) msg).isTip()) {
                callback.updateMessage((NTimMessage) msg, ((NTimMessage) msg).getSender());
            }
        }
        // The status is set before onLoginComplete, so the callback already reads 2.
        imStatus = STATUS_READY;
        callback.onLoginComplete(true);
        callback.refreshMessageList(true, false, false);
    }

    /** Logs out and drops every pending result; the helper may log in again afterwards. */
    public void destory() {
        // Incrementing generation makes every result still running on the worker stale, and
        // removeCallbacksAndMessages drops posted results that have not run yet.
        generation++;
        imStatus = STATUS_NONE;
        mainHandler.removeCallbacksAndMessages(null);
        ImPresenter.getInstance().setIdentifier(null);
        final ImSession s = session;
        session = null;
        if (s != null) {
            s.setListener(null);
            s.logout();
        }
        if (worker != null) {
            // shutdown lets a running or queued task finish, but any result it posts fails the
            // generation check.
            worker.shutdown();
            worker = null;
        }
    }

    /** Puts the sender's display name and avatar on message (from the class's room data). */
    public void setWxMsgUserinfo(NTimMessage message, String name, String headImg) {
        message.setUserInfo(name, headImg);
    }

    /**
     * Sends text to the group. The row shows at once (sending) and is taken out again when the
     * service refuses (a ban, no connection); onSendCallback then says why.
     */
    public void sendText(final String text) {
        if (!ready()) {
            return;
        }
        // Marked as self and stamped with the local clock; onSent later replaces the time with the
        // service's.
        final NTimMessage msg = NTimMessage.text(identifier, true, System.currentTimeMillis(), text);
        send(msg, false, text);
    }

    /**
     * Sends a custom message, json being a TimCustomInfo: type 4 (@-message) shows as a row like
     * text; type 5 recalls message_seq for everyone, and its remind_message becomes a notice line
     * once the service took it.
     */
    public void sendCustomText(final String json) {
        if (!ready()) {
            return;
        }
        final TimCustomInfo info;
        try {
            info = gson.fromJson(json, TimCustomInfo.class);
        } catch (JsonParseException e) {
            callback.onSendCallback("消息格式错误");
            return;
        }
        if (info == null) {
            callback.onSendCallback("消息格式错误");
            return;
        }
        NTimMessage msg = null;
        // A recall gets no optimistic row; its effect is applied only after the service accepts
        // it, in onSent.
        if (info.customeType != TimCustomInfo.TYPE_RECALL) {
            if (info.at_content != null) {
                msg = NTimMessage.at(identifier, true, System.currentTimeMillis(), info);
            } else if (!TextUtils.isEmpty(info.remind_message)) {
                msg = NTimMessage.tip(identifier, true, System.currentTimeMillis(), info.remind_message);
            }
        }
        // msg is null for a recall, or for a body with neither at_content nor remind_message; the
        // JSON is sent unchanged either way.
        send(msg, true, json);
    }

    private boolean ready() {
        // Both checks are needed: after a forced logout session is null while the status reads 3,
        // and during a relogin the status is 1.
        if (imStatus != STATUS_READY || session == null) {
            callback.onSendCallback("讨论组未连接，请稍后再试");
            return false;
        }
        return true;
    }

    /** Shows msg (when not null) as sending, then sends content; success or refusal lands on the main thread. */
    private void send(final NTimMessage msg, final boolean custom, final String content) {
        if (msg != null) {
            msg.setSending(true);
            messageList.add(msg);
            callback.updateMessage(msg, msg.getSender());
            callback.refreshMessageList(true, false, false);
        }
        // Session, group and generation are captured on the main thread, so the worker never reads
        // fields that the main thread changes.
        final ImSession s = session;
        final String group = groupId;
        final int gen = generation;
        worker().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final ImMessage sent = custom ? s.sendCustom(group, content) : s.sendText(group, content);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // A success from before a relogin or destory is ignored.
                            if (gen == generation) {
                                onSent(msg, sent);
                            }
                        }
                    });
                } catch (final ImException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (gen != generation) {
                                return;
                            }
                            if (msg != null) {
                                // The optimistic row is removed, so a refused message does not
                                // stay in the list.
                                messageList.remove(msg);
                            }
                            callback.onSendCallback(refusal(e));
                            // send is false because the list only shrank, so no scroll to the
                            // bottom is requested.
                            callback.refreshMessageList(false, false, false);
                        }
                    });
                }
            }
        });
    }

    private void onSent(NTimMessage msg, ImMessage sent) {
        // Danmu are shown only while this group is in front; the row is updated either way.
        boolean front = IMHelper.getInstance().isInFront(groupId);
        if (msg != null) {
            msg.onSent(sent.getMsgId(), sent.getTime());
            TimCustomInfo info = msg.getCustomInfo();
            if (front && info != null && info.at_content != null) {
                // The user's own @-message goes out as an @-danmu, own text as a type-3 danmu, and
                // own notices show no danmu.
                callback.showDanmuOnAt(info.at_content);
            } else if (front && !msg.isTip()) {
                callback.showDanmu(msg.getSummary(), 3);
            }
            callback.refreshMessageList(false, false, false);
            return;
        }
        // A recall takes effect for the user too, with its notice line.
        TimCustomInfo info = parse(sent.getData());
        if (info != null && info.customeType == TimCustomInfo.TYPE_RECALL) {
            applyRecall(info);
            if (!TextUtils.isEmpty(info.remind_message)) {
                // The notice takes the service's time for the recall and is not passed to
                // updateMessage.
                messageList.add(NTimMessage.tip(identifier, true, sent.getTime(), info.remind_message));
            }
        }
        callback.refreshMessageList(true, false, false);
    }

    private String refusal(ImException e) {
        switch (e.getCode()) {
            case ImException.MEMBER_BANNED: {
                // Takes the later of the service's end time and the one known at login. Example:
                // 90001 ms left gives (90001 + 59999) / 60000 = 2 minutes, rounded up; once the
                // end has passed the count is 0 or less and the text without minutes is used.
                long ends = Math.max(e.getBanEndsAt(), liftBanTime);
                long minutes = (ends - System.currentTimeMillis() + 59999) / 60000;
                return minutes > 0 ? "您已被禁言，" + minutes + "分钟后解除" : "您已被禁言";
            }
            case ImException.GROUP_BANNED:
                return "全员禁言中，暂时不能发言";
            case ImException.NETWORK:
                return "网络连接失败，消息未发出";
            case ImException.NOT_LOGGED_IN:
            // Both codes mean the session no longer acts for the group, so they share one message.
            case ImException.NOT_MEMBER:
                return "讨论组已断开，请重试";
            default:
                return "发送失败：" + e.getMessage();
        }
    }

    /** Appends a local-only item (a WxMessage); the caller refreshes the list. */
    public void addMessage(Msg msg) {
        // Not sorted in: the item goes to the end, and it moves to its place by time only at the
        // next login.
        messageList.add(msg);
    }

    /** The live list the chat adapter shows. */
    public List<Msg> getMessageList() {
        return messageList;
    }

    // ---- incoming ----

    private final class SessionListener implements ImListener {
        private final int gen;

        SessionListener(int gen) {
            this.gen = gen;
        }

        @Override
        public void onNewMessage(final ImMessage message) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Dropped unless this listener belongs to the current login and that login has
                    // finished, which also discards anything that arrives before the history is
                    // loaded.
                    if (gen == generation && imStatus == STATUS_READY) {
                        onIncoming(message);
                    }
                }
            });
        }

        @Override
        public void onForceOffline() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (gen != generation) {
                        return;
                    }
                    // Only the session is cleared: the list is kept, so the chat still shows what
                    // it received, while ready() now refuses sends.
                    session = null;
                    ImPresenter.getInstance().setIdentifier(null);
                    imStatus = STATUS_FAILED;
                    callback.onLogout();
                }
            });
        }
    }

    private void onIncoming(ImMessage m) {
        // Messages for any other group this session receives are ignored.
        if (!m.getGroupId().equals(groupId)) {
            return;
        }
        boolean front = IMHelper.getInstance().isInFront(groupId);
        if (m.isCustom()) {
            TimCustomInfo info = parse(m.getData());
            // A recall marks its target row and adds its notice; it never becomes a normal row.
            // Without a remind_message only the mark is applied.
            if (info != null && info.customeType == TimCustomInfo.TYPE_RECALL) {
                applyRecall(info);
                if (!TextUtils.isEmpty(info.remind_message)) {
                    messageList.add(NTimMessage.tip(m.getSender(), false, m.getTime(), info.remind_message));
                    if (front) {
                        callback.showDanmu(info.remind_message, 2);
                    }
                }
                // newTimMessage is set for a recall too, and groupIm is always false here.
                callback.refreshMessageList(false, true, false);
                return;
            }
        }
        NTimMessage msg = toMessage(m);
        if (msg == null) {
            return;
        }
        messageList.add(msg);
        if (!msg.isTip()) {
            callback.updateMessage(msg, msg.getSender());
        }
        TimCustomInfo info = msg.getCustomInfo();
        boolean atMe = false;
        if (info != null && info.at_content != null) {
            for (AtInfo at : info.at_content) {
                // The user counts as mentioned when a mention piece carries the full identifier,
                // prefix included; the loop does not stop at the first hit.
                if (at.type == AtInfo.TYPE_AT && identifier.equals(at.userId)) {
                    atMe = true;
                }
            }
        }
        callback.refreshMessageList(false, true, atMe);
        if (front) {
            if (info != null && info.at_content != null) {
                callback.showDanmuOnAt(info.at_content);
            } else if (!msg.isTip()) {
                // Text and @-messages without pieces show as type-1 danmu; notices show none.
                callback.showDanmu(msg.getSummary(), 1);
            }
        }
    }

    /** The row for a service message; a recall becomes its notice line; null when it shows nothing. */
    private NTimMessage toMessage(ImMessage m) {
        // The sender is compared with the full identifier, so the user's own messages from history
        // go on the right-hand side.
        boolean self = m.getSender().equals(identifier);
        NTimMessage msg;
        if (!m.isCustom()) {
            msg = NTimMessage.text(m.getSender(), self, m.getTime(), m.getText());
        } else {
            TimCustomInfo info = parse(m.getData());
            if (info == null) {
                return null;
            }
            // A recall body becomes a notice from its remind_message, so history shows the notice
            // where the recall happened. A recall without one, or a body with neither pieces nor
            // notice, gives null.
            if (info.customeType != TimCustomInfo.TYPE_RECALL && info.at_content != null) {
                msg = NTimMessage.at(m.getSender(), self, m.getTime(), info);
            } else if (!TextUtils.isEmpty(info.remind_message)) {
                msg = NTimMessage.tip(m.getSender(), self, m.getTime(), info.remind_message);
            } else {
                return null;
            }
        }
        // Rows built from the service get its id and time at once, so they can be recalled and
        // never show as sending.
        msg.onSent(m.getMsgId(), m.getTime());
        return msg;
    }

    private void applyRecall(TimCustomInfo info) {
        // Every NTimMessage with a matching id is marked; an id that is not in the list changes
        // nothing.
        if (info.message_seq == null) {
            return;
        }
        for (Msg msg : messageList) {
            if (msg instanceof NTimMessage && info.message_seq.equals(((NTimMessage) msg).getMsgId())) {
                ((NTimMessage) msg).hasDelete = true;
            }
        }
    }

    private TimCustomInfo parse(String json) {
        try {
            // A null body and malformed JSON both yield null, which callers treat as nothing to
            // show.
            return json == null ? null : gson.fromJson(json, TimCustomInfo.class);
        } catch (JsonParseException e) {
            Logger.e(TAG, "bad custom message: " + json);
            return null;
        }
    }

    private ExecutorService worker() {
        // Called only from the main thread; after destory nulls it, the next call builds a new
        // executor.
        if (worker == null) {
            worker = Executors.newSingleThreadExecutor();
        }
        return worker;
    }

    /** A user found by a search, with the part of the search that matched. */
    public static class SearchableUser<T> {
        private final T user;
        private final CharSequence matchKeywords;

        public SearchableUser(T user, CharSequence matchKeywords) {
            this.user = user;
            this.matchKeywords = matchKeywords;
        }

        public T getUser() {
            return user;
        }

        public CharSequence getMatchKeywords() {
            return matchKeywords;
        }
    }

    public interface Callback {
        /** The login ended; getImStatus() is already 2 or 3. */
        void onLoginComplete(boolean success);

        /** The service ended the session (status 3 now). */
        void onLogout();

        /** message is about to show; userId is the sender's bare user id. */
        void updateMessage(NTimMessage message, String userId);

        /** A send was refused; errmsg says why. */
        void onSendCallback(String errmsg);

        /**
         * The list changed: send = scroll to the bottom, newTimMessage = another member's message
         * arrived, groupIm = that message mentions the user.
         */
        void refreshMessageList(boolean send, boolean newTimMessage, boolean groupIm);

        /** Show text as danmu: type 1 white, 2 red, 3 blue. */
        void showDanmu(String text, int type);

        /**
         * Receives the pieces of an @-message, the user's own or another member's, while its group
         * is in front.
         */
        void showDanmuOnAt(List<AtInfo> atInfoList);

        /** The bare user id to log in with. */
        String getLoginUserId();
    }
}
