/*
 * Stand-in for the IM service (the outside chat host): what a logged-in session hears from it. The service calls
 * these on its own delivery thread, in the order the messages were accepted.
 */
package standin.im;

public interface ImListener {

    /** A message another member sent to a group this session has joined. */
    void onNewMessage(ImMessage message);

    /** The session was ended by the service (kicked, or the same identifier logged in again elsewhere). */
    void onForceOffline();
}
