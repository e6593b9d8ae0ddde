// Stand-in of the host platform's API (not the platform itself): written from its callers in this project.
package kd.bos.context;

/**
 * The current user: the data file's user, one per run (not per thread).
 */
public class RequestContext {
    private static RequestContext current = new RequestContext(1L, "");

    private final long userId;
    private final String userName;

    public RequestContext(long userId, String userName) {
        this.userId = userId;
        this.userName = userName;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
