/*
 * Loan bill plugin. New bills get a repayment date computed from the model. Clicking an
 * applybillno link in the expense grid opens the matching er_dailyapplybill. When the first
 * expense row's item changes and the description is blank, the item's reimbursediscription is
 * copied into it. isadvance is recomputed from the account entry payer types whenever payertype
 * changes and before every save or submit.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.common.PayerTypeEnum;
import kd.fi.er.common.ShowPageUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description :借款单插件类
 */
public class LoanBiillAdvancePlugin extends AbstractBillPlugIn implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //给项目添加超链接事件
        EntryGrid entryentity = this.getView().getControl("expenseentryentity");
        // Without this registration, hyperLinkClick would receive no clicks from the expense grid.
        entryentity.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 计算还款日期
        refreshRepaymentDate();
    }

    /**
     * 刷新还款日期
     */
    private void refreshRepaymentDate() {
        // The date is computed from the whole model, so it reflects whatever the new bill holds at
        // creation.
        getModel().setValue("repaymentdate", CoreBaseBillServiceHelper.computeRepaymentDate(this.getModel()));
    }

    /**
     * 超链接点击事件，点击关联申请单
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String key = hyperLinkClickEvent.getFieldName();
        if ("applybillno".equals(key)) {
            int index = hyperLinkClickEvent.getRowIndex();
            String applybillno = (String) this.getModel().getValue("applybillno", index);
            // "0" is treated as no linked application, so nothing opens.
            if ("0".equals(applybillno))
                return;
            QFilter[] filters = new QFilter[]{new QFilter("billno", "=", applybillno)};
            // Only the id is read; when no application has that bill number, queryOne yields null
            // and no form opens.
            DynamicObject dailyloanbill = QueryServiceHelper.queryOne("er_dailyapplybill", "id", filters);
            if (dailyloanbill != null) {
                Object pkValue = dailyloanbill.get("id");
                ShowPageUtils.openLinkedForm(pkValue, "er_dailyapplybill", this.getView());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();

        switch (propName) {
            case "payertype":
                // 判断是否可预借，付款方类型中包含本人付款之外的类型，可预借
                setAdvanceTypeByAccPayerType();

                break;
            case "expenseitem":
                ChangeData[] valueSet = e.getChangeSet();
                Object propValue = valueSet[0].getNewValue();
                int rowIndex = valueSet[0].getRowIndex();
                String description = (String) this.getModel().getValue("description");
                // Any non-blank description is kept and never overwritten by the expense item.
                if (!StringUtils.isEmpty(description) && !StringUtils.isBlank(description)) {
                    //若用途无数据，取费用用途填入
                    break;
                }
                if (propValue == null) {
                    break;
                }
                // Only the first expense row's item feeds the description.
                if (rowIndex != 0) {
                    break;
                }
                // The new value is the selected expense item record, and its reimbursediscription
                // becomes the header description.
                String reimburseDiscription = ((DynamicObject) propValue).getString("reimbursediscription");
                this.getModel().setValue("description", reimburseDiscription);

                break;
        }
    }

    /**
     * 付款方类型，本人付款之外的类型可预借
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The event source is cast to FormOperate to read the operation key; only save and submit
        // recompute the flag.
        FormOperate formOperate = (FormOperate) args.getSource();
        String operateKey = formOperate.getOperateKey();

        switch (operateKey) {
            case "save":
            case "submit":
                /* 每次保存或提交的时候，基于收款信息页签中的付款方类型，动态修改是否可预借 */
                // 判断是否可预借，付款方类型中包含本人付款之外的类型，可预借
                setAdvanceTypeByAccPayerType();
                break;
        }
    }

    /**
     * 判断是否可预借，付款方类型中包含本人付款之外的类型，可预借
     */
    private void setAdvanceTypeByAccPayerType() {
        DynamicObject dataEntity = getModel().getDataEntity(true);
        DynamicObjectCollection accountEntrys = dataEntity.getDynamicObjectCollection("accountentry");

        /* 判断是否可预借，付款方类型中包含本人付款之外的类型，可预借 */
        Set<String> payerTypeSet = new HashSet<>();
        // The set is seeded with the PAYER and OTHER types, and its size after seeding is the
        // baseline. Only a payer type outside these two can grow the set.
        payerTypeSet.add(PayerTypeEnum.PAYER.getType());
        payerTypeSet.add(PayerTypeEnum.OTHER.getType());
        int noAdvanceLength = payerTypeSet.size();
        for (DynamicObject accEntry : accountEntrys) {
            String payerType = accEntry.getString("payertype");// 付款方类型（枚举值）
            if (payerType != null) {
                payerTypeSet.add(payerType);
            }
        }
        // Worked example: rows with PAYER, OTHER and a third type X give size 3 against a baseline
        // of 2, so isadvance is true. Rows using only the seeded types, rows with null types, or
        // no rows at all leave it false.
        if (payerTypeSet.size() > noAdvanceLength) {
            getModel().setValue("isadvance", true);// 可预借
        } else {
            getModel().setValue("isadvance", false);// 不可预借
        }
    }

}
