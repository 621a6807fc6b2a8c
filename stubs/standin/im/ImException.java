/*
 * Stand-in for the IM service (the outside chat host behind the live classroom's discussion group): the error
 * a call to it ends with. The codes follow the service's own numbering (see the constants).
 */
package standin.im;

public class ImException extends Exception {

    /** The service cannot be reached (ImService.setReachable(false)). */
    public static final int NETWORK = 6012;
    /** The call needs a logged-in session, or the session was kicked / logged out. */
    public static final int NOT_LOGGED_IN = 6014;
    /** The sender is not a member of the group. */
    public static final int NOT_MEMBER = 10007;
    /** The whole group is banned from talking. */
    public static final int GROUP_BANNED = 10016;
    /** The sender is banned from talking in the group. */
    public static final int MEMBER_BANNED = 10017;
    /** Empty text or malformed custom data. */
    public static final int BAD_MESSAGE = 10004;
    /** The identifier is empty or the login was refused. */
    public static final int LOGIN_REFUSED = 70001;

    private final int code;
    private final long banEndsAt;

    public ImException(int code, String message) {
        this(code, message, 0);
    }

    public ImException(int code, String message, long banEndsAt) {
        super(message);
        this.code = code;
        this.banEndsAt = banEndsAt;
    }

    public int getCode() {
        return code;
    }

    /** For the two ban codes: when the ban ends (epoch ms); 0 otherwise. */
    public long getBanEndsAt() {
        return banEndsAt;
    }
}
