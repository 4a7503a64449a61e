// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    public Object getEntityMapping() {
        return null;
    }
    public int getStartIndex() {
        return 0;
    }
    public JSONObject getData() {
        return null;
    }
}
