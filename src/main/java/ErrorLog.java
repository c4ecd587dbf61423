/** Where the catch blocks report: prints to the console. */
public class ErrorLog {

    /**
     * Only prints the trace; nothing is rethrown, so the caller carries on.
     */
    public static void log(Exception e) {
        e.printStackTrace();
    }

    public static void debug(String message) {
        System.out.println(message);
    }
}
