package trace;

/**
 * Names the caller of the method that asks, for log lines.
 */
public class CallerTracer {

    /** "Class.method" of the caller's caller, or "unknown". */
    public static String getCallerName() {
        StackTraceElement[] stack = Thread.currentThread().getStackTrace();
        // 0 getStackTrace, 1 this method, 2 the asking method, 3 its caller
        if (stack.length < 4) {
            return "unknown";
        }
        StackTraceElement caller = stack[3];
        return caller.getClassName() + "." + caller.getMethodName();
    }
}
