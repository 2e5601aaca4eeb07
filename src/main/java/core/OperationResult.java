/*
 * An immutable result carrying the request number and owner Handler that
 * PendingContactOperation.equals matches, plus the status.
 */
package core;

import android.os.Handler;

/**
 * A background operation's result, sent to the owning screen's Handler; status 0 is done.
 */
public class OperationResult {

    private final int requestId;
    private final Handler owner;
    public final int status;

    public OperationResult(int requestId, Handler owner, int status) {
        this.requestId = requestId;
        this.owner = owner;
        this.status = status;
    }

    public int getRequestId() {
        return requestId;
    }

    public Handler getOwner() {
        return owner;
    }

    @Override
    public String toString() {
        // E.g. request 4 with status 0 prints "result #4 status=0".
        return "result #" + requestId + " status=" + status;
    }
}
