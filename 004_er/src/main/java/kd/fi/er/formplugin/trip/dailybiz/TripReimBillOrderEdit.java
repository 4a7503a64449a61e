/*
 * Form plugin for a trip reimbursement bill whose expense rows can come from travel orders.
 * Hyperlink clicks on the expense and invoice grids open the linked order bills or a plane
 * itinerary download link. Before trip-row deletion or copying, rows that carry monthly-settled
 * expenses are blocked. After a copy, the copied row's amounts are re-entered so recalculation
 * runs. The move-expense button opens the er_tripsection page as a modal; closedCallBack then
 * moves the current expense row from the current trip row to the chosen one, pulls in service fees
 * and recomputes bill totals.
 */
package kd.fi.er.formplugin.trip.dailybiz;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;
import kd.fi.er.business.trip.dailybiz.TripReimCreateOrderEntrysUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.web.TripReimburseBillEdit;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * Every overridden hook below calls its base method first, except afterDoOperation, which does not
 * call the base at all.
 */
public class TripReimBillOrderEdit extends AbsDeleteServiceFeeFormPlugin implements UploadListener, HyperLinkClickListener {
    /**
     * The logger is created under the TripReimburseBillEdit class, so its messages appear under
     * that class name rather than this one.
     */
    private static Log logger = LogFactory.getLog(TripReimburseBillEdit.class);

    /**
     * The same key is registered as a click target in registerListener and matched in the click
     * switch, so both must use this constant.
     */
    private static final String MOVE_EXPENSE = "moveexpense";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The copy key is registered here, but its work happens in afterDoOperation, once the
        // copied trip row exists.
        this.addClickListeners(new String[]{MOVE_EXPENSE, "copyentryrowentry"});

        Control entryentityControl = this.getControl("entryentity");
        // The hyperlink listener is attached only when the form actually has a control with this
        // key; the cast to EntryGrid comes after the null check.
        if (entryentityControl != null) {
            ((EntryGrid) this.getControl("entryentity")).addHyperClickListener(this);
        }

        Control invoiceentryControl = this.getControl("invoiceentry");
        if (invoiceentryControl != null) {
            ((EntryGrid) this.getControl("invoiceentry")).addHyperClickListener(this);
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        String fieldName = event.getFieldName();// 获取超链接字段名
        if (StringUtils.equals(fieldName, "ordernum")) {
            String ordernum = this.getModel().getValue("ordernum", event.getRowIndex()).toString();
            String orderformid = this.getModel().getValue("orderformid", event.getRowIndex()).toString();
            if (null != ordernum && !ordernum.trim().isEmpty()) {

                // Order numbers and form ids are comma-separated lists paired by position. For
                // example, "A1,A2" with "f1,f2" opens A1 in form f1 and A2 in form f2. The form-id
                // list must have at least as many parts as the order list.
                String[] orders = ordernum.split(",");
                String[] formids = orderformid.split(",");
                for (int i = 0; i < orders.length; i++) {
                    String order = orders[i];
                    String formid = formids[i];
                    TripCommonUtil.openOrderBill(order, formid, this.getView());
                }
            }
        } else if (StringUtils.equals(fieldName, "invoiceno")) {
            String invoicefrom = this.getModel().getValue("invoicefrom", event.getRowIndex()).toString();
            // Only invoice rows whose source is the travel-business value open an itinerary.
            // Clicks on any other invoice row do nothing.
            if (ItemFrom.TripBusiness.getValue().equals(invoicefrom)) {
                String invoiceno = this.getModel().getValue("invoiceno", event.getRowIndex()).toString();
                openPlaneTicket(invoiceno);
            }
        } else if (StringUtils.equals(fieldName, "invoiceno_entry")) {
            // This is the expense-row version of the invoice link, so its source comes from
            // itemfrom rather than invoicefrom.
            String invoicefrom = this.getModel().getValue("itemfrom", event.getRowIndex()).toString();
            if (ItemFrom.TripBusiness.getValue().equals(invoicefrom)) {
                String invoiceno = this.getModel().getValue("invoiceno_entry", event.getRowIndex()).toString();
                openPlaneTicket(invoiceno);
            }
        }
    }

    /**
     * 打开机票行程单URL
     *
     * @param invoiceno
     */
    private void openPlaneTicket(String invoiceno) {
        // Plane bills are looked up by ticket number. When nothing matches, the method returns
        // without any message. When several rows match, only the first is used.
        DynamicObjectCollection planOrderBills = QueryServiceHelper.query("er_planebill", "ordernum,kddownloadlink,ticketnum", new QFilter[]{new QFilter("ticketnum", "=", invoiceno)});
        if (planOrderBills != null && planOrderBills.size() > 0) {
            DynamicObject planOrderBill1 = planOrderBills.get(0);
            String kddownloadlink = planOrderBill1.getString("kddownloadlink");
            // A blank or empty download link produces a tip instead of opening an empty URL.
            if (StringUtils.isEmpty(kddownloadlink) || StringUtils.isBlank(kddownloadlink)) {
                String tips = ResManager.loadKDString("机票行程单下载地址为空，无法下载", "TripReimBillOrderEdit_0", "fi-er-formplugin");
                this.getView().showTipNotification(tips);
                return;
            }
            this.getView().openUrl(kddownloadlink);
        }
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = ((Control) e.getSource()).getKey();
        switch (key) {
            case MOVE_EXPENSE:
                openTripSection();
                break;
            // The copy key deliberately falls through to default; its handling is in
            // afterDoOperation.
            case "copyentryrowentry":
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        String objectId = eventArgs.getObjectId();
        switch (objectId) {
            case "copyentryrowentry":
                DynamicObjectCollection tripEntries = getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
                // The copy operation is taken to have appended the new trip row at the end, so the
                // last index is treated as the copy.
                int tripRowIndex = tripEntries.size() - 1;
                DynamicObject tripEntry = tripEntries.get(tripRowIndex);
                DynamicObjectCollection entrys = tripEntry.getDynamicObjectCollection("entryentity");
                for (int i = 0; i < entrys.size(); i++) {
                    Object orientryamount = entrys.get(i).get("orientryamount");
                    // Writing 0 and then the original value makes the field really change, so the
                    // model's change handling recomputes the copied row's amounts. The same
                    // zero-then-restore pattern is used below for the exchange rate and the
                    // expense item.
                    getModel().setValue("orientryamount", 0, i, tripRowIndex);
                    getModel().setValue("orientryamount", orientryamount, i, tripRowIndex);
                    // The copied expense row drops its invoice number, and its source is reset to
                    // 0, so the copy carries no link to the original invoice.
                    getModel().setValue("invoiceno_entry", "", i, tripRowIndex);
                    getModel().setValue("itemfrom", 0, i, tripRowIndex);
                    // The company parameter decides where the exchange rate lives. When it is set,
                    // the rate is on the trip row; otherwise it is on each expense row.
                    boolean isCurrencyShowinTripentry = SystemParamterUtil.getIsCurrencyShowinTripentry(ErCommonUtils.getPk(getModel().getValue("company")));
                    if (isCurrencyShowinTripentry) {
                        CardEntry grid = getView().getControl("tripentry");
                        int[] selectRows = grid.getSelectRows();
                        BigDecimal tripExchangerate = tripEntries.get(selectRows[0]).getBigDecimal("tripexchangerate");
                        getModel().setValue("tripexchangerate", 0, tripRowIndex);
                        getModel().setValue("tripexchangerate", tripExchangerate, tripRowIndex);
                    } else {
                        BigDecimal exchangerate = entrys.get(i).getBigDecimal("exchangerate");
                        getModel().setValue("exchangerate", 0, i, tripRowIndex);
                        getModel().setValue("exchangerate", exchangerate, i, tripRowIndex);
                    }
                    DynamicObject expenseitem = entrys.get(i).getDynamicObject("expenseitem");

                    getModel().setValue("expenseitem", "", i, tripRowIndex);
                    getModel().setValue("expenseitem", expenseitem, i, tripRowIndex);
                }

                AbstractGrid grid = getView().getControl("tripentry");
                // Selecting the copy makes it the current trip row, so later edits on the page act
                // on it.
                grid.selectRows(tripRowIndex);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Deleting a trip row that holds monthly-settled entries is refused unless the standard
        // config validate.cancel.monthentrydel is true.
        if ("deletetripentry".equalsIgnoreCase(operateKey)) {
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObject tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripRowIndex);
            if (tripEntry.getBoolean("isexistmonthly") && !ErStdConfig.getBoolean("validate.cancel.monthentrydel")) {
                String tips = ResManager.loadKDString("含有月结的分录不允许删除。", "TripReimBillOrderEdit_3", "fi-er-formplugin");
                this.getView().showTipNotification(tips);
                args.setCancel(true);
                return;
            }

        }
        // Copying a trip row with monthly-settled entries is always refused; no config can
        // override this.
        if (StringUtils.equalsIgnoreCase(operateKey, "copyentryrowentry")) {
            int tripRowIndex = this.getModel().getEntryCurrentRowIndex("tripentry");
            DynamicObject tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripRowIndex);
            if (tripEntry.getBoolean("isexistmonthly")) {
                String tips = ResManager.loadKDString("含有月结的分录不允许复制。", "TripReimBillOrderEdit_5", "fi-er-formplugin");
                this.getView().showTipNotification(tips);
                args.setCancel(true);
                return;
            }
        }
    }

    private void openTripSection() {
        // The page opens as a modal with callback enabled, so its closing reaches closedCallBack
        // with the action id er_tripsection.
        FormModel formModel = new FormModel("er_tripsection", ResManager.loadKDString("行程信息", "TripReimBillOrderEdit_1", "fi-er-formplugin"), "1", true);
        formModel.setShowType(ShowType.Modal);

        Map<String, Object> customParam = new HashMap<>();

        int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
        int entryIndex = getModel().getEntryCurrentRowIndex("entryentity");

        // Trip sections are passed only when both a trip row and an expense row are current.
        // Otherwise the page opens with an empty parameter map.
        if (tripIndex > -1 && entryIndex > -1) {
            DynamicObjectCollection tripEntrys = getModel().getEntryEntity("tripentry");

            List<Map<String, Object>> sectionObjects = new ArrayList<>();
            // One map is added per trip row, in grid order, so a list position equals a trip row
            // index. The returned toindex relies on this ordering.
            for (DynamicObject sectionObject : tripEntrys) {
                String from = sectionObject.getDynamicObject("from").getString("name");
                String to = sectionObject.getDynamicObject("to").getString("name");
                // Dates are shown as month and day joined by a dot, and a section's start and end
                // are joined by a hyphen. The from, to, startdate and enddate values must be set
                // on every trip row.
                SimpleDateFormat format = new SimpleDateFormat("MM.dd");
                String startDate = format.format(sectionObject.getDate("startdate"));
                String endDate = format.format(sectionObject.getDate("enddate"));
                Map<String, Object> paraMap = new HashMap<>();
                DynamicObject entrycostdept = sectionObject.getDynamicObject("entrycostdept");
                // The cost department and cost company are added only when present, so the section
                // page may receive maps without these keys.
                if (entrycostdept != null) {
                    String costdept = entrycostdept.getString("name");
                    paraMap.put("entrycostdept", costdept);
                }
                DynamicObject entrycostcompany = sectionObject.getDynamicObject("entrycostcompany");
                if (entrycostcompany != null) {
                    String costcompany = entrycostcompany.getString("name");
                    paraMap.put("entrycostcompany", costcompany);
                }
                paraMap.put("locationsection", from + "-" + to);
                paraMap.put("datesection", startDate + "-" + endDate);
                DynamicObjectCollection travelers = sectionObject.getDynamicObjectCollection("travelers");
                if (travelers != null) {
                    paraMap.put("travelers", travelers);
                }
                sectionObjects.add(paraMap);
            }
            customParam.put("tripentry", sectionObjects);
        }
        formModel.setCustomParam(customParam);
        formModel.setCallBack(Boolean.TRUE);
        ShowPageUtils.showPage(formModel, this);

    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if ("er_tripsection".equals(actionId)) {
                IDataModel model = this.getModel();
                Map returnData = (Map) e.getReturnData();
                // A null return value, such as the page closing without a selection, ends handling
                // with no change.
                if (returnData == null) {
                    return;
                }

                int toIndex = (int) returnData.get("toindex");
                //转移时，没有选择要转移到行程，直接返回。
                int tripIndex = getModel().getEntryCurrentRowIndex("tripentry");
                // Choosing the trip row the entry already belongs to is treated as no move.
                if (toIndex == tripIndex) {
                    return;
                }

                //1.把原费用分录转移到对应行程
                int entryIndex = getModel().getEntryCurrentRowIndex("entryentity");
                DynamicObject entry = model.getEntryRowEntity("entryentity", entryIndex);
                List<String> ordernumList = new ArrayList<>();
                //删除服务费
                DynamicObject targetTripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry").get(tripIndex);
                TripReimCreateOrderEntrysUtil.deleteServiceOrderEntrys(this.getModel().getDataEntity(true), targetTripEntry, entry, ordernumList, "move");

                try {
                    model.beginInit();
                    this.getView().getPageCache().put("deleteentryentityserviceentrys", JSON.toJSONString(ordernumList));
                    model.endInit();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                }

                try {
                    model.beginInit();
                    // This flag lives only for the duration of the row deletion. It is removed in
                    // finally, so it is cleared even when the deletion throws.
                    this.getView().getPageCache().put("deleteentryentitynocheckinvoiceentry", "true");
                    model.deleteEntryRow("entryentity", entryIndex);
                    model.endInit();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(), ex);
                } finally {
                    this.getView().getPageCache().remove("deleteentryentitynocheckinvoiceentry");
                }

                //重新设置本段行程是否含有月结信息
                Boolean isSettlementtype = false;
                DynamicObjectCollection entrys = model.getEntryEntity("entryentity");
                for (DynamicObject entryEntity : entrys) {
                    if (null != entryEntity.get("settlementtype") && "2".equals(entryEntity.get("settlementtype"))) {
                        isSettlementtype = true;
                        break;
                    }
                }
                model.setValue("isexistmonthly", isSettlementtype, tripIndex);


                AbstractGrid grid = getView().getControl("tripentry");
                // Selecting the target trip row makes it current. From here on, the insert and the
                // setValue calls that give only a row index act on the target's expense rows.
                grid.selectRows(toIndex);

                //添加费用分录
                if ("2".equals(entry.get("settlementtype"))) {
                    // A moved monthly-settled entry marks the target trip row as monthly. An
                    // existing true flag on the target is never cleared here.
                    model.setValue("isexistmonthly", true, toIndex);//添加月结费用分录后，更新行程分录上的isexistmonthly字段为true
                }

                // The moved entry is inserted at position 0 of the target's expense rows, so
                // newRowIndex is the index used by the rest of this flow.
                int newRowIndex = model.insertEntryRow("entryentity", 0);//新增的费用分录放置在分录第一条
                DataEntityPropertyCollection entryProps = entry.getDataEntityType().getProperties();
                // Every property except id and seq is copied. Each write happens inside
                // beginInit/endInit, so per-field change handling does not run for every copied
                // value.
                for (IDataEntityProperty property : entryProps) {
                    String propertyName = property.getName();
                    if (!propertyName.equals("id")
                            && !propertyName.equals("seq")
                            && entryProps.get(propertyName) != null) {
                        model.beginInit();
                        logger.info("========>propertyName:{}", propertyName);
                        model.setValue(propertyName, entry.get(propertyName), newRowIndex);
                        model.endInit();
                    }
                }
                // When the expense rows have the trip2to/trip2from fields, they are pointed at the
                // target trip's to and from. Only trip2to is set outside init; the id fields are
                // written silently.
                DynamicObject newEntry = model.getEntryRowEntity("tripentry", toIndex);
                if (newEntry != null
                        && entryProps.get("trip2to") != null && entryProps.get("trip2to_id") != null
                        && entryProps.get("trip2from") != null && entryProps.get("trip2from_id") != null) {
                    model.setValue("trip2to", newEntry.get("to"), newRowIndex);
                    model.beginInit();
                    model.setValue("trip2to_id", ErCommonUtils.getPk(newEntry.get("to")), newRowIndex);
                    model.setValue("trip2from", newEntry.get("from"), newRowIndex);
                    model.setValue("trip2from_id", ErCommonUtils.getPk(newEntry.get("from")), newRowIndex);
                    model.endInit();
                }

                //拉入订单服务费
                addservicefee(model, toIndex, entry, newRowIndex);

                //更新行程信息
                TripReimburseServiceHelper.updateTripEntryAmount(model);

                // Bill totals are rebuilt from every expense row under every trip row. For
                // example, a monthly row with entryamount 100 and approved 100, plus a normal row
                // with entryamount 50, gives monthsettleamount 100 and encashamount 150 − 100 =
                // 50.
                DynamicObject data = model.getDataEntity(true);
                List<DynamicObject> entryEntitys = data.getDynamicObjectCollection("tripentry").stream()
                        .flatMap(tripEntry -> tripEntry.getDynamicObjectCollection("entryentity").stream())
                        .collect(Collectors.toList());

                List<DynamicObject> monthEntryEntitys = entryEntitys.stream()
                        .filter(x -> "2".equals(x.getString("settlementtype"))).collect(Collectors.toList());
                BigDecimal reimburseMonthMountTotal = AmountChangeUtil.sumAmountBy(monthEntryEntitys, "entryappamount");
                BigDecimal reimburseTotal = AmountChangeUtil.sumAmountBy(entryEntitys, "entryamount");
                model.setValue("monthsettleamount", reimburseMonthMountTotal);
                DynamicObject dataEntity = model.getDataEntity(true);
                // Only the target trip row's approved subtotals are refreshed here. The source
                // row's amounts are left to updateTripEntryAmount.
                DynamicObjectCollection reimburseDetails = dataEntity.getDynamicObjectCollection("tripentry").get(toIndex).getDynamicObjectCollection("entryentity");
                model.setValue("tripapporiamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "orientryappamount"), toIndex);
                model.setValue("tripappamount", AmountChangeUtil.sumAmountBy(reimburseDetails, "entryappamount"), toIndex);
                model.setValue("encashamount", reimburseTotal.subtract(reimburseMonthMountTotal));
                model.setValue("approveamount", AmountChangeUtil.sumAmountBy(entryEntitys, "entryappamount"));

                // Row sequence numbers are refreshed last, after the insert and deletion have
                // changed row positions.
                CoreBaseBillServiceHelper.refreshEntryRowSeq(model, true);
                return;
        }
    }

    private void addservicefee(IDataModel model, int toIndex, DynamicObject entry, int newRowIndex) {

        Long companyId = ErCommonUtils.getPk(this.getModel().getDataEntity(true).getDynamicObject("company"));
        //校验是否拆分 服务费，补偿费
        if (1 != SystemParamterUtil.getcheckparamDefaute(companyId, "ticketservicesplit")) {
            logger.info("商旅集成，服务费未拆分 {}", companyId);
            return;
        }

        List<DynamicObject> orderbills = new ArrayList<>(1);
        DynamicObject tripentry = model.getDataEntity(true).getDynamicObjectCollection("tripentry").get(toIndex);

        String orderformid = entry.getString("orderformid");
        // The order is first found by order number in the entity named by orderformid, loading
        // only its id. It is then loaded in full by that id.
        DynamicObject orderbill = BusinessDataServiceHelper.loadSingle(orderformid, "id", new QFilter[]{new QFilter("ordernum", "=", entry.getString("ordernum"))});
        if (null != orderbill) {
            orderbill = BusinessDataServiceHelper.loadSingle(orderbill.getLong("id"), orderformid);
        }
        if (null != orderbill) {
            orderbills.add(orderbill);
            // Fees are filled from at most one order. The entry's pulltravelorder flag is passed
            // through to the helper.
            TripReimCreateOrderEntrysUtil.fillservicefee(model.getDataEntity(true), tripentry, orderbills, entry.getBoolean("pulltravelorder"), false, null);
        }

        //先置0再回填原币金额，触发金额重算
        BigDecimal orientryappamount = tripentry.getDynamicObjectCollection("entryentity").get(newRowIndex).getBigDecimal("orientryappamount");
        model.beginInit();
        model.setValue("orientryappamount", 0, newRowIndex, toIndex);
        model.endInit();
        model.setValue("orientryappamount", orientryappamount, newRowIndex, toIndex);

    }


}
