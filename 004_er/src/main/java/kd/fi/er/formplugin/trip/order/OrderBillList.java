/*
 * Handles hyperlink clicks in a booking-order list. For the "oabillnum" and "reimbursenum" columns
 * it cancels the default link action and reads the selected order through a DAO for the entity
 * that the subclass's getEntity derives from the list's bill form id. It then finds the linked
 * bill by bill number and opens it read-only in a new main tab. Clicks on other columns are not
 * cancelled here.
 */
package kd.fi.er.formplugin.trip.order;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.formplugin.daily.ShowCompanyListPlugin;

import org.apache.commons.lang3.StringUtils;

/**
 * 订票单列表界面处理插件
 **/
public abstract class OrderBillList extends ShowCompanyListPlugin {

    /**
     * 子类实现，返回具体实体
     */
    public abstract String getEntity(String formId);

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        HyperLinkClickEvent hyperLinkClickEvent = args.getHyperLinkClickEvent();
        if("oabillnum".equals(hyperLinkClickEvent.getFieldName())){
            // The default action is cancelled first, so even when no bill is found further on, the
            // click opens nothing.
            args.setCancel(true);
            IListView view = (IListView)getView();
            ListSelectedRow currenctRow = view.getCurrentSelectedRowInfo();
            Object pk = currenctRow.getPrimaryKeyValue();
            if(pk == null){
                return ;
            }
            ListShowParameter formShowParameter = (ListShowParameter)view.getFormShowParameter();
            String entity = formShowParameter.getBillFormId();

            // The list's bill form id may differ from the entity that stores the order; the
            // subclass maps one to the other.
            entity = getEntity(entity);
            IErDao dao = ErDaoFactory.getInstance(entity);

            DynamicObject order = dao.queryOne("oabillnum, oabillformid",pk);
            String billno = order == null ? null : order.getString("oabillnum");
            // A missing order or a blank application number ends the handler with nothing opened.
            if(order == null || StringUtils.isBlank(billno)){
                args.setCancel(true);
                return;
            }
            // Orders with no stored source form id are looked up as trip requests.
            String openFormId = "er_tripreqbill";
            if(StringUtils.isNotBlank(order.getString("oabillformid"))){
                openFormId = order.getString("oabillformid");
            }

            QFilter qFilter = new QFilter("billno", "=", billno);
            QFilter[] qFilters = new QFilter[] { qFilter };

            dao = ErDaoFactory.getInstance(openFormId);
            DynamicObject sourceObject = dao.queryOne("id", qFilters);

            // Search order by bill number: the stored form, then er_tripreqbill, then
            // er_dailyvehiclebill (vehicle orders only) or er_mealapplication_bill (meal orders
            // only), then er_dailyapplybill. For example, a meal order whose number is in neither
            // the stored form nor the trip requests is checked in er_mealapplication_bill and then
            // er_dailyapplybill. openFormId always names the last form searched, so it is the form
            // opened on a match.
            if(sourceObject == null){
                openFormId = "er_tripreqbill";
                dao = ErDaoFactory.getInstance(openFormId);
                sourceObject = dao.queryOne("id", qFilters);
            }

            //再找一遍日常
            if (sourceObject == null && "er_vehiclebill".equals(entity)){
                openFormId = "er_dailyvehiclebill";
                dao = ErDaoFactory.getInstance(openFormId);
                sourceObject = dao.queryOne("id", qFilters);
            }
            //再找一遍日常
            if (sourceObject == null && "er_mealbill".equals(entity)){
                openFormId = "er_mealapplication_bill";
                dao = ErDaoFactory.getInstance(openFormId);
                sourceObject = dao.queryOne("id", qFilters);
            }
            //再找一遍日常
            if (sourceObject == null){
                openFormId = "er_dailyapplybill";
                dao = ErDaoFactory.getInstance(openFormId);
                sourceObject = dao.queryOne("id", qFilters);
            }

            // If no form holds the number, nothing is opened and no message is shown.
            if(sourceObject != null){
                String id = sourceObject.getString("id");
                BillShowParameter parameter = new BillShowParameter();
                parameter.setFormId(openFormId);
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
                // The tab caption is the display name of the matched form, in the current locale.
                parameter.setCaption(MetadataServiceHelper.getDataEntityType(openFormId).getDisplayName().getLocaleValue());
                parameter.setStatus(OperationStatus.VIEW);
                parameter.setPkId(id);
                getView().showForm(parameter);
            }
        }
        // Same row and order lookup as above, but for the reimbursement number.
        if("reimbursenum".equals(hyperLinkClickEvent.getFieldName())){
            args.setCancel(true);
            IListView view = (IListView)getView();
            ListSelectedRow currenctRow = view.getCurrentSelectedRowInfo();
            Object pk = currenctRow.getPrimaryKeyValue();
            if(pk == null){
                return ;
            }
            ListShowParameter formShowParameter = (ListShowParameter)view.getFormShowParameter();
            String entity = formShowParameter.getBillFormId();
            entity = getEntity(entity);
            String selectFields = "reimbursenum,reimbillformid";

            IErDao dao = ErDaoFactory.getInstance(entity);
            DynamicObject order = dao.queryOne(selectFields,pk);
            if(order == null){
                args.setCancel(true);
                return;
            }
            String billNo = order.getString("reimbursenum");
            if(StringUtils.isBlank(billNo)){
                args.setCancel(true);
                return;
            }
            DynamicObject reimbursebill = null;
            String formId = "er_tripreimbursebill";
            String reimbillformid = order.getString("reimbillformid");
            // A non-blank stored form id other than er_tripreimbursebill is queried for id only. A
            // blank one, or er_tripreimbursebill itself, queries er_tripreimbursebill and also
            // reads billkind.
            if (!"er_tripreimbursebill".equals(reimbillformid) && !StringUtils.isBlank(reimbillformid)) {
                if(StringUtils.isNotBlank(reimbillformid)){
                    formId = reimbillformid;
                    reimbursebill = QueryServiceHelper.queryOne(formId, "id",
                            new QFilter[] { new QFilter("billno", "=", billNo) });
                }
            } else {
                reimbursebill = QueryServiceHelper.queryOne(formId, "id,billkind",
                        new QFilter[] { new QFilter("billno", "=", billNo) });
            }
            if(null != reimbursebill){
                BillShowParameter parameter = new BillShowParameter();
                // Only trip reimbursements choose a layout by billkind. For example, billkind 1
                // opens er_tripreimbill_grid, and any other value opens er_tripreimbursebill, both
                // using the same record id.
                if ("er_tripreimbursebill".equals(formId)){
                    int billkind= reimbursebill.getInt("billkind");
                    if (billkind == 1){
                        parameter.setFormId("er_tripreimbill_grid");
                    }else{
                        parameter.setFormId("er_tripreimbursebill");
                    }
                }else{
                    parameter.setFormId(formId);
                }
                parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                parameter.setParentFormId(getView().getFormShowParameter().getParentFormId());
                // The id is passed as a long here, while the application branch passes it as a
                // string.
                parameter.setPkId(reimbursebill.getLong("id"));
                parameter.setStatus(OperationStatus.VIEW);
                getView().showForm(parameter);
            }
        }
    }
}
