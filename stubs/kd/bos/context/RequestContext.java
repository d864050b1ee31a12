/*
 * Stand-in of the host platform (kd.bos): the request's context. The current user's id comes from the system property
 * "kd.userid" (default 1).
 */
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Long.getLong("kd.userid", 1L);
    }
}
