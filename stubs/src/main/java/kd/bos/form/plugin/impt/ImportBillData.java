// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

/** One bill read from an import file: its data and the rows of the file it came from. */
public class ImportBillData {
    private final JSONObject data;
    private final int startIndex;
    private final int endIndex;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(String entityName, JSONObject data, int startIndex, int endIndex) {
        this.entityMapping = new ImportEntityMapping(entityName);
        this.data = data;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
