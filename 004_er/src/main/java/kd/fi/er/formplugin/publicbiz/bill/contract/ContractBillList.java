/*
 * A list plugin that screens user actions on contract bills before they run. Toolbar clicks for
 * change pushes and stop bills must have exactly one selected row. The change pushes are refused
 * for integration bills, framework contracts (except the framework change), pay-by-ratio
 * contracts, and contracts with unfinished downstream bills. Before operations run, it blocks
 * frozen bills, integration bills and unfinished downstream bills, and delegates freezing and push
 * checks to ContractUtil. Signing opens a modal "er_contractsign" form, and closedCallBack later
 * syncs the attachments that form returns.
 */
package kd.fi.er.formplugin.publicbiz.bill.contract;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.model.EntityInfo;

import org.apache.commons.lang.StringUtils;

/**
 * 合同台账
 */
public class ContractBillList extends AbstractListPlugin {


    /**
     * Toolbar item keys for the change pushes; checkChangePush uses BAR_CHANGED_FRAME to skip the
     * framework and pay-by-ratio rules that apply to the other four.
     */
    private static final String         BAR_CHANGEA = "bar_changea";
    private static final String         BAR_CHANGEB = "bar_changeb";
    private static final String         BAR_CHANGEC = "bar_changec";
    private static final String         BAR_CHANGED = "bar_changed";
    private static final String         BAR_CHANGED_FRAME = "bar_changed_frame";
    private static final String EXPENSEENTRYENTITY_SOURCEBILLNO = "expenseentryentity.wbsrcbillno";
    private static final String EXPENSEENTRYENTITY_WBSRCBILLTYPE = "expenseentryentity.wbsrcbilltype";

    private static final Log logger = LogFactory.getLog(ContractBillList.class);

    /**
     * 需校验集成单据的操作
     */
    private static String[] opkey = {"submit","docontractsign","updateconsign", "frozen", "unfrozen","closebill","pushtocontractstop"};

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only these items reach beforeItemClick; "importdts" is not registered here, yet
        // itemClick still handles it.
        this.addItemClickListeners(new String[]{
                BAR_CHANGEA, BAR_CHANGEB,
                BAR_CHANGEC, BAR_CHANGED,
                BAR_CHANGED_FRAME, "barstopbill"
        });

    }
    /**
     * Cancelling evt stops the toolbar action, so every refusal below pairs a tip notification
     * with setCancel(true).
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case BAR_CHANGEA:
                checkChangePush(evt, BAR_CHANGEA, ResManager.loadKDString("变更金额", "ContractBillList_90", "fi-er-formplugin"));
                break;
            case BAR_CHANGEB:
                checkChangePush(evt, BAR_CHANGEB, ResManager.loadKDString("变更税率", "ContractBillList_91", "fi-er-formplugin"));
                break;
            case BAR_CHANGEC:
                checkChangePush(evt, BAR_CHANGEC, ResManager.loadKDString("补充明细", "ContractBillList_92", "fi-er-formplugin"));
                break;
            case BAR_CHANGED:
                checkChangePush(evt, BAR_CHANGED, ResManager.loadKDString("变更其他", "ContractBillList_93", "fi-er-formplugin"));
                break;
            case BAR_CHANGED_FRAME:
                checkChangePush(evt, BAR_CHANGED_FRAME, ResManager.loadKDString("变更框架合同", "ContractBillList_94", "fi-er-formplugin"));
                break;
            case "barstopbill":
                // Primary keys are collected into a Set, so duplicate rows for the same bill count
                // once; zero or more than one distinct bill is refused.
                final Set<Object> ids = getSelectedRows().stream()
                        .map(ListSelectedRow::getPrimaryKeyValue)
                        .collect(Collectors.toSet());
                if(ids.size() != 1){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据操作。","ContractBillList_1","fi-er-formplugin"));
                    evt.setCancel(true);
                }
                break;
        }



    }

    /**
     * Checks run in a fixed order, each ending in cancel-and-return: single selection, per-row
     * field rules, downstream bills found by srcsourceid, then ContractUtil's on-way check. Only
     * when all pass is changeoOpType stored in the page cache.
     */
    private void checkChangePush(BeforeItemClickEvent evt, String changeoOpType, String itemTitle) {
        final Set<Object> ids = getSelectedRows().stream()
                .map(ListSelectedRow::getPrimaryKeyValue)
                .collect(Collectors.toSet());
        if(ids.size() != 1){
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行数据操作。","ContractBillList_1","fi-er-formplugin"));
            evt.setCancel(true);
            return;
        }
        // The view is cast to IListView to read the list's entity id, so the per-row query targets
        // whatever entity this list shows rather than a fixed one.
        IListView listView = (IListView) this.getView();
        String entityName = listView.getListModel().getEntityId();
        ListSelectedRowCollection selectedRows = ((IListView) getView()).getSelectedRows();
        for (ListSelectedRow selectedRow : selectedRows) {
            Object primaryKeyValues = selectedRow.getPrimaryKeyValue();
            QFilter qFilter = new QFilter("id","=",primaryKeyValues);
            // queryOne reads only the fields the rules below need; its result is used without a
            // null check, so the row id must exist in the entity.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(entityName,"frameworkcontract,billno,paybyrata,stdbilltype,detailtype,sbilltype",new QFilter[]{qFilter});
			// A sbilltype of "1" marks a bill that the message calls an integration bill; such
			// bills cannot be changed from here.
			if ("1".equals(dynamicObject.get("sbilltype"))) {
                this.getView().showTipNotification(String.format(String.format(
                        ResManager.loadKDString("单据编号：%1$s 为集成单据,不能进行此操作,请重新选择。", "ContractBillList_28", "fi-er-formplugin"),
                        dynamicObject.getString("billno"))));
                evt.setCancel(true);
                return;
			}
            // The framework change button skips both rules below, so framework and pay-by-ratio
            // contracts can still use it.
            if(!BAR_CHANGED_FRAME.equals(changeoOpType)){
                if(dynamicObject.getBoolean("frameworkcontract")){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("框架合同不支持%1$s。","ContractBillList_95","fi-er-formplugin"),itemTitle));
                    evt.setCancel(true);
                    return;
                }
                // Pay-by-ratio contract ledgers (detailtype "biztype_applybill") are refused only
                // for the amount change and the detail supplement. For example, clicking
                // BAR_CHANGEB on such a contract passes this rule.
                if("biztype_applybill".equals(dynamicObject.getString("detailtype"))
                        && dynamicObject.getBoolean("paybyrata")
                        && (BAR_CHANGEA.equals(changeoOpType) || BAR_CHANGEC.equals(changeoOpType))){
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("按比例支付合同暂时不支持%1$s。","ContractBillList_97","fi-er-formplugin"),itemTitle));
                    evt.setCancel(true);
                    return;
                }
            }
        }
        //下游单据检测
        final String OnWayCondition = "A,B,C,D";
        // Finds contract bills whose srcsourceid is the selected id, meaning bills generated from
        // it. A bill is unfinished when its status code occurs in the comma-joined string
        // "A,B,C,D".
        final String selectedProperties = String.join(",","id", "billstatus");
		DynamicObjectCollection prepayBills = QueryServiceHelper.query("er_contractbill",
                selectedProperties,
				new QFilter[] { new QFilter("srcsourceid", "in", ids), });
		// Counting instead of collecting is enough here; a single unfinished downstream bill
		// refuses the change.
		final long count = prepayBills.stream()
                .filter(prepayBillOnWay -> OnWayCondition.contains(prepayBillOnWay.getString("billstatus")))
                .count();
        if (count > 0L) {
                this.getView().showTipNotification(String.format(String.format(
						ResManager.loadKDString("已存在未完成的下游单据，请完成流程后再发起%1$s。", "ContractBillList_9",
								"fi-er-formplugin"),
						ResManager.loadKDString("变更", "ContractBillList_96", "fi-er-formplugin"))));
                evt.setCancel(true);
			return;
		}

        //下游单据检查
        List onwayids = ContractUtil.checkHasOnWayBills(selectedRows, OnWayCondition);
        // A second downstream check through ContractUtil, run on the same selection and status
        // string, for bills the srcsourceid query does not cover.
        if (onwayids.size() > 0) {
            this.getView().showTipNotification(String.format(String.format(
						ResManager.loadKDString("已存在未完成的下游单据，请完成流程后再发起%1$s。", "ContractBillList_9",
								"fi-er-formplugin"),
						ResManager.loadKDString("变更", "ContractBillList_96", "fi-er-formplugin"))));
            evt.setCancel(true);
			return;
		}

        // The chosen change type stays in the page cache for later steps of the same page. It is
        // written only after every check has passed.
        this.getView().getPageCache().put("changeoOpType",changeoOpType);
    }

    /**
     * Runs after an operation finishes; it only shows a success notice when freezing or unfreezing
     * reports success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        IOperationResult result = e.getOperationResult();
        this.getModel();
        ListView listView = (ListView) this.getView();
        ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
        List<Object> pks = (List) selectedRowCollection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // The "audit" label has no statements and falls through to default, so audit results get
        // no notice here.
        switch (key){
            case "unfrozen" :
                //解冻
                if (result.isSuccess()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("解冻成功。", "ContractBillList_7", "fi-er-formplugin"));
                }
                break;
            case "frozen" :
                //冻结
                if (result.isSuccess()){
                    this.getView().showSuccessNotification(ResManager.loadKDString("冻结成功。", "ContractBillList_8", "fi-er-formplugin"));
                }
                break;
            case "audit":

            default: break;
        }

    }
    /**
     * Shared guards run first: the frozen-state check, then the integration-bill check for keys in
     * opkey. The switch then adds per-operation rules. Any guard that cancels and returns skips
     * the switch entirely.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        // Primary keys are cast to Long, so this list assumes Long ids; the same list feeds every
        // "id in" filter below.
        List<Long> lists = (List)args.getListSelectedData().stream().map((v)->(Long)v.getPrimaryKeyValue()).collect(Collectors.toList());
        String opName = ((FormOperate) args.getSource() ).getOperateName().toString();
        String OnWayStatus = "A,B,C,D";

        // ContractUtil decides both whether the selected statuses count as frozen and whether this
        // operation is barred for frozen bills; both must hold to cancel.
        if(ContractUtil.isFrozen(args.getListSelectedData().stream().map(ListSelectedRow::getBillStatus).collect(Collectors.toList()))
                && ContractUtil.isFrozenOp(operateKey)){
            args.setCancel(true);
            this.getView().showTipNotification(String.format(ResManager.loadKDString("冻结状态的单据不允许%1$s。","ContractBillList_4","fi-er-formplugin"),opName));
            return;
        }

        // Only operations named in opkey pay for this extra query. For example, "pushtoprepay" is
        // absent and skips it.
        if(Arrays.stream(opkey).anyMatch(v->operateKey.equals(v))){
            // 校验是集成数据
            DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_contractbill", "id,billno,detailtype,billstatus,sbilltype",
                    new QFilter[]{new QFilter("id", "in", lists)});

            // All offending bill numbers are gathered into one set, so the message lists them
            // together, such as [B1, B2].
            final Set<String> collect = selectedBills.stream().filter(o -> o.get("sbilltype").equals("1")).map(o -> o.getString("billno")).collect(Collectors.toSet());
            if (collect.size() > 0) {
                this.getView().showTipNotification(String.format(String.format(
                        ResManager.loadKDString("单据编号：%1$s 为集成单据,不能进行此操作,请重新选择。", "ContractBillList_28", "fi-er-formplugin"),
                        collect.toString())));
                args.setCancel(true);
                return;
            }
        }

        // rows is the same selection the lists were built from. It is passed to ContractUtil
        // helpers that take row collections rather than ids.
        ListSelectedRowCollection rows = args.getListSelectedData();
        switch (operateKey) {
            case "changedprojectower"://变更干系人
                QFilter qFilter = new QFilter("id", "in", lists);
                // For a stakeholder change, any selected bill whose status code occurs in "H,I,J"
                // refuses the whole batch.
                String OnWayCondition = "H,I,J";

                DynamicObjectCollection selectedBills = QueryServiceHelper.query("er_contractbill",
                        "id,detailtype,billstatus", new QFilter[]{qFilter});
                Set billstatusSet = selectedBills.stream().filter(v -> OnWayCondition.contains(v.getString("billstatus"))).collect(Collectors.toSet());
                if (billstatusSet.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择单据的单据状态不支持变更干系人，请重新选择单据。", "ContractBillList_2", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }

                // Change bills and stop bills are refused for a stakeholder change; only bills of
                // another detailtype pass.
                Set detailtypeSet = selectedBills.stream().filter(v ->
                        "biztype_stopbill".equals(v.get("detailtype")) ||
                                "biztype_changebill".equals(v.get("detailtype"))).collect(Collectors.toSet());
                if (detailtypeSet.size() > 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("合同变更单/合同终止单不支持变更干系人，请重新选择单据。", "ContractBillList_3", "fi-er-formplugin"));
                    args.setCancel(true);
                    return;
                }
                break;
            case "frozen":
                // Each row is frozen one at a time through ContractUtil with the view passed in. A
                // single failure cancels the operation, but the loop still tries the remaining
                // rows.
                for (final ListSelectedRow row : rows) {
                    if (!ContractUtil.froze((Long) row.getPrimaryKeyValue(), getView())) {
                        args.setCancel(true);
                    }
                }
                break;

            case "unfrozen":
                // Mirrors the freeze loop: every row goes through ContractUtil.unFroze, and any
                // false result cancels the operation.
                for (final ListSelectedRow row : rows) {
                    if (!ContractUtil.unFroze((Long) row.getPrimaryKeyValue(), getView())) {
                        args.setCancel(true);
                    }
                }
                break;

            case "publicreimburse":
                //检验关联合同
                if(!ContractUtil.checkRelationContract(this.getView(),rows,ResManager.loadKDString("对公报销单","ApplyPayMobEdit_1","fi-er-formplugin"))){
                    args.setCancel(true);
                    return;
                }
                OnWayStatus += "," + "F";
                // Unlike the stakeholder rules, this cancel does not return, so the multi-unit
                // check below still runs and may show its own tip.
                List listpub = ContractUtil.checkDownBills(rows, operateKey);
                if(listpub.size() > 0){
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("已存在未完成的下游单据，请完成流程后再发起%1$s。", "ContractBillList_9", "fi-er-formplugin"),opName)));
                    args.setCancel(true);
                }
                //校验多单位对公报销
                if(!ContractUtil.checkMultiPublicReim(rows,getView())){
                    args.setCancel(true);
                }
                break;

            // On a failed relation check this case uses break rather than return; the effect is
            // the same, because nothing follows the switch.
            case "pushtoprepay":
                //检验关联合同
                if(!ContractUtil.checkRelationContract(this.getView(),rows,ResManager.loadKDString("预付单","ErHomeAddNewDialogPlugin_5","fi-er-formplugin"))){
                    args.setCancel(true);
                    break;
                }
                OnWayStatus += "," + "F";
                List listpre = ContractUtil.checkDownBills(rows, operateKey);
                if(listpre.size() > 0){
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("已存在未完成的下游单据，请完成流程后再发起%1$s。", "ContractBillList_9", "fi-er-formplugin"),opName)));
                    args.setCancel(true);
                }
                break;
            //合同终止单
            case "pushtocontractstop":
                // The ContractUtil downstream check cancels without returning, so the srcsourceid
                // query below also runs and can show a second tip.
                List list = ContractUtil.checkDownBills(rows, operateKey);
                if(list.size() > 0){
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("已存在未完成的下游单据，请完成流程后再发起%1$s。", "ContractBillList_9", "fi-er-formplugin"),opName)));
                    args.setCancel(true);
                }

                // The same srcsourceid scan as in checkChangePush, but over every selected id
                // through an "in" filter.
                final String OnWayConditionStatus = "A,B,C,D";
                final String selectedProperties = String.join(",","id", "billstatus");
                 DynamicObjectCollection prepayBills = QueryServiceHelper.query("er_contractbill",
                        selectedProperties,
                        new QFilter[] { new QFilter("srcsourceid", "in", lists), });
                final long count = prepayBills.stream()
                        .filter(prepayBillOnWay -> OnWayConditionStatus.contains(prepayBillOnWay.getString("billstatus")))
                        .count();
                if (count > 0L) {
                    this.getView().showTipNotification(String.format(String.format(
                            ResManager.loadKDString("已存在未完成的下游单据，请完成流程后再发起%1$s。", "ContractBillList_9",
                                    "fi-er-formplugin"),opName)));
                    args.setCancel(true);
                    return;
                }

                break;
            case "pushcontractchange":
                // Contract change pushes rely only on ContractUtil's downstream check keyed by
                // this operation.
                List onwaylist = ContractUtil.checkDownBills(rows, operateKey);
                if(onwaylist.size() > 0){
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("已存在未完成的下游单据，请完成流程后再发起%1$s。", "ContractBillList_9", "fi-er-formplugin"),opName)));
                    args.setCancel(true);
                }
                break;
            case "pushcostestimatebill":
                //校验选择的数据期间情况
                boolean b = checkCostestimatebill(args, getView(), rows);
                if(!b){
                    return;
                }
                // The downstream check runs only after every cost-estimate rule passed, so a
                // contract raises at most one tip per attempt.
                List listContract = ContractUtil.checkDownBills(rows, operateKey);
                if(listContract.size() > 0){
                    this.getView().showTipNotification(String.format(String.format(ResManager.loadKDString("已存在未完成的下游单据，请完成流程后再发起%1$s。", "ContractBillList_9", "fi-er-formplugin"),opName)));
                    args.setCancel(true);
                }
                break;
            case "docontractsign":
                //进行合同签约
                docontractsign(args, getView(), rows, operateKey);
                break;
            case "updateconsign":
                //更新签约信息
                docontractsign(args, getView(), rows, operateKey);
                break;
            default:
                break;
        }

    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        switch (itemKey){
            case "importdts":
                // Errors from IscHelper's existence check are only logged; the click is not
                // cancelled and the user sees no message from this handler.
                try {
                    //判断库里面是否有数据
                    IscHelper.checkExistBefore(this.getView(),true);
                } catch (Exception e) {
                    logger.error("ContractBillList>>>>>itemClick>:失败，原因如下：", e);
                }
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Every message box closing on this list is passed to IscHelper's import confirmation
        // handler; IOException is logged and not shown.
        super.confirmCallBack(evt);
        try {
            IscHelper.importConfirmCallBack(evt, this.getView());
        } catch (IOException e) {
            logger.error("ErAbstractReportList>>>confirmCallBack:失败，失败原因如下：", e);
        }
    }


    //检验暂估单
    private boolean checkCostestimatebill(BeforeDoOperationEventArgs args,IFormView view,ListSelectedRowCollection selectedRows){
       // An empty selection is refused here. Each later rule cancels args itself before returning
       // false, which lets the caller simply return.
       if(selectedRows.size() <= 0){
           view.showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。","ContractBillList_10","fi-er-formplugin"));
           args.setCancel(true);
           return false;
       }else{
           // The primary keys from the row collection are reused by every query and downstream
           // check in this method.
           Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
           QFilter filter = new QFilter("id", "in",primaryKeyValue);
           String selectFields = "company,id,frameworkcontract,enddate,billno";
           DynamicObjectCollection contractDy = QueryServiceHelper.query("er_contractbill",selectFields,new QFilter[]{ filter });
           // Counts non-framework contracts; even one in a mixed selection blocks the push of a
           // cost estimate.
           long frameworkcontract = contractDy.stream().filter(it -> !it.getBoolean(
                    "frameworkcontract")).count();
           if(frameworkcontract > 0){
               args.setCancel(true);
               view.showTipNotification(ResManager.loadKDString("仅框架合同可下推费用暂估单。","ContractBillList_15","fi-er-formplugin"));
               return false;
           }
           //控制是否控制合同截止日期
           Boolean contractdeadlinecontrol = ErStdConfig.getContractDeadlineControl();
           logger.info(">>>>>>>>>>>>>>>>>contractdeadlinecontrol:"+contractdeadlinecontrol);
           // The date check runs only when the configured deadline-control flag is false; when it
           // is true, expired contracts may still push.
           if (!contractdeadlinecontrol) {
               // 根据规则判断合同的期间
               final Date now = TripCommonUtil.strToDate(TripCommonUtil.DateToStr(new Date()), "yyyy-MM-dd");
               final StringBuilder errorbillno = new StringBuilder();
               contractDy.stream().forEach(row -> {
                   // enddate is used without a null check, so every selected contract is expected
                   // to have an end date.
                   Date enddate = TripCommonUtil.strToDate(TripCommonUtil.DateToStr((Date) row.get("enddate")), "yyyy-MM-dd");
                   // Expired bill numbers are joined with leading spaces, so two failures read "
                   // C1 C2" in the message.
                   if (now.after(enddate)) {
                       errorbillno.append(" ").append(row.get("billno"));
                   }
               });
               logger.info(">>>>>>>>>>>>>>>>>contractdeadlinecontrol>>>>errorbillno:"+errorbillno);
               
               if (errorbillno.length() > 0) {
				view.showTipNotification(
						String.format(ResManager.loadKDString("单据编号：%1$s,已超过合同截止日期，不能下推。", "ContractBillList_24",
								"fi-er-formplugin"), errorbillno));
                   args.setCancel(true);
                   return false;
               }
           }

           //下游单据检测
           final String OnWayConditionStatus = "A,B,C,D";
           // Any downstream contract bill from srcsourceid with a status in "A,B,C,D" refuses the
           // push, like the change checks.
           final String selectedProperties = String.join(",","id", "billstatus");
           DynamicObjectCollection prepayBills = QueryServiceHelper.query("er_contractbill",
        		   selectedProperties,
        		   new QFilter[] { new QFilter("srcsourceid", "in", primaryKeyValue), });
           final long count = prepayBills.stream()
                   .filter(prepayBillOnWay -> OnWayConditionStatus.contains(prepayBillOnWay.getString("billstatus")))
                   .count();
           if (count > 0L) {
               this.getView().showTipNotification(ResManager.loadKDString("已存在未完成的下游单据，不允许再推暂估单。","ContractBillList_6","fi-er-formplugin"));
               args.setCancel(true);
               return false;
           }

           //检测是否存在下游单据,逐笔单据
           EntityInfo reimburseInfo = new EntityInfo.Builder().entityName("er_publicreimbursebill").entryName("contractentry").sourceName("contractsid").build();
           // Only status "H" is passed in, so the reimbursement and prepay checks below count
           // downstream bills of that status alone.
           List<String> OnWayCondition = new ArrayList<>();
           OnWayCondition.add("H");
           // The EntityInfo tells ContractUtil where to look: the public reimbursement bill's
           // contractentry rows linked through contractsid.
           if (ContractUtil.getCostestimateHasOnWayBills(primaryKeyValue,reimburseInfo,OnWayCondition) > 0){
               args.setCancel(true);
               view.showTipNotification(ResManager.loadKDString("下游已存在对公报销单，不允许再推暂估单。","ContractBillList_17","fi-er-formplugin"));
               return false;
           }
           //查询下游预付单
           EntityInfo prepayInfo = new EntityInfo.Builder().entityName("er_prepaybill").entryName("expenseentryentity").sourceName("wbsrcbillid").build();
           // The same check on prepay bills, linked through the expense entry's wbsrcbillid field.
           if (ContractUtil.getCostestimateHasOnWayBills(primaryKeyValue,prepayInfo,OnWayCondition) > 0){
               args.setCancel(true);
               view.showTipNotification(ResManager.loadKDString("下游已存在预付单，不允许再推暂估单。","ContractBillList_18","fi-er-formplugin"));
               return false;
           }

       }
       // Reached only when the selection is non-empty and every rule passed; args stays
       // uncancelled.
       return true;
    }

    /**
     * 合同签约
     */
    private void docontractsign(BeforeDoOperationEventArgs args, IFormView view, ListSelectedRowCollection selectedRows, String operateKey) {
        // Distinct ids must number exactly one; both an empty selection and a multi-bill selection
        // give the same tip.
        final Set<Long> collect = selectedRows.stream().map(b -> (Long) b.getPrimaryKeyValue()).collect(Collectors.toSet());
        if (collect.size() > 1 || collect.size() <= 0) {
            view.showTipNotification(ResManager.loadKDString("请选择一条数据进行操作。","ContractBillList_10","fi-er-formplugin"));
            args.setCancel(true);
            return;
        }
        Object[] primaryKeyValue = selectedRows.getPrimaryKeyValues();
        // Only the first primary key is queried, which is safe because the set check above allows
        // a single distinct id.
        QFilter filter = new QFilter("id", "=", primaryKeyValue[0]);
        String selectFields = "id,billno,billstatus,detailtype";
        DynamicObject contractDy = QueryServiceHelper.queryOne("er_contractbill", selectFields, new QFilter[]{filter});
        String formname = ResManager.loadKDString("确认签约信息", "ContractBillList_12", "fi-er-formplugin");
        // Updating sign info requires a contract ledger in status "F", which the message names as
        // in execution. The dialog caption also switches to the update title.
        if ("updateconsign".equals(operateKey)) {
            if (!"F".equals(contractDy.get("billstatus")) || !"biztype_applybill".equals(contractDy.getString("detailtype"))) {
                view.showTipNotification(ResManager.loadKDString("单据类型为“合同台账”，合同状态为“执行中”时才能执行此操作。","ContractBillList_14","fi-er-formplugin"));
                args.setCancel(true);
                return;
            }
            formname = ResManager.loadKDString("更新签约信息", "ContractBillList_13", "fi-er-formplugin");

        } else if ("docontractsign".equals(operateKey)) {
            // Signing requires a contract ledger in status "E", which the message names as
            // approved; the default caption stays "确认签约信息".
            if (!"E".equals(contractDy.get("billstatus")) || !"biztype_applybill".equals(contractDy.getString("detailtype"))) {
                view.showTipNotification(ResManager.loadKDString("单据类型为“合同台账”，合同状态为“审核通过”时才能执行此操作。", "ContractBillList_11", "fi-er-formplugin"));
                args.setCancel(true);
                return;
            }
        }


        // The contract id travels to the sign form as the custom parameter "contractId"; the form
        // id is also used as the callback action id.
        FormShowParameter showParameter = new FormShowParameter();
        Map<String, Object> customParam = new HashMap<>();
        customParam.put("contractId", primaryKeyValue[0]);
        showParameter.setFormId("er_contractsign");
        showParameter.setCustomParams(customParam);
        showParameter.setCaption(formname);
        // closedCallBack matches on "er_contractsign", so the action id here and the check there
        // must stay equal.
        showParameter.setCloseCallBack(new CloseCallBack(this, "er_contractsign"));
        // The form is opened while the operation itself is not cancelled, so both the dialog and
        // the operation proceed.
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        // Only the sign dialog's close is handled; other callbacks go no further than the
        // superclass.
        if (StringUtils.equalsIgnoreCase("er_contractsign", actionId)) {
            Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
            if (returnData != null) {
                // Attachments are synced only when the returned map has both "ok" and
                // "attachmentData"; closing without confirming returns null or lacks them and does
                // nothing.
                if (returnData.containsKey("ok") && returnData.containsKey("attachmentData")) {
                    ContractUtil.synAttachment(this.getView(), returnData);
                }
            }
        }
    }

}
