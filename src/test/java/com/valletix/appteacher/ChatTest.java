/*
 * Drives the live classroom's chat end to end. Each test resets the IM service, sets the class
 * stage and enters as one user. It then acts as a second member, through an ImSession in the IM
 * group and, where needed, an OkHttp websocket to the live class. Entering records who entered
 * (student) and who the other member is. leave tears down the sockets and the activity, so a test
 * can enter again as someone else. Helpers find rows, avatars, dialogs and bullet comments in the
 * view tree, and until lets the looper's clock run for delayed work.
 */
package com.valletix.appteacher;

import static com.valletix.appteacher.BackendRule.find;
import static com.valletix.appteacher.BackendRule.first;
import static com.valletix.appteacher.BackendRule.idle;
import static com.valletix.appteacher.BackendRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;
import com.jalrorix.wangxiao.MainImFragment;
import com.jalrorix.wangxiao.R;
import com.jalrorix.wangxiao.TabImFragment;
import com.jalrorix.wangxiao.WangXiaoActivity;
import com.jalrorix.wangxiao.bean.Room;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import master.flame.danmaku.danmaku.model.BaseDanmaku;
import master.flame.danmaku.ui.widget.DanmakuView;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import standin.backend.LiveClass;
import standin.im.ImException;
import standin.im.ImMessage;
import standin.im.ImService;
import standin.im.ImSession;

/**
 * The class chat in the live classroom (WangXiaoActivity, route /jalrorixWangXiao/openClass, as the account menu's
 * 进入直播课堂 action opens it) over the in-process IM stand-in and the stand-in live-class server, on Wi-Fi on a
 * phone. The second class member is an ImSession and, where the classroom socket matters, a raw websocket.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h2000dp")
public class ChatTest {

    /**
     * Each test gets a fresh server, and live() returns that server's liveClass.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    private ActivityController<WangXiaoActivity> controller;
    private WangXiaoActivity activity;
    /**
     * student holds whoever entered, even the assistant; other is the member the test speaks as.
     */
    private long student;
    private long other;

    private LiveClass live() {
        return backend.server.liveClass();
    }

    /** Opens the route with the extras the account menu's live-class action carries, and waits for the stage. */
    private WangXiaoActivity enter() {
        return enter(new Bundle());
    }

    private WangXiaoActivity enter(Bundle more) {
        return enter(live().studentIds().get(0), more);
    }

    /** Enters as user me (a student, or the assistant). */
    private WangXiaoActivity enter(long me, Bundle more) {
        student = me;
        // other is the second student when me is the first one, and the first student otherwise.
        // For example, with students [11, 12], entering as 11 gives other 12, while entering as
        // the assistant gives other 11.
        other = live().studentIds().get(me == live().studentIds().get(0) ? 1 : 0);
        controller = LiveClassSupport.enter(live(), student, more);
        activity = controller.get();
        return activity;
    }

    /**
     * Every socket opened by connect, all closed in leave with the normal-closure code 1000.
     */
    private final List<WebSocket> sockets = new ArrayList<>();

    /** Another member in the classroom over a raw websocket; the frames it hears go into heard. */
    private WebSocket connect(long id, List<String> heard) {
        Request request = new Request.Builder().url(live().wsUrl(live().tokenFor(id))).build();
        WebSocket ws = new OkHttpClient().newWebSocket(request, new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                // onMessage runs on an OkHttp thread while the test thread reads heard, so both
                // sides lock the list.
                synchronized (heard) {
                    heard.add(text);
                }
            }
        });
        sockets.add(ws);
        // Waiting until the server marks the member online keeps the test from acting before the
        // socket has joined, so no frame meant for it is missed.
        waitFor(() -> live().isOnline(id));
        return ws;
    }

    private static boolean heard(List<String> heard, String part) {
        synchronized (heard) {
            // Matches against the list's joined text, so part may be any substring of the frames
            // heard so far.
            return heard.toString().contains(part);
        }
    }

    /** The window of the dialog fragment showing now. */
    private View dialog() {
        // Returns the decor view of the first DialogFragment whose dialog is showing. Fragments
        // whose dialog is gone or hidden are skipped, and null means none is up.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment && ((DialogFragment) f).getDialog() != null
                    && ((DialogFragment) f).getDialog().isShowing()) {
                return ((DialogFragment) f).getDialog().getWindow().getDecorView();
            }
        }
        return null;
    }

    /** Taps the avatar of the chat row showing text. */
    private void tapAvatar(View chat, String text) {
        View row = find(chat, text);
        // Climbs from the text view to the RecyclerView's direct child, which is the whole row
        // holding the avatar. The text must be on screen inside such a row.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        try {
            Thread.sleep(1000); // taps on avatars less than a second apart are ignored
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        // idle(100) lets the click's posted work run before the caller looks for the menu dialog.
        row.findViewById(R.id.im_avatar).performClick();
        idle(100);
    }

    @After
    public void leave() {
        for (WebSocket ws : sockets) {
            ws.close(1000, null);
        }
        sockets.clear();
        if (controller != null) {
            // Runs the activity through pause, stop and destroy, so the next entry builds a new
            // activity.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private <T extends Fragment> T fragment(Class<T> type) {
        return LiveClassSupport.fragment(activity, type);
    }

    /** Like waitFor, but lets the main looper's clock run (for delayed posts and animations). */
    private static void until(Callable<Boolean> condition) {
        // Each poll first moves the fake clock 50 ms and then checks. waitFor adds its own idle
        // and a 20 ms real sleep, so both delayed posts and network replies make progress.
        waitFor(() -> {
            idle(50);
            return condition.call();
        });
    }

    /** The texts of the bullet comments the danmu view holds (queued or on screen). */
    private List<String> danmu() throws Exception {
        // Takes the first DanmakuView anywhere in the activity's window; one must exist.
        View view = first(activity.getWindow().getDecorView(), DanmakuView.class);
        List<String> out = new ArrayList<>();
        // Reads the view's private lists, waiting and shown, by reflection on its runtime class.
        // Each list is copied before iterating, since the view may change it meanwhile.
        for (String name : new String[]{"waiting", "shown"}) {
            Field f = view.getClass().getDeclaredField(name);
            f.setAccessible(true);
            for (Object o : new ArrayList<>((List<?>) f.get(view))) {
                // Entries that are not BaseDanmaku are wrappers whose item field holds the
                // comment. String.valueOf turns a null text into "null" rather than failing.
                if (!(o instanceof BaseDanmaku)) {
                    Field item = o.getClass().getDeclaredField("item");
                    item.setAccessible(true);
                    o = item.get(o);
                }
                out.add(String.valueOf(((BaseDanmaku) o).text));
            }
        }
        return out;
    }

    private View chat() {
        // Clicks the tab whose label is exactly 聊天, then lets its fragment come up before the
        // TabImFragment's view is returned.
        find(activity.findViewById(R.id.tabs), "聊天").performClick();
        idle(100);
        return fragment(TabImFragment.class).getView();
    }

    /** A second class member in the IM group. */
    private ImSession member(long id) throws Exception {
        // The IM id is nmb_ followed by the class user id, the same form the first test checks
        // among the group's members for the entering user.
        ImSession s = ImService.get().login("nmb_" + id);
        s.joinGroup(live().imGroupId());
        return s;
    }

    /** Job 1: the chat tab logs in to the class group (failed → retry → ready), shows names and the new-message tip. */
    @Test
    public void chatPanelLogsInShowsMessagesAndTip() throws Exception {
        // Starting from a reset service that cannot be reached, the panel's first IM login cannot
        // succeed.
        ImService.get().reset();
        ImService.get().setReachable(false);
        live().enterStage(LiveClass.PREVIEW);
        enter();
        View chat = chat();
        // Status 3 is the state this test expects after the failed login, with retry shown and the
        // list hidden. Status 2, after the retry, is the ready state.
        waitFor(() -> activity.getImStatus() == 3);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.retry).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.messageList).getVisibility());
        ImService.get().setReachable(true);
        chat.findViewById(R.id.retry).performClick();
        waitFor(() -> activity.getImStatus() == 2);
        idle(100);
        assertEquals(View.GONE, chat.findViewById(R.id.retry).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.messageList).getVisibility());
        // Membership under the nmb_ form shows the panel joined the class group as the entering
        // user.
        assertTrue(ImService.get().getMembers(live().imGroupId()).contains("nmb_" + student));
        ImSession bob = member(other);
        bob.sendText(live().imGroupId(), "大家好");
        waitFor(() -> find(chat, "大家好") != null);
        // The row shows the sender's name from the room data, not the IM id.
        String name = activity.getRoomData().getUser(other).name;
        assertTrue(find(chat, name) != null);
        // a burst: the list keeps to the bottom; scrolled up, a new message shows the tip, a tap on it goes down
        for (int i = 0; i < 40; i++) {
            bob.sendText(live().imGroupId(), "消息" + i);
        }
        RecyclerView list = chat.findViewById(R.id.messageList);
        // 41 items are the greeting plus the 40-message burst; the later wait expects 42 once 新的
        // arrives.
        waitFor(() -> list.getAdapter().getItemCount() == 41);
        idle(200);
        // Scrolling to the top leaves the list away from the bottom, which is the case where a new
        // message shows the tip instead of scrolling.
        list.scrollToPosition(0);
        idle(200);
        bob.sendText(live().imGroupId(), "新的");
        waitFor(() -> list.getAdapter().getItemCount() == 42);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.newMessageTip).getVisibility());
        assertEquals("你有新消息", ((TextView) chat.findViewById(R.id.newMessageTip)).getText().toString());
        chat.findViewById(R.id.newMessageTip).performClick();
        until(() -> find(chat, "新的") != null);
        assertEquals(View.GONE, chat.findViewById(R.id.newMessageTip).getVisibility());
        // Leaving mid-test tears down the phone activity, so the next enter builds one under the
        // new qualifiers. The IM service is not reset, so the group keeps its 42 messages.
        leave();
        // a tablet in landscape: the chat beside the video (MainImFragment) loads the group's history
        RuntimeEnvironment.setQualifiers("+w1280dp-h800dp-xlarge-land");
        enter();
        waitFor(() -> activity.getImStatus() == 2);
        View side = fragment(MainImFragment.class).getView();
        assertTrue(side.isShown());
        // The side panel must load 新的 from the group's history, since it was sent before this
        // activity existed.
        until(() -> find(side, "新的") != null && find(side, name) != null);
    }

    private static View findContaining(View root, String text) {
        // Substring match that skips EditText, so the input field's own text is never taken for a
        // sent line.
        if (root instanceof TextView && !(root instanceof EditText)
                && ((TextView) root).getText().toString().contains(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = findContaining(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void type(View chat, String text) {
        EditText input = chat.findViewById(R.id.input);
        // Inserts at the cursor instead of replacing, as a keyboard would, so text watchers see
        // the new characters; this is how typing @ opens the picker.
        input.getText().insert(input.getSelectionStart(), text);
    }

    private static String hint(View chat) {
        // String.valueOf turns a missing hint into "null" rather than throwing.
        return String.valueOf(((TextView) chat.findViewById(R.id.input)).getHint());
    }

    /** Job 2: text, emoji and an @-mention through the user picker; 5 s pause after each send; the banned hint. */
    @Test
    public void sendsTextEmojiAndAtMentionThenPausesInput() throws Exception {
        ImService.get().reset();
        live().enterStage(LiveClass.PREVIEW);
        enter();
        View chat = chat();
        waitFor(() -> activity.getImStatus() == 2);
        ImSession bob = member(other);
        String gid = live().imGroupId();
        // text with an emoji from the menu
        type(chat, "你好");
        chat.findViewById(R.id.btnEmoticon).performClick();
        idle(100);
        View menu = chat.findViewById(R.id.chatEmoj);
        assertEquals(View.VISIBLE, menu.getVisibility());
        GridView grid = menu.findViewById(R.id.tim_emoji_grid);
        // Clicks the grid's first emoji. The item view is taken from the adapter because
        // performItemClick needs one.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        String typed = ((TextView) chat.findViewById(R.id.input)).getText().toString();
        // The emoji lands as a bracketed token after the typed text, so the input reads 你好
        // followed by [ and ].
        assertTrue(typed, typed.startsWith("你好[") && typed.endsWith("]"));
        chat.findViewById(R.id.btn_send).performClick();
        // Waits up to 5000 ms for one message at bob's end; its text must equal the input, bracket
        // token included.
        List<ImMessage> got = bob.awaitReceived(1, 5000);
        assertEquals(typed, got.get(0).getText());
        // Right after sending, the input is cleared and its hint switches to a countdown starting
        // 还有, during which the input is disabled.
        waitFor(() -> ((TextView) chat.findViewById(R.id.input)).length() == 0 && hint(chat).startsWith("还有"));
        assertTrue(find(chat, typed) != null);
        assertFalse(chat.findViewById(R.id.input).isEnabled());
        // The hint returning to 发个弹幕呗~ marks the end of the pause; waitFor's 10 s limit covers the
        // 5 s pause.
        waitFor(() -> "发个弹幕呗~".equals(hint(chat)));
        assertTrue(chat.findViewById(R.id.input).isEnabled());
        // "@" opens the picker; the chosen member goes into the text; sent as the custom @ message
        type(chat, "@");
        idle(100);
        // Typing @ alone brings up the activity's user selection frame.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.user_select_frame).getVisibility());
        String name = activity.getRoomData().getUser(other).name;
        waitFor(() -> find(activity.findViewById(R.id.user_select_frame), name) != null);
        View row = find(activity.findViewById(R.id.user_select_frame), name);
        // Climbs to the picker row, the RecyclerView's direct child, so the row itself takes the
        // click.
        while (!(row.getParent() instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        row.performClick();
        idle(100);
        type(chat, "看这里");
        // The chosen member goes in as @name followed by one space, ahead of the text typed
        // afterwards.
        assertEquals("@" + name + " 看这里", ((TextView) chat.findViewById(R.id.input)).getText().toString());
        chat.findViewById(R.id.btn_send).performClick();
        got = bob.awaitReceived(2, 5000);
        assertTrue(got.get(1).isCustom());
        String data = got.get(1).getData();
        // The mention travels as a custom message whose data carries customeType 4, the mentioned
        // member's IM id and the text.
        assertTrue(data, data.contains("\"customeType\":4") && data.contains("nmb_" + other) && data.contains("看这里"));
        waitFor(() -> findContaining(chat, "看这里") != null);
        String shown = ((TextView) findContaining(chat, "看这里")).getText().toString();
        // The shown line starts with the mention and contains no doubled space, so the separator
        // is not repeated on display.
        assertTrue(shown, shown.startsWith("@" + name) && !shown.contains("  "));
        leave();
        // banned from the start: the input says so and stays shut
        Bundle banned = new Bundle();
        banned.putBoolean("im_banned", true);
        enter(banned);
        View chat2 = chat();
        // With im_banned set in the entry extras, the input is shut from the panel's first
        // showing.
        assertEquals("全员禁言中~", hint(chat2));
        assertFalse(chat2.findViewById(R.id.input).isEnabled());
    }

    /** Job 3: the assistant opens a private message from a student's avatar; both ends see the private lines. */
    @Test
    public void privateMessageBetweenAssistantAndStudent() throws Exception {
        ImService.get().reset();
        live().enterStage(LiveClass.PREVIEW);
        // The assistant enters, so student holds the assistant's id and other is the first
        // student.
        enter(live().assistantId(), new Bundle());
        View chat = chat();
        waitFor(() -> activity.getImStatus() == 2);
        List<String> heard = new ArrayList<>();
        // The student is present twice: on the classroom socket, where private lines travel, and
        // in the IM group, where the greeting goes.
        WebSocket bobWs = connect(other, heard);
        ImSession bob = member(other);
        bob.sendText(live().imGroupId(), "老师好");
        waitFor(() -> find(chat, "老师好") != null);
        tapAvatar(chat, "老师好");
        // Choosing 私信 in the avatar's menu prefills the input with the student's name.
        find(dialog(), "私信").performClick();
        idle(100);
        String name = activity.getRoomData().getUser(other).name;
        String typed = ((TextView) chat.findViewById(R.id.input)).getText().toString();
        assertTrue(typed, typed.contains(name));
        type(chat, "下课留一下");
        chat.findViewById(R.id.btn_send).performClick();
        waitFor(() -> heard(heard, "下课留一下"));
        // The private line reaches the student's socket with from_user_id set to the assistant's
        // id, which student holds here.
        assertTrue(heard.toString(), heard(heard, "\"from_user_id\":" + student));
        waitFor(() -> find(chat, "(私信)" + name + ":下课留一下") != null);
        // nothing of it went to the group
        for (ImMessage m : ImService.get().getMessages(live().imGroupId())) {
            assertFalse(String.valueOf(m.getText()).contains("下课留一下"));
        }
        // the student answers privately
        bobWs.send("{\"type\":\"message_to_user\",\"data\":{\"target_user_id\":" + student + ",\"message\":\"好的老师\"}}");
        waitFor(() -> find(chat, "(私信):好的老师") != null);
    }

    /** Job 4: one flower to the teacher flies and scatters petals; flowers show as a system line and danmu; counts move. */
    @Test
    public void sendsAndReceivesFlowers() throws Exception {
        ImService.get().reset();
        live().enterStage(LiveClass.PREVIEW);
        enter();
        View chat = chat();
        waitFor(() -> activity.getImStatus() == 2);
        List<String> heard = new ArrayList<>();
        WebSocket bobWs = connect(other, heard);
        // The same Room object is read again after sending, so the count checks below see the
        // app's updated values.
        Room room = activity.getRoomData();
        String me = room.getUser(student).name;
        String teacher = room.getUser(live().teacherId()).name;
        int before = room.getUser(student).flower_count;
        int teacherBefore = room.getUser(live().teacherId()).flower_count;
        chat.findViewById(R.id.btn_flower).performClick();
        idle(100);
        assertEquals(View.VISIBLE, chat.findViewById(R.id.flowerLayout).getVisibility());
        // The panel shows the count before sending; for example, with 3 flowers it reads 剩余花朵数量:3.
        assertEquals("剩余花朵数量:" + before, ((TextView) chat.findViewById(R.id.flowerNum)).getText().toString());
        chat.findViewById(R.id.sendToTeacher).performClick();
        View fly = chat.findViewById(R.id.iv_send_flower);
        // The flying flower is visible and the panel closed right after the tap, before the looper
        // has run.
        assertEquals(View.VISIBLE, fly.getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.flowerLayout).getVisibility());
        waitFor(() -> heard(heard, "flower_to_user"));
        assertTrue(heard.toString(), heard(heard, "\"target_user_id\":" + live().teacherId()));
        // until lets the fly animation play out; by then the system line is in the chat and the
        // flying image is gone.
        until(() -> find(chat, me + "赠送给" + teacher + "鲜花[鲜花]") != null);
        assertEquals(View.GONE, fly.getVisibility());
        // The bullet comment uses 送给 where the chat line uses 赠送给.
        assertTrue(danmu().toString(), danmu().contains(me + "送给" + teacher + "鲜花[鲜花]"));
        // After one flower, the sender's count drops by one and the teacher's rises by one.
        assertEquals(before - 1, room.getUser(student).flower_count);
        assertEquals(teacherBefore + 1, room.getUser(live().teacherId()).flower_count);
        // another student's flower to the assistant
        String bob = room.getUser(other).name;
        String assistant = room.getUser(live().assistantId()).name;
        // A raw flower_to_user frame from the other student with count 1, aimed at the assistant.
        bobWs.send("{\"type\":\"flower_to_user\",\"data\":{\"target_user_id\":" + live().assistantId() + ",\"count\":1}}");
        until(() -> find(chat, bob + "赠送给" + assistant + "鲜花[鲜花]") != null);
        assertTrue(danmu().toString(), danmu().contains(bob + "送给" + assistant + "鲜花[鲜花]"));
        // the panel shows what is left
        Thread.sleep(1100);
        chat.findViewById(R.id.btn_flower).performClick();
        idle(100);
        // The reopened panel reflects the one flower spent above.
        assertEquals("剩余花朵数量:" + (before - 1), ((TextView) chat.findViewById(R.id.flowerNum)).getText().toString());
    }

    /**
     * True only when the send fails with MEMBER_BANNED. A successful send returns false and leaves
     * a new message in the group, and any other IM error also gives false.
     */
    private static boolean refused(ImSession s, String gid) {
        try {
            s.sendText(gid, "还能说话吗");
            return false;
        } catch (ImException e) {
            return e.getCode() == ImException.MEMBER_BANNED;
        }
    }

    /** Job 5: from an avatar a student reports abuse with a reason; the assistant bans, unbans and recalls. */
    @Test
    public void moderationFromAvatar() throws Exception {
        ImService.get().reset();
        live().enterStage(LiveClass.PREVIEW);
        String gid = live().imGroupId();
        enter();
        View chat = chat();
        waitFor(() -> activity.getImStatus() == 2);
        List<String> staffHeard = new ArrayList<>();
        // Connected as the teacher so the test can see report_abuse reach the staff side.
        connect(live().teacherId(), staffHeard);
        long bobId = other;
        ImSession bob = member(bobId);
        // This is the group's first message after reset, which is why getMessages(gid).get(0)
        // below is this message.
        ImMessage ad = bob.sendText(gid, "加群领资料");
        waitFor(() -> find(chat, "加群领资料") != null);
        tapAvatar(chat, "加群领资料");
        // Two dialogs in turn: the avatar's menu, then the list of reasons where 广告骚扰 is picked.
        find(dialog(), "举报").performClick();
        idle(100);
        find(dialog(), "广告骚扰").performClick();
        idle(100);
        waitFor(() -> live().abuseReports().size() == 1);
        String report = live().abuseReports().get(0);
        // The report must carry the reason, the message's text and id, the group id and the
        // reported user's id.
        assertTrue(report, report.contains("广告骚扰") && report.contains("加群领资料") && report.contains(ad.getMsgId())
                && report.contains(gid) && report.contains(String.valueOf(bobId)));
        waitFor(() -> heard(staffHeard, "report_abuse"));
        leave();
        // the assistant: ban for 10 minutes, lift it, ban for the whole class, recall the message
        enter(live().assistantId(), new Bundle());
        View chat2 = chat();
        waitFor(() -> activity.getImStatus() == 2);
        List<String> heard = new ArrayList<>();
        // bob's socket hears the moderation frames that the assistant's taps cause.
        connect(bobId, heard);
        waitFor(() -> find(chat2, "加群领资料") != null);
        tapAvatar(chat2, "加群领资料");
        find(dialog(), "禁言十分钟").performClick();
        // Ten minutes go out as duration 600 in seconds; the whole-class ban below goes out as
        // 7200.
        waitFor(() -> heard(heard, "\"duration\":600"));
        // The IM side enforces the ban, so bob's next group send is refused.
        assertTrue(refused(bob, gid));
        tapAvatar(chat2, "加群领资料");
        find(dialog(), "解除禁言").performClick();
        waitFor(() -> heard(heard, "unblock_user_talk"));
        // After unblock_user_talk the send succeeds, adding a message after the ad.
        assertFalse(refused(bob, gid));
        tapAvatar(chat2, "加群领资料");
        find(dialog(), "禁言整节课").performClick();
        waitFor(() -> heard(heard, "\"duration\":7200"));
        assertTrue(refused(bob, gid));
        tapAvatar(chat2, "加群领资料");
        find(dialog(), "撤除消息").performClick();
        // get(0) is still the ad, the first message after reset, so the recall must mark exactly
        // it deleted.
        waitFor(() -> ImService.get().getMessages(gid).get(0).isDeleted());
        String assistant = activity.getRoomData().getUser(live().assistantId()).name;
        // The assistant's panel replaces the ad with a system line naming the assistant.
        waitFor(() -> find(chat2, "助教 " + assistant + " 撤除了一条消息") != null);
        assertTrue(find(chat2, "加群领资料") == null);
        // the other member's app sees the recall too
        ImMessage last = bob.awaitReceived(1, 5000).get(0);
        assertTrue(last.getData(), last.isCustom() && last.getData().contains("\"customeType\":5") && last.getData().contains(ad.getMsgId()));
    }
}
