/*
 * Stand-in for the IM service (the outside chat host): one logged-in identifier. The app's TimHelper holds one;
 * a test makes a second member with ImService.get().login("nmb_<id>"), joins it to the class group and sends or
 * reads through it. Every message delivered to the session is also kept in received() for the test to look at.
 */
package standin.im;

import java.util.ArrayList;
import java.util.List;

public final class ImSession {

    private final ImService service;
    private final String identifier;
    private volatile ImListener listener;
    private volatile boolean online = true;
    private final List<ImMessage> received = new ArrayList<>();

    ImSession(ImService service, String identifier) {
        this.service = service;
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }

    /** False after logout, a kick, or a newer login of the same identifier. */
    public boolean isOnline() {
        return online;
    }

    public void setListener(ImListener listener) {
        this.listener = listener;
    }

    public void joinGroup(String groupId) throws ImException {
        service.joinGroup(this, groupId);
    }

    public void quitGroup(String groupId) throws ImException {
        service.quitGroup(this, groupId);
    }

    /** The group's messages sent at or after since (epoch ms), the last count of them (count <= 0: all). */
    public List<ImMessage> getHistory(String groupId, long since, int count) throws ImException {
        return service.history(this, groupId, since, count);
    }

    public ImMessage sendText(String groupId, String text) throws ImException {
        return service.send(this, groupId, false, text);
    }

    /** Sends custom JSON (the app's TimCustomInfo); customeType 5 recalls message_seq. */
    public ImMessage sendCustom(String groupId, String json) throws ImException {
        return service.send(this, groupId, true, json);
    }

    public void logout() {
        service.logout(this);
    }

    /** What this session has heard so far, in order. */
    public List<ImMessage> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Blocks until at least count messages were heard or timeoutMs passed; returns what was heard. */
    public List<ImMessage> awaitReceived(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received.size() < count) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                received.wait(left);
            }
            return new ArrayList<>(received);
        }
    }

    void markOffline() {
        online = false;
    }

    void dispatch(ImMessage message) {
        if (!online) {
            return;
        }
        synchronized (received) {
            received.add(message);
            received.notifyAll();
        }
        ImListener l = listener;
        if (l != null) {
            l.onNewMessage(message);
        }
    }

    void dispatchOffline() {
        ImListener l = listener;
        if (l != null) {
            l.onForceOffline();
        }
    }
}
