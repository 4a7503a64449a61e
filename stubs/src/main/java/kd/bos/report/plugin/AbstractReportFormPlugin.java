// Stand-in for the host platform's API: a plain replacement written from how this module calls it.
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.report.events.CreateColumnEvent;
import kd.bos.report.events.SummaryEvent;
import kd.bos.report.events.TreeReportListEvent;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractReportFormPlugin extends AbstractFormPlugin {
    private List<SummaryEvent> floatButtomData;
    public void setFloatButtomData(List<SummaryEvent> summaryEvents) {
        this.floatButtomData = summaryEvents;
    }
    /** The query of the report the view shows. */
    public ReportQueryParam getQueryParam() {
        kd.bos.form.FormShowParameter p = getView().getFormShowParameter();
        return p instanceof kd.bos.report.ReportShowParameter ? ((kd.bos.report.ReportShowParameter) p).getQueryParam() : null;
    }
    public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
    }
    public void afterQuery(ReportQueryParam queryParam) {
    }
    public void beforeQuery(ReportQueryParam queryParam) {
    }
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
    }
}
