/*
 * Form plugin for the apply-pay bill. On binding, it fills contract or project details from their
 * source records into the expense entry rows, chosen by "detailtype", and drops rows that repeat a
 * number. For bills pushed from an upstream bill, it sets the header amounts from the account
 * entry rows. Edits to a row's original or accumulated prepaid amount, and row deletions,
 * recompute row amounts and header totals. Click and hyperlink handlers open the linked public
 * reimbursement bill or a row's source bill, and a successful "confirmstopreim" operation closes
 * the view.
 */
package kd.fi.er.formplugin.publicbiz.bill.applypay;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.pub.ContractUtil;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.daily.web.AbstractExpenseBaseBillPlugin;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * ApplyPayBillEdit
 * <p>
 * Description:申请付款单界面插件
 *
 */
public class ApplyPayBillEdit extends AbstractExpenseBaseBillPlugin implements ItemClickListener,
        HyperLinkClickListener {

    /**
     * Entity that holds the contract payment items read in afterBindData when the company's
     * relation-contract parameter is not "1".
     */
    private String contract="pmbs_contractpayitem";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "flexpublicreimbillno" has a branch in click; other registered keys fall to the
        // default case.
        this.addClickListeners("flexpublicreimbillno","recsrcbillno");
        //添加分录超链接监听
        EntryGrid contractGrid= (EntryGrid) this.getControl("accountentry");
        // The hyperlink listener is attached only when the "accountentry" grid control exists on
        // the form.
        if(!ObjectUtils.isEmpty(contractGrid)){
            contractGrid.addHyperClickListener(this);
        }
    }

    @Override
    public void click(EventObject evt) {
        // 关联的公务报销单支持打开查看
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "flexpublicreimbillno": {
                // The bill is found by its number, and nothing opens when no public reimbursement
                // bill has that number.
                String publicreimbillno = (String) this.getModel().getValue("publicreimbillno");
                QFilter[] filters = new QFilter[]{new QFilter("billno", "=", publicreimbillno)};
                DynamicObject publicreimBill = QueryServiceHelper.queryOne("er_publicreimbursebill",
                        "id", filters);
                if (publicreimBill == null) {
                    break;
                }
                // The found bill opens by primary key in a new tab of the main page.
                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setFormId("er_publicreimbursebill");
                billShowParameter.setPkId(publicreimBill.getLong("id"));
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);
                break;
            }

            default:
                break;
        }
    }

    /**
     * 分录来源单据编号超链接，打开来源单据
     * @param hyperLinkClickEvent 超链接点击事件
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        int rowIndex = hyperLinkClickEvent.getRowIndex();
        if ("recsrcbillno".equals(hyperLinkClickEvent.getFieldName())) {
            // The source id and source bill type both come from the clicked row and are passed to
            // the shared page helper, which opens that bill.
            long recsrcbillid = (Long)this.getModel().getValue("recsrcbillid", rowIndex);
            String recsrcbilltype = (String)this.getModel().getValue("recsrcbilltype", rowIndex);
            ShowPageUtils.openLinkedForm(Long.valueOf(recsrcbillid), recsrcbilltype, this.getView());
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = this.getModel();
        // Rows to drop are only collected while looping and are deleted together afterwards, so
        // deleting does not shift the indexes the loop is still using.
        List<Integer> deleteIndex = Lists.newArrayList();
        // 添加合同名称、合同金额、已报销金额、可报销金额字段赋值,如有相同合同则删除重复分录
        String detailtype = (String) model.getValue("detailtype");
        Set<String> entrybillno=new HashSet<>();
        DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        if(StringUtils.equalsIgnoreCase(detailtype, "biztype_contract")){
            // The set of contract numbers in the entries becomes the "in" filter of the load
            // below.
            entrybillno = dynamicObjectCollection.stream().map(entry -> (String) entry.get("entrycontractno")).collect(Collectors.toSet());
            // 引入的合同为PM合同或ER合同
            String relationcontract = "0";
            if (model.getValue("company") != null) {
                relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            if ("1".equals(relationcontract)) {
                // When the parameter is "1", ContractUtil fills the rows and returns the indexes
                // of the rows to delete.
                deleteIndex = ContractUtil.loadErContract(model,entrybillno);
            }else {
                String selectPropties = "contract.billno,contract.billname,currency,exchangerate,contract.totaloftaxamount,reimbursedamt,reimbursableamt,contract.signdate";
                DynamicObject[] contractDynamicObjts = BusinessDataServiceHelper.load(contract,selectPropties,
                        new QFilter[]{
                                new QFilter("contract.billno", "in", entrybillno)
                        });
                // A contract number is recorded the first time a row matches a loaded payment
                // item, and later rows with that number are marked for deletion; for rows C1, C2,
                // C1, row 2 is dropped. A row whose number matched nothing is never recorded, so
                // its repeats are kept.
                Set<String> entrycontractFordel=new HashSet<>();
                for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                    if(entrycontractFordel.contains(dynamicObjectCollection.get(i).get("entrycontractno"))){
                        deleteIndex.add(i);
                        continue;
                    }
                    // Every loaded payment item is compared, so when several items carry the same
                    // contract number, the values of the last one are the ones that remain on the
                    // row.
                    for(int j=0;j<contractDynamicObjts.length;j++){
                        if(dynamicObjectCollection.get(i).get("entrycontractno").equals(contractDynamicObjts[j].get("contract.billno"))){
                            entrycontractFordel.add((String) dynamicObjectCollection.get(i).get("entrycontractno"));
                            model.setValue("entrycontractname",contractDynamicObjts[j].get("contract.billname"),i);
                            model.setValue("totalamount",contractDynamicObjts[j].get("contract.totaloftaxamount"),i);
                            model.setValue("expusedamount",contractDynamicObjts[j].get("reimbursedamt"),i);
                            model.setValue("expreimbursableamount",contractDynamicObjts[j].get("reimbursableamt"),i);
                            model.setValue("entrycurrency",contractDynamicObjts[j].get("currency"),i);
                            model.setValue("signingdate",contractDynamicObjts[j].get("contract.signdate"),i);
                        }
                    }
                }
            }

            // All marked rows are deleted in one call.
            model.deleteEntryRows("expenseentryentity",deleteIndex.stream().mapToInt(Integer::intValue).toArray());

        }else if(StringUtils.equalsIgnoreCase(detailtype, "biztype_project")){
            // Project rows are keyed by "entryprojectno" and filled from the matching applied
            // project bills.
            entrybillno = dynamicObjectCollection.stream().map(entry -> (String)entry.get("entryprojectno")).collect(Collectors.toSet());
            DynamicObject[] projectDynamicObjts = BusinessDataServiceHelper.load("er_applyprojectbill","billno,projectnamedesc,acapproveamount, balanceamount, usedamount,currency,bizdate ",
                    new QFilter[]{
                            new QFilter("billno", "in", entrybillno)
                    });
            // Duplicates are handled as for contracts: the first matched project number keeps its
            // row and later rows with that number are marked for deletion.
            Set<String> entryprojectnoFordel=new HashSet<>();
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                if(entryprojectnoFordel.contains(dynamicObjectCollection.get(i).get("entryprojectno"))){
                    deleteIndex.add(i);
                    continue;
                }
                for(int j=0;j<projectDynamicObjts.length;j++){
                    if(dynamicObjectCollection.get(i).get("entryprojectno").equals(projectDynamicObjts[j].get("billno"))){
                        entryprojectnoFordel.add((String) dynamicObjectCollection.get(i).get("entryprojectno"));
                        // The approved amount fills "totalamount", the used amount fills
                        // "expusedamount" and the balance fills "expreimbursableamount".
                        model.setValue("entryprojectname",projectDynamicObjts[j].get("projectnamedesc"),i);
                        model.setValue("totalamount",projectDynamicObjts[j].get("acapproveamount"),i);
                        model.setValue("expusedamount",projectDynamicObjts[j].get("usedamount"),i);
                        model.setValue("expreimbursableamount",projectDynamicObjts[j].get("balanceamount"),i);
                        model.setValue("entrycurrency",projectDynamicObjts[j].get("currency"),i);
                        model.setValue("signingdate",projectDynamicObjts[j].get("bizdate"),i);
                    }
                }
            }
            model.deleteEntryRows("expenseentryentity",deleteIndex.stream().mapToInt(Integer::intValue).toArray());
        }else if(StringUtils.equalsIgnoreCase(detailtype, "biztype_contractestimate")){
            entrybillno = dynamicObjectCollection.stream().map(entry -> (String)entry.get("entrycontractno")).collect(Collectors.toSet());
                // 引入的合同为PM合同或ER合同
            String relationcontract = "0";
            if (model.getValue("company") != null) {
                relationcontract = SystemParamterUtil.getRelationContract((Long) ((DynamicObject) this.getModel().getValue("company")).getPkValue());
            }
            // For contract estimates, rows are filled and deduplicated only when the parameter is
            // "1"; otherwise the rows are left untouched.
            if ("1".equals(relationcontract)) {
                deleteIndex = ContractUtil.loadErContract(model,entrybillno);
                model.deleteEntryRows("expenseentryentity",deleteIndex.stream().mapToInt(Integer::intValue).toArray());
            }

        }
        // 是否下游单据
        boolean isPushBill = this.getModel().getDataEntity().getDataEntityState().isPushChanged();
        // A pushed bill takes its header amounts from the account rows; for "receiveamount" values
        // of 100 and 250, both "loanamount" and "approveamount" become 350.
        if (isPushBill) { // 下游单据,金额逻辑调整且根据单据间的金额联动调整
            DynamicObjectCollection accountentry = model.getDataEntity(true).getDynamicObjectCollection("accountentry");

            // 系统币总金额
            BigDecimal receiveamount = BigDecimal.ZERO;
            for (int i = 0; i < accountentry.size(); i++) {
                receiveamount = receiveamount.add((BigDecimal) accountentry.get(i).get("receiveamount"));
            }
            // The dirty flag is saved and restored so that setting these totals while opening the
            // bill does not count as a user change.
            boolean ischanged = model.getDataChanged();
            model.setValue("loanamount", receiveamount);
            model.setValue("approveamount", receiveamount);
            model.setDataChanged(ischanged);
        }

    }
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        Object propNewValue = valueSet[0].getNewValue();
        IDataModel model = this.getView().getModel();
        // The row index is taken from the first change entry, which is also the only one whose new
        // value is read.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        switch (propName) {
            case "orireceiveamount":
                // 同步累计预付金额
                model.setValue("accapproveamount",(BigDecimal)propNewValue,rowIndex);

                // 汇总各行金额更新表头金额
                BigDecimal receiveamountTotal = AmountChangeUtil.sumAmountBy(model.getDataEntity(true).getDynamicObjectCollection("accountentry"), "receiveamount");
                model.setValue("loanamount", receiveamountTotal);
                break;
            case "accapproveamount":
                // 校验累计预付是否大于原币累计预付
                BigDecimal expenseAmount=(BigDecimal)model.getValue("orireceiveamount", rowIndex);
                // An accumulated prepaid amount larger than the row's original amount is reset to
                // that amount, for example 600 against 500 becomes 500, and the updates below are
                // skipped for the rejected value.
                if(expenseAmount.compareTo((BigDecimal)propNewValue)<0)
                {
                    model.setValue("accapproveamount",expenseAmount, rowIndex);
                    return;
                }
                // 更新累计预付（本位币）
                AmountUtils.refreshCurrAmount(model, (BigDecimal) propNewValue, "accapprovecurramount", "accexchangerate", "accquotetype", rowIndex);

                DynamicObjectCollection dynamicObjectCollection = model.getDataEntity(true).getDynamicObjectCollection("accountentry");
                BigDecimal accapprovecurramountTotal = AmountChangeUtil.sumAmountBy(dynamicObjectCollection, "accapprovecurramount");
                // The header "approveamount" is the sum of the local-currency accumulated prepaid
                // amounts across all rows.
                model.setValue("approveamount", accapprovecurramountTotal);
                // 更新累计预付原币未付款=累计预付原币金额-累计预付原币已付款
                BigDecimal oriaccpayedamount=(BigDecimal)model.getValue("oriaccpayedamount", rowIndex);
                // The original unpaid amount is the accumulated amount minus the original amount
                // already paid; 500 minus 200 leaves 300.
                oriaccpayedamount=((BigDecimal)propNewValue).subtract(oriaccpayedamount);
                model.setValue("oriaccnotpayamount",oriaccpayedamount, rowIndex);
                //更新累计预付（本位币）未付款=累计预付（本位币）-累计预付（本位币）已付款
                BigDecimal accpayedamount = (BigDecimal)model.getValue("accpayedamount", rowIndex);
                // The local-currency accumulated prepaid amount is read back after the refresh, so
                // this difference uses the new value.
                accpayedamount = ((BigDecimal)model.getValue("accapprovecurramount", rowIndex)).subtract(accpayedamount);
                model.setValue("accnotpayamount",accpayedamount, rowIndex);

                //更新未付款（各行“累计预付（本位币）未付款”之和）
                BigDecimal accnotpayamount = AmountChangeUtil.sumAmountBy(dynamicObjectCollection, "accnotpayamount");
                // The header "notpayamount" is the sum of every row's local-currency unpaid
                // amount.
                model.setValue("notpayamount", accnotpayamount);

                break;
            default:
                break;
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        // Only deletions from "accountentry" change the header totals.
        if (e.getEntryProp().getName().equals("accountentry")) {
            DynamicObjectCollection accountEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry");

            // 删除分录后重新汇总表头金额
            BigDecimal receiveamountTotal = AmountChangeUtil.sumAmountBy(this.getModel().getDataEntity(true).getDynamicObjectCollection("accountentry"), "receiveamount");
            this.getModel().setValue("loanamount", receiveamountTotal);

            // 删除分录更新累计预付（本位币）
            BigDecimal accapprovecurramountTotal = AmountChangeUtil.sumAmountBy(accountEntry, "accapprovecurramount");
            this.getModel().setValue("approveamount", accapprovecurramountTotal);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String opKey = e.getOperateKey();
        switch (opKey) {
            case "confirmstopreim":
                OperationResult opResult = e.getOperationResult();
                // The view is closed only after "confirmstopreim" succeeds; a failed operation
                // leaves it open.
                if (opResult.isSuccess()) {
                    this.getView().close();
                }
            default:
        }
    }
}
