package core;

import android.os.Handler;

/**
 * Результат фоновой операции, который приходит экрану-владельцу сообщением: номер операции,
 * владелец (Handler экрана) и статус (0 - выполнено).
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
        return "result #" + requestId + " status=" + status;
    }
}
