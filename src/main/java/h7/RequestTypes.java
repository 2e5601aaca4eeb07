package h7;

/** Server request codes that come in messages (arg1) after the answer. */
public class RequestTypes {
    /** A service's state changed (channel added or removed). */
    public static final int SERVICE_STATE = 134;
}
