/*
 * Mobile reimbursement bill plugin that pulls expense records into the bill. A click on the draw
 * button opens the expense list card page with a BotpDrawParam holding the ids of records already
 * linked. When that page closes with a BotpDrawParam, a BOTP draw runs with the first enabled rule
 * whose Chinese name contains "上拉", and the first target object is pushed into the model. On
 * binding a pushed bill, afterBindData re-sets entry amounts so dependent fields recompute, then
 * refreshAccount rebuilds write-off figures and page rules.
 */
package kd.fi.er.formplugin.pool.botp.mobile;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.daily.reimburse.WriteOffTypeEnum;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ReimburseUtils;
import kd.fi.er.formplugin.daily.mobile.common.CommonUtilHelper;
import kd.fi.er.formplugin.daily.mobile.util.CommonViewControlUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;
import kd.fi.er.formplugin.pool.botp.model.BotpDrawParam;
import kd.fi.er.model.FormModel;

/**
 * 费用记录拉单到报销单
 *
 */
public class RecordDrawReimburMobFormPlugin extends AbstractMobBillPlugIn {

    /**
     * Key of the draw button handled in click().
     */
    private static final String RECORDPOOLDRAW = "recordpooldraw";
    /**
     * Form id of the record list page, also used as the close-callback action id that
     * closedCallBack matches.
     */
    private static final String RECORDLIST = "er_expense_list_card_mb";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {RECORDPOOLDRAW});

    }

    @Override
    public void click(EventObject evt){
        super.click(evt);
        String key = ((Control)evt.getSource()).getKey();
        switch (key) {
            case RECORDPOOLDRAW:
                openSelectRecordList();
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e){
        // 拉单后将费用金额先置零再重新赋值，以触发金额相关字段的重新计算
        if (getModel().getDataEntity().getDataEntityState().isPushChanged()) {
            Boolean isCurrency = (Boolean)this.getModel().getValue("iscurrency");
            // Foreign-currency rows are re-set only when the multi-currency flag is on and the
            // bill is a daily or public reimbursement bill.
            if (isCurrency) {
                DynamicObject currency = (DynamicObject)this.getModel().getValue("currency");
                String entityId = this.getView().getEntityId();
                if (ErEntityTypeUtils.isDailyReimburseBill(entityId) || ErEntityTypeUtils.isPublicReimburseBill(entityId)) {
                    int expEntryRowCount = this.getModel().getEntryRowCount("expenseentryentity");
                    for (int index = 0; index < expEntryRowCount; ++index) {
                        DynamicObject entryCurrency = (DynamicObject)this.getModel().getValue("entrycurrency", index);
                        BigDecimal exchangerate = (BigDecimal)this.getModel().getValue("exchangerate", index);
                        // A row is re-set only when its currency differs from the header currency
                        // and its rate is not 1.
                        if (entryCurrency != null && !currency.getPkValue().equals(entryCurrency.getPkValue()) && BigDecimal.ONE.compareTo(exchangerate) != 0) {
                            BigDecimal amount = (BigDecimal)this.getModel().getValue("expenseamount", index);
                            this.getModel().setValue("expenseamount", BigDecimal.ZERO, index);
                            this.getModel().setValue("expenseamount", amount, index);
                        }
                    }
                }
            }
            // Runs only when the entry type defines wbsrcbilltype; rows sourced from expense or
            // trip record bills are re-set here, so a row can be re-set in both passes.
            if (this.getModel().getEntryEntity("expenseentryentity").getDynamicObjectType().getProperties().get("wbsrcbilltype") != null) {
                DynamicObjectCollection entryColl = this.getModel().getEntryEntity("expenseentryentity");
                for (int index = 0; index < entryColl.size(); ++index) {
                    DynamicObject entryItem = entryColl.get(index);
                    String srcType = entryItem.getString("wbsrcbilltype");
                    if (ErEntityTypeUtils.isExpenseRecordBill(srcType) || ErEntityTypeUtils.isTripRecordBill(srcType)) {
                        BigDecimal amount = (BigDecimal)this.getModel().getValue("expenseamount", index);
                        this.getModel().setValue("expenseamount", BigDecimal.ZERO, index);
                        this.getModel().setValue("expenseamount", amount, index);
                    }
                }
            }
            // Runs after the amount resets so the write-off figures are built from the re-set
            // amounts.
            refreshAccount();
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (StringUtils.equals(actionId, RECORDLIST)) {
            // Closing the list without a BotpDrawParam, including null return data, fails the
            // instanceof check and draws nothing.
            Object returnObj = closedCallBackEvent.getReturnData();
            if (returnObj instanceof BotpDrawParam) {
                BotpDrawParam bdp = (BotpDrawParam) closedCallBackEvent.getReturnData();
                drawRecordToDaily(bdp);
            }
        }
    }


    /**
     * 打开费用记录列表选单
     */
    private void openSelectRecordList() {
        // 构造参数对象
        BotpDrawParam bdp = new BotpDrawParam();
        // 源、目标单据参数
        bdp.setSourceEntityNumber("er_expense_recordbill");
        bdp.setTargetEntityNumber("er_dailyreimbursebill");// 日常费用报销单
        // 已选单据参数
        DynamicObjectCollection itemColl = this.getModel().getEntryEntity("expenseentryentity");
        // Source record ids of the current expense rows, collected into a set so repeated ids
        // appear once.
        Set<Long> srcRecordId =
            itemColl.stream().map(item -> item.getLong("wbsrcbillid")).collect(Collectors.toSet());
        bdp.setSrcSelectedRecordId(srcRecordId);
        FormModel formModel =
            new FormModel(RECORDLIST, ResManager.loadKDString("选择费用记录", "RecordDrawReimburMobFormPlugin_0", "fi-er-formplugin", new Object[0]), "5",
                true);
        FormShowParameter formShowParameter = formModel.getFormShowParameter();
        formShowParameter.setCloseCallBack(new CloseCallBack(this, RECORDLIST));
        formShowParameter.setCustomParam("botpDrawParam", bdp);
        formShowParameter.setCustomParam("checkRightAppId", "exp");
        // The app id is set only when the form parameter has none.
        if (formShowParameter.getAppId() == null) {
            formShowParameter.setAppId("18X6P1ZSXS44");
        }
        this.getView().showForm(formShowParameter);
    }

    /**
     * 根据费用记录ID信息，填充到当前报销单据中
     *
     * @param bdp
     *            拉单参数
     */
    private void drawRecordToDaily(BotpDrawParam bdp) {

        ListSelectedRowCollection selectedRowsColl = bdp.getSelectedRowsColl();
        String sourceEntityNumber = bdp.getSourceEntityNumber();
        String targetEntityNumber = bdp.getTargetEntityNumber();
        // Any daily reimbursement variant is replaced by er_dailyreimbursebill, so the rule lookup
        // and draw use that target.
        if (ErEntityTypeUtils.isDailyReimburseBill(targetEntityNumber)) {
            targetEntityNumber = "er_dailyreimbursebill";
        }
        // 转换规则
        String ruleId = getRuleId(sourceEntityNumber, targetEntityNumber);
        // 设置拉单参数
        String targetPageId = getView().getPageId();
        DrawArgs drawArg =
            new DrawArgs(sourceEntityNumber, targetEntityNumber, ruleId, selectedRowsColl, targetPageId);
        drawArg.setAppId("18X6P1ZSXS44");
        // On a failed draw the list stays empty and only the view refresh at the end runs.
        ConvertOperationResult result = ConvertServiceHelper.draw(drawArg);
        List<DynamicObject> dataEntitysDyn = new ArrayList<>();
        if (result.isSuccess()) {
            // 加载引用数据的提供者
            IRefrencedataProvider refProvider = new IRefrencedataProvider() {

                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                    BusinessDataReader.loadRefence(dataEntitys, type);
                }

            };
            // 加载完整的目标数据
            List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider,
                (BillEntityType)this.getModel().getDataEntityType());
            dataEntitysDyn.addAll(dataEntitys);
            // 释放拉单结果的缓存
            result.release(refProvider, (BillEntityType)this.getModel().getDataEntityType());
        }
        if (!dataEntitysDyn.isEmpty()) {
            // 将拉单结果推入当前模型
            ((IBillModel)this.getModel()).push(dataEntitysDyn.get(0));
            this.getModel().getDataEntity(true);
            // 释放当前页面的模型缓存
            IRefrencedataProvider refProvider = new IRefrencedataProvider() {

                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                    BusinessDataReader.loadRefence(dataEntitys, type);
                }

            };
            // The page model cache, keyed by this page id, is released after the push.
            RedisModelCache modelCache =
                new RedisModelCache(refProvider, (BillEntityType)this.getModel().getDataEntityType(),
                    this.getView().getPageId());
            modelCache.release();
        }
        // The view is refreshed whether or not anything was pushed.
        this.getView().updateView();

    }

    /**
     * 查询源和目标之间已启用且名称含“上拉”的转换规则ID
     *
     * @param sourceEntityNumber
     *            源头单据标识
     * @param targetEntityNumber
     *            目标单据标识
     * @return 拉单规则ID
     */
    private String getRuleId(String sourceEntityNumber, String targetEntityNumber) {
        // The first enabled rule whose Chinese name contains "上拉" wins, so the rule
        // order decides which one is used. If none matches, the method returns null.
        List<ConvertRuleElement> loadRules = ConvertRuleCache.loadRules(sourceEntityNumber, targetEntityNumber);
        if (!loadRules.isEmpty()) {
            String ruleId = null;
            for (ConvertRuleElement rule : loadRules) {
                if (rule.isEnabled() && rule.getName().getLocaleValue_zh_CN()
                        .contains("上拉")) {
                    ruleId = rule.getId();
                    return ruleId;
                }
            }

        }
        return null;
    }

    /**
     * 冲销后刷新初始化单据信息
     *
     */
    protected void refreshAccount() {
        IDataModel model = this.getModel();
        String writeOffType = null;
        // The write-off sort, money recomputation and currency-amount refresh run inside the
        // beginInit/endInit pair, and the totals below are set after it.
        model.beginInit();
        writeOffType = (String)model.getValue("writeofftype");
        // 排序冲销单
        WriteOffMoneyUtils.sortWriteOffEntry(this.getView());
        WriteOffMoneyUtils.writeOffMoney(model, writeOffType, this.getView());
        // Per-row currency amounts are refreshed only for the ORGI_WO write-off type, and a null
        // type never matches.
        if (WriteOffTypeEnum.ORGI_WO.getValue().equalsIgnoreCase(writeOffType)) {
            if (model.getEntryRowCount("writeoffmoney") > 0) {
                // Each loan row's accloanamount is converted into curraccloanamount using that
                // row's loan rate and quote type.
                for (int i = 0; i < model.getEntryRowCount("writeoffmoney"); i++) {
                    BigDecimal woAmount = (BigDecimal)model.getValue("accloanamount", i);
                    // 更新冲借款单币别精度
                    AmountUtils.refreshCurrAmount(model, woAmount, "curraccloanamount", "loanexchangerate",
                        "writeoffquotetype", i);
                }
            }
            if (model.getEntryRowCount("writeoffapply") > 0) {
                // Each apply row's reimbursedamount is converted into reimbursedcurramount using
                // that row's apply rate and quote type.
                for (int i = 0; i < model.getEntryRowCount("writeoffapply"); i++) {
                    BigDecimal woApplyAmount = (BigDecimal)model.getValue("reimbursedamount", i);
                    // 更新冲申请单币别精度
                    AmountUtils.refreshCurrAmount(model, woApplyAmount, "reimbursedcurramount", "applyexchangerate",
                        "writeoffapplyquotetype", i);
                }
            }
        }
        model.endInit();// 与model.beginInit()成对使用
        CommonUtilHelper.setWriteOffAmountLable(model, this.getView());
        // 更新总冲借款金额
        BigDecimal totalOffsetAmount = ReimburseUtils.sumOffsetAmount(model, this.getView());
        model.setValue("totaloffsetamount", totalOffsetAmount);
        // 设置实际应收款金额
        WriteOffMoneyUtils.refreshReceiveAmount(this.getModel(), writeOffType, this.getView());
        // 页面控制
        CommonViewControlUtil.expensePageRules(model, this.getView());
        CommonViewControlUtil.setExpenseAmount(model, this.getView());
        // The pay amount label is updated only when the model defines payamount.
        if (model.getProperty("payamount") != null) {
            // 显示待付金额
            WriteOffMoneyUtils.showPayAmount(model, (Label) this.getControl("label_account_amount"));
        }
    }
}
