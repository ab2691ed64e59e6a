// Stand-in of the platform: the current user and organization of the request.
package kd.bos.context;

public class RequestContext {
    /**
     * A single context shared by every thread, with user 1 and organization 0 until set; the
     * platform's RequestContext.get gives the context of the current request's thread.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long userId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }
}
