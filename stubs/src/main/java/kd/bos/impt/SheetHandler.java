// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.impt;

import java.util.Map;
import java.util.TreeMap;

/** Receives the rows of a sheet, one at a time, in order. */
public abstract class SheetHandler {
    /** A row of a sheet: its number (from 0) and the text of each non-empty cell by column. */
    public static class ParsedRow {
        private final int rowNum;
        private final Map<Integer, String> data;

        public ParsedRow(int rowNum, Map<Integer, String> data) {
            this.rowNum = rowNum;
            this.data = new TreeMap<>(data);
        }

        public int getRowNum() {
            return rowNum;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public String get(int column) {
            return data.get(column);
        }

        public boolean isEmpty() {
            return data.isEmpty();
        }
    }

    public abstract void handleRow(ParsedRow row);
}
