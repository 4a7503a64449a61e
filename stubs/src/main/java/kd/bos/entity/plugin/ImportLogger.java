// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

/** The log of an import: messages by file row, and the count of failed bills. */
public class ImportLogger {
    private final List<String> lines = new ArrayList<>();
    private int failed;

    public ImportLogger log(int rowIndex, String message) {
        lines.add(rowIndex + ": " + message);
        return this;
    }

    public void fail() {
        failed++;
    }

    public int getFailed() {
        return failed;
    }

    public List<String> getLines() {
        return lines;
    }
}
