package kd.fi.er.business.task.datacheck.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 数据检查结果: the bills of one entity that failed one kind of check, each with its message.
 */
public class ErDataCheckInfo {

    private final String entityName;

    private final String checkType;

    /**
     * Set by the caller, so it need not equal the number of stored results.
     */
    private final int count;

    /** billno -> message */
    private final Map<String, String> checkResults = new LinkedHashMap<>();

    /**
     * @param entityName 单据标识
     * @param checkType  检查类型
     * @param count      异常数量
     */
    public ErDataCheckInfo(String entityName, String checkType, int count) {
        this.entityName = entityName;
        this.checkType = checkType;
        this.count = count;
    }

    public void addCheckResult(String billno, String message) {
        // A repeated billno replaces the earlier message but keeps the earlier position.
        checkResults.put(billno, message);
    }

    public String getEntityName() {
        return entityName;
    }

    public String getCheckType() {
        return checkType;
    }

    public int getCount() {
        return count;
    }

    /**
     * Returns the live map; changes made through it show in toString.
     */
    public Map<String, String> getCheckResults() {
        return checkResults;
    }

    /**
     * The result text: 【entity】type(count): billno: message; ...
     */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append('【').append(entityName).append('】').append(checkType).append('(').append(count).append("): ");
        // Leaves a trailing "; " after the last entry; with no results the text ends after "): ".
        checkResults.forEach((billno, message) -> text.append(billno).append(": ").append(message).append("; "));
        return text.toString();
    }
}
