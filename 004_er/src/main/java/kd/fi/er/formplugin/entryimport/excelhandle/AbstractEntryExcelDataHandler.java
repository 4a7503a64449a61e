package kd.fi.er.formplugin.entryimport.excelhandle;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * Checks and converts the rows read from an entry import template before they go back to the
 * bill: each row maps column keys to cell text and carries its Excel row number under "excelrow".
 * Problems are appended to errorInfo, one line per problem.
 */
public abstract class AbstractEntryExcelDataHandler {

    private final String entryId;

    protected AbstractEntryExcelDataHandler(String entryId) {
        this.entryId = entryId;
    }

    public String getEntryId() {
        return entryId;
    }

    /**
     * Implementations report problems by appending to errorInfo, one line each, rather than by
     * throwing.
     */
    public abstract void doConvert(List<Map<String, String>> returnData, StringBuilder errorInfo);

    /**
     * Appends "第 {row} 行 {field}[{value}]{message}" as one line.
     */
    protected void buildErrorInfo(StringBuilder errorInfo, String excelRow, String fieldName, String value, String message) {
        // The field name is trimmed, the value is not, and a null value appears as "null".
        // Example: row "5", field "币别", value "XYZ" gives "第 5 行 币别[XYZ]" followed by the message.
        errorInfo.append(ResManager.loadKDString("第 ", "AbstractEntryExcelDataHandler_0", "fi-er-formplugin"))
                .append(excelRow)
                .append(ResManager.loadKDString(" 行 ", "AbstractEntryExcelDataHandler_1", "fi-er-formplugin"))
                .append(fieldName.trim())
                .append('[').append(value).append(']')
                .append(message)
                .append('\n');
    }
}
