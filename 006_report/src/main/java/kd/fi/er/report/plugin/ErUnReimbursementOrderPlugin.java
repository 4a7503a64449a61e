/*
 * Adds behaviour to an expense report of orders not yet reimbursed: it hides one control, makes
 * order numbers clickable and presets the company filter. registerListener subscribes this plugin
 * to hyperlink clicks on the report list. A click then runs hyperLinkClick, which picks a bill
 * form from the row's type code, looks up the bill id by order number and passes it to
 * openLinkedForm. filterContainerInit runs separately, when the filter panel is built.
 */
package kd.fi.er.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.CustomOrgFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;

public class ErUnReimbursementOrderPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast assumes the control keyed "reportlistap" is a ReportList; without this
        // registration hyperLinkClick is never called.
        ReportList reportList = (ReportList)this.getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }
    @Override
    public void afterBindData(EventObject e) {
         super.afterBindData(e);
        // Runs after the base class has bound data, and hides the control keyed "configurereport"
        // each time.
        this.getView().setVisible(Boolean.FALSE, new String[]{"configurereport"});
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {

        int rowIndex = event.getRowIndex();
        ReportList reportList = (ReportList)event.getSource();

        IReportListModel reportModel = reportList.getReportModel();
        DynamicObject rowData = reportModel.getRowData(rowIndex);
        Object orderNumber = rowData.get("ordernum");
        Object orderType = rowData.get("operationtypecol");
        if (orderNumber != null) {
            String FormId = "";
            IErDao dao = null;
            // Type codes map to forms in pairs: "1" or "4" gives er_hotelbill, "2" or "5"
            // er_planebill, "3" er_vehiclebill and "6" er_trainbill, so a row with
            // operationtypecol "5" opens an er_planebill. String.equals matches only when the
            // column value is itself a String.
            if ("1".equals(orderType) || "4".equals(orderType)) {
                FormId = "er_hotelbill";
            } else if ("2".equals(orderType) || "5".equals(orderType)) {
                FormId = "er_planebill";
            } else if ("3".equals(orderType)) {
                FormId = "er_vehiclebill";
            } else if ("6".equals(orderType)) {
                FormId = "er_trainbill";
            }
            dao = ErDaoFactory.getInstance(FormId);
            // Only the id is selected, matching the bill's orderNum against the row's ordernum
            // value.
            DynamicObject order = dao.queryOne("id", new QFilter("orderNum", "=", orderNumber));
            if (order != null) {
                this.openLinkedForm(order.getPkValue(),FormId);
            }else{
                // When no bill has that order number, a localized tip says the data does not exist
                // and nothing is opened.
                this.getView().showTipNotification(ResManager.loadKDString("您所查询的数据不存在，请检查后再进行操作！","ErUnReimbursementOrderPlugin_0","fi-er-report",new Object[0]));

            }
        }
    }
    /**
     * Opens the bill read-only (VIEW status) in a new main tab and copies this report's parent
     * form id onto the new page.
     */
    private void openLinkedForm(Object pkValue,String FormId) {
        IFormView view = this.getView();
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setPkId(pkValue);
        parameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        parameter.setStatus(OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setFormId(FormId);
        this.getView().showForm(parameter);
    }
    //  设置默认本核算组织
    @Override
    protected void filterContainerInit(FilterContainerInitEvent contInitEvent,ReportQueryParam queryParam){

        super.filterContainerInit(contInitEvent,queryParam);
        List<FilterColumn> commonFilterColumns = contInitEvent.getCommonFilterColumns();
        // Only the column whose field name is "company" changes; every other common filter column
        // keeps its default.
        commonFilterColumns.forEach(v->{
            if(StringUtils.equals(v.getFieldName(),"company")){
                CustomOrgFilterColumn orgFC = (CustomOrgFilterColumn)v;
                //获取组织默认值
                List<FilterColumn> filterColumnList = contInitEvent.getCommonFilterColumns();
                FilterColumn companyFilterCol = filterColumnList.stream().filter(fc -> fc.getFieldName().equals("company")).findFirst().get();
                List<ComboItem> comboItems = ((CustomOrgFilterColumn) companyFilterCol).getComboItems();
                long orgId = RequestContext.get().getOrgId();
                String orgIdStr = orgId+"";
                // Org ids are compared as strings because combo item values are strings; orgId 100
                // becomes "100".
                boolean anyMatch = comboItems.stream().anyMatch(u -> u.getValue().equals(orgIdStr));
                String defaultCompanyId = "";
                // The default is the current org if it is one of the options, otherwise the first
                // option. For example, with options "200" and "300" and org 100, "200" is chosen.
                if(anyMatch){
                    defaultCompanyId = orgIdStr;
                }else if(comboItems.size()>0){
                    //取第一个
                    defaultCompanyId = comboItems.get(0).getValue();
                }
                // With no options, no default is set.
                if(!StringUtils.isEmpty(defaultCompanyId)){
                    orgFC.setDefaultValue(defaultCompanyId);
                }
            }
        });

    }
}
