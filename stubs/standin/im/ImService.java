/*
 * Stand-in for the IM service, the outside chat host the live classroom's discussion group runs on (the app's
 * timchat module, TimHelper, talks to it). It runs in-process as one singleton and keeps everything in memory:
 * identifiers log in and get a session; groups keep their members and their messages; a member sends text or custom
 * JSON and every other member of the group that is online hears it on its own session's listener (on the service's
 * delivery thread); bans on the whole group or on one member for a time refuse sends; a recall (custom JSON with
 * "customeType": 5 and "message_seq": the target's msgId) marks the target deleted for everyone; friendships
 * answer the app's "is friend" question. A test logs in a second identifier with login() and drives it through
 * the returned ImSession; the ban, kick, reachability and friend calls are the service side's own controls.
 */
package standin.im;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ImService {

    /** Custom data type of a recall, as the app writes it (TimCustomInfo.customeType). */
    public static final int CUSTOM_TYPE_RECALL = 5;

    private static final ImService INSTANCE = new ImService();

    private final Map<String, Group> groups = new HashMap<>();
    private final Map<String, ImSession> sessions = new HashMap<>();
    private final Map<String, Set<String>> friends = new HashMap<>();
    private boolean reachable = true;
    private final ExecutorService delivery = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "im-standin-delivery");
            t.setDaemon(true);
            return t;
        }
    });

    private static final class Group {
        final String id;
        final Set<String> members = new LinkedHashSet<>();
        final List<ImMessage> messages = new ArrayList<>();
        final Map<String, Long> memberBanEnds = new HashMap<>();
        long groupBanEnds;
        long nextSeq = 1;

        Group(String id) {
            this.id = id;
        }
    }

    private ImService() {
    }

    public static ImService get() {
        return INSTANCE;
    }

    // ---- service-side controls (tests, other stand-ins) ----

    /** Forgets all groups, messages, bans and friendships and ends every session without telling it. */
    public synchronized void reset() {
        for (ImSession s : sessions.values()) {
            s.markOffline();
        }
        sessions.clear();
        groups.clear();
        friends.clear();
        reachable = true;
    }

    /** While false, every call (login, join, history, send) fails with ImException.NETWORK. */
    public synchronized void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** Bans one member of the group from talking for durationMs from now; 0 or less lifts it. */
    public synchronized void banMember(String groupId, String identifier, long durationMs) {
        Group g = group(groupId);
        if (durationMs > 0) {
            g.memberBanEnds.put(identifier, System.currentTimeMillis() + durationMs);
        } else {
            g.memberBanEnds.remove(identifier);
        }
    }

    /** Makes a and b friends of each other. */
    public synchronized void addFriend(String a, String b) {
        friendsOf(a).add(b);
        friendsOf(b).add(a);
    }

    public synchronized boolean isFriend(String a, String b) {
        Set<String> set = friends.get(a);
        return set != null && set.contains(b);
    }

    /** All messages of the group in order, recalled ones included (marked deleted). */
    public synchronized List<ImMessage> getMessages(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? Collections.<ImMessage>emptyList() : new ArrayList<>(g.messages);
    }

    public synchronized Set<String> getMembers(String groupId) {
        Group g = groups.get(groupId);
        return g == null ? Collections.<String>emptySet() : new LinkedHashSet<>(g.members);
    }

    public synchronized boolean isOnline(String identifier) {
        return sessions.containsKey(identifier);
    }

    // ---- the client side ----

    /**
     * Logs the identifier in and returns its session. A session the identifier already had is ended first and
     * hears onForceOffline (one device per identifier).
     */
    public ImSession login(String identifier) throws ImException {
        ImSession old;
        ImSession session;
        synchronized (this) {
            checkReachable();
            if (identifier == null || identifier.trim().isEmpty()) {
                throw new ImException(ImException.LOGIN_REFUSED, "identifier is empty");
            }
            old = sessions.remove(identifier);
            if (old != null) {
                old.markOffline();
            }
            session = new ImSession(this, identifier);
            sessions.put(identifier, session);
        }
        if (old != null) {
            deliverOffline(old);
        }
        return session;
    }

    synchronized void logout(ImSession session) {
        if (sessions.get(session.getIdentifier()) == session) {
            sessions.remove(session.getIdentifier());
        }
        session.markOffline();
    }

    synchronized void joinGroup(ImSession session, String groupId) throws ImException {
        checkSession(session);
        if (groupId == null || groupId.isEmpty()) {
            throw new ImException(ImException.NOT_MEMBER, "group id is empty");
        }
        group(groupId).members.add(session.getIdentifier());
    }

    synchronized void quitGroup(ImSession session, String groupId) throws ImException {
        checkSession(session);
        Group g = groups.get(groupId);
        if (g != null) {
            g.members.remove(session.getIdentifier());
        }
    }

    synchronized List<ImMessage> history(ImSession session, String groupId, long since, int count) throws ImException {
        checkSession(session);
        Group g = member(session, groupId);
        List<ImMessage> out = new ArrayList<>();
        for (ImMessage m : g.messages) {
            if (m.getTime() >= since) {
                out.add(m);
            }
        }
        if (count > 0 && out.size() > count) {
            out = new ArrayList<>(out.subList(out.size() - count, out.size()));
        }
        return out;
    }

    ImMessage send(ImSession session, String groupId, boolean custom, String content) throws ImException {
        final ImMessage message;
        final List<ImSession> receivers = new ArrayList<>();
        synchronized (this) {
            checkSession(session);
            Group g = member(session, groupId);
            if (content == null || (!custom && content.trim().isEmpty())) {
                throw new ImException(ImException.BAD_MESSAGE, "消息内容为空");
            }
            long now = System.currentTimeMillis();
            if (now < g.groupBanEnds) {
                throw new ImException(ImException.GROUP_BANNED, "全员禁言中", g.groupBanEnds);
            }
            Long memberEnds = g.memberBanEnds.get(session.getIdentifier());
            if (memberEnds != null && now < memberEnds) {
                throw new ImException(ImException.MEMBER_BANNED, "您已被禁言", memberEnds);
            }
            ImMessage target = null;
            if (custom) {
                JsonObject json;
                try {
                    JsonElement e = new JsonParser().parse(content);
                    json = e.isJsonObject() ? e.getAsJsonObject() : null;
                } catch (RuntimeException e) {
                    json = null;
                }
                if (json == null) {
                    throw new ImException(ImException.BAD_MESSAGE, "自定义消息不是JSON对象");
                }
                if (json.has("customeType") && json.get("customeType").getAsInt() == CUSTOM_TYPE_RECALL) {
                    String seq = json.has("message_seq") && !json.get("message_seq").isJsonNull()
                            ? json.get("message_seq").getAsString() : null;
                    for (ImMessage m : g.messages) {
                        if (m.getMsgId().equals(seq)) {
                            target = m;
                        }
                    }
                    if (target == null) {
                        throw new ImException(ImException.BAD_MESSAGE, "要撤除的消息不存在");
                    }
                }
            }
            // Times strictly increase within a group, so "since" bounds and ordering agree.
            long last = g.messages.isEmpty() ? 0 : g.messages.get(g.messages.size() - 1).getTime();
            message = new ImMessage(g.id, g.nextSeq++, session.getIdentifier(), Math.max(now, last + 1), custom, content);
            g.messages.add(message);
            if (target != null) {
                target.markDeleted();
            }
            for (String id : g.members) {
                ImSession s = sessions.get(id);
                if (s != null && s != session) {
                    receivers.add(s);
                }
            }
        }
        delivery.execute(new Runnable() {
            @Override
            public void run() {
                for (ImSession s : receivers) {
                    try {
                        s.dispatch(message);
                    } catch (RuntimeException e) {
                        // One member's failing listener must not keep the message from the others.
                        e.printStackTrace();
                    }
                }
            }
        });
        return message;
    }

    private void deliverOffline(final ImSession s) {
        delivery.execute(new Runnable() {
            @Override
            public void run() {
                s.dispatchOffline();
            }
        });
    }

    private void checkReachable() throws ImException {
        if (!reachable) {
            throw new ImException(ImException.NETWORK, "网络连接失败");
        }
    }

    private void checkSession(ImSession session) throws ImException {
        checkReachable();
        if (session == null || sessions.get(session.getIdentifier()) != session) {
            throw new ImException(ImException.NOT_LOGGED_IN, "未登录");
        }
    }

    private Group member(ImSession session, String groupId) throws ImException {
        Group g = groups.get(groupId);
        if (g == null || !g.members.contains(session.getIdentifier())) {
            throw new ImException(ImException.NOT_MEMBER, "不是群成员");
        }
        return g;
    }

    private Group group(String groupId) {
        Group g = groups.get(groupId);
        if (g == null) {
            g = new Group(groupId);
            groups.put(groupId, g);
        }
        return g;
    }

    private Set<String> friendsOf(String id) {
        Set<String> set = friends.get(id);
        if (set == null) {
            set = new HashSet<>();
            friends.put(id, set);
        }
        return set;
    }
}
