// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/** A message of an operation about one data entity. */
public class OperateInfo implements IOperateInfo {
    private String title;
    private String message;
    private Object pkValue;
    private ErrorLevel level = ErrorLevel.Info;
    private int dataEntityIndex = -1;
    private int rowIndex = -1;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(int dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    @Override
    public String toString() {
        return level + (title == null ? "" : " " + title) + ": " + message + (pkValue == null ? "" : " (" + pkValue + ")");
    }
}
