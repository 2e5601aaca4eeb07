package core;

import android.os.Handler;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Запущенная операция над контактами (добавление, перенос, удаление, переименование группы ...).
 * <br>Экран запоминает ее и по номеру узнает свой результат: OperationResult этой операции
 * несет тот же номер и того же владельца (Handler экрана).
 */
public class PendingContactOperation {

    private static final AtomicInteger counter = new AtomicInteger(0);

    /** Номер операции, уникальный в процессе */
    public final int id;
    /** Вид операции, например "add", "group/delete" - для лога */
    public final String kind;
    /** Handler экрана, которому придет результат, может быть null */
    public final Handler owner;

    public PendingContactOperation(String kind, Handler owner) {
        this.id = counter.incrementAndGet();
        this.kind = kind;
        this.owner = owner;
    }

    /**
     * Результат этой операции: OperationResult с ее номером и владельцем, или она сама
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof PendingContactOperation) {
            return ((PendingContactOperation) o).id == id;
        }
        if (o instanceof OperationResult) {
            OperationResult r = (OperationResult) o;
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
