// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {
    ReportQueryParam getReportQueryParam();
    DynamicObject getRowData(int rowIndex);
}
