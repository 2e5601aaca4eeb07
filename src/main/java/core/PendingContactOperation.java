/*
 * Each operation takes the next number from a process-wide AtomicInteger, and equals lets a screen
 * match the OperationResult it receives against the operations it keeps.
 */
package core;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A running contacts operation (add, move, delete, group rename ...).
 * <br>The screen keeps it and knows its result by number: the operation's OperationResult carries
 * the same number and the same owner (the screen's Handler).
 */
public class PendingContactOperation {

    private static final AtomicInteger counter = new AtomicInteger(0);

    /** unique within the process */
    public final int id;
    /** e.g. "add", "group/delete"; for the log */
    public final String kind;
    /** the screen's Handler the result comes to; may be null */
    public final Handler owner;

    public PendingContactOperation(String kind, Handler owner) {
        // incrementAndGet makes numbers start at 1 and never repeat, even for operations created
        // on different threads at once.
        this.id = counter.incrementAndGet();
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Equal to this operation itself, or to its OperationResult (same number and owner).
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PendingContactOperation) {
            return ((PendingContactOperation) o).id == id;
        }
        if (o instanceof OperationResult) {
            OperationResult r = (OperationResult) o;
            // The owner is compared by reference, so both sides must hold the same Handler object;
            // a null owner matches a result whose owner is also null. The match holds when called
            // on the operation: op.equals(result).
            return r.getRequestId() == id && r.getOwner() == owner;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "contact op #" + id + " " + kind;
    }
}
