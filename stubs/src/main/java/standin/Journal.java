// Stand-in for the host platform: what host services were handed that a user sees elsewhere (messages, check results).
package standin;

import java.util.ArrayList;
import java.util.List;

/** Lines of what the code handed the host's services that show outside the form (the runner prints them). */
public final class Journal {
    private static final List<String> LINES = new ArrayList<>();

    private Journal() {
    }

    public static synchronized void add(String line) {
        LINES.add(line);
        Log.line("journal", line);
    }

    public static synchronized List<String> lines() {
        return new ArrayList<>(LINES);
    }

    public static synchronized void clear() {
        LINES.clear();
    }
}
