/**
 * Debug -- keeps log messages until they are dumped.
 */
final class Debug {
    private static StringBuffer messages = new StringBuffer();

    static void log(String message) {
        messages.append(message).append('\n');
    }

    /** Prints the kept messages and forgets them. */
    static void dump() {
        System.out.print(messages.toString());
        // Cleared after printing, so each dump shows only newer messages.
        messages.setLength(0);
    }
}
