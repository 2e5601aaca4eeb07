package h7;

/** Коды запросов к серверу, которые приходят в сообщениях (arg1) после ответа. */
public class RequestTypes {
    /** Изменилось состояние сервиса (канал добавлен/удалён). */
    public static final int SERVICE_STATE = 134;
}
