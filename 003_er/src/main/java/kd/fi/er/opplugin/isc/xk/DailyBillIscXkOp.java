/*
 * Checks expense bills whose company has the integration parameter read by
 * SystemParamterUtil.isIscXk switched on, and rejects bills whose payment rows break the
 * integration rules. initialize records the bill entity name. onPreparePropertys and
 * getVaildateStr use that name to pick the payment entry collection and the rules that apply. The
 * validator added in onAddValidators looks up the parameter per bill and reports the message
 * getVaildateStr returns, so bills of companies without the parameter pass untouched.
 */
package kd.fi.er.opplugin.isc.xk;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 星空集成校验
 */
public class DailyBillIscXkOp extends AbstractOperationServicePlugIn {

    /**
     * Bill entity name set in initialize. It stays null when the operation's entity type is not a
     * BillEntityType, and every type test below reads it.
     */
    private String entityNumber;

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        IDataEntityType entityType = billEntityType;
        BillEntityType mainType = null;
        if (entityType instanceof BillEntityType) {
            mainType = (BillEntityType) entityType;
        }
        if (mainType != null) {
            entityNumber = mainType.getName();
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // The fields are loaded for every bill, since the validator decides per bill from the
        // bill's company.
        List<String> fieldKeys = e.getFieldKeys();
        // Repayment bills keep their payment rows in repaymententry and every other type uses
        // accountentry. accountcurrency and paymode are then read from whichever collection was
        // chosen.
        if (ErEntityTypeUtils.isRepaymentBill(entityNumber)) {
            fieldKeys.add("repaymententry");
        } else {
            fieldKeys.add("accountentry");
        }
        fieldKeys.add("accountcurrency");
        fieldKeys.add("paymode");
        // Trip request and daily loan bills also need their detail rows and detail currencies for
        // the currency match in getVaildateStr.
        if (ErEntityTypeUtils.isTripReqBill(entityNumber)) {
            fieldKeys.add("tripentry");
            fieldKeys.add("tripcurrency");
        }
        if (ErEntityTypeUtils.isDailyLoanBill(entityNumber)) {
            fieldKeys.add("expenseentryentity");
            fieldKeys.add("entrycurrency");
        }
        fieldKeys.add("company");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                ExtendedDataEntity[] billEntitys = getDataEntities();

                for (ExtendedDataEntity billEntity : billEntitys) {
                    DynamicObject bill = billEntity.getDataEntity();
                    // The parameter is looked up by this bill's company key, so bills of different
                    // companies in one batch can be judged differently.
                    boolean isIscXk = SystemParamterUtil.isIscXk(ErCommonUtils.getPk(bill.get("company")));
                    if (isIscXk) {
                        String vaildateStr = getVaildateStr(bill);
                        if (StringUtils.isNotBlank(vaildateStr)) {
                            this.addErrorMessage(billEntity, vaildateStr);
                        }
                    }
                }
            }

        });
    }

    /**
     * Returns the first broken rule's message, or an empty string when the bill passes. Trip
     * request and daily loan bills need one payment row whose currency matches the detail
     * currency. The three reimbursement types need one currency and one payment mode across rows,
     * and repayment bills need one currency.
     */
    private String getVaildateStr(DynamicObject bill) {
        String vaildateStr = "";
        // 收款信息
        DynamicObjectCollection entrys = null;
        if (ErEntityTypeUtils.isRepaymentBill(entityNumber)) {
            entrys = bill.getDynamicObjectCollection("repaymententry");
        } else {
            entrys = bill.getDynamicObjectCollection("accountentry");
        }

        if (entrys == null || entrys.isEmpty() || entrys.size() < 1) {
            return vaildateStr;
        }

        // 收款明细币别
        Set<Long> accCurrencyIdSet = this.getDOIdSet(entrys, "accountcurrency");
        // When no payment row has a currency, every rule below is skipped, including the one-row
        // rule.
        if (accCurrencyIdSet == null || accCurrencyIdSet.size() < 1) {
            return vaildateStr;
        }

        // 出差申请单
        if (ErEntityTypeUtils.isTripReqBill(entityNumber)) {
            // 收款信息只能填写一行
            if (entrys.size() > 1) {
                return ResManager.loadKDString(
                        "申请人公司设置系统参数“与星空集成”为是，收款信息只允许填写一行，不允许多行。",
                        "DailyBillIscXkOp_0", "fi-er-opplugin");
            }

            // 借款明细币别
            Set<Long> reqCurrencyIdSet = this.getDOIdSet(bill.getDynamicObjectCollection("tripentry"), "tripcurrency");
            // 借款明细币别必须与收款明细币别相同
            if (reqCurrencyIdSet != null && reqCurrencyIdSet.size() > 1) {
                return ResManager.loadKDString("借款明细币别必须与收款明细币别必须相同。", "DailyBillIscXkOp_1",
                        "fi-er-opplugin");
            }
            // 借款明细币别必须与收款明细币别相同
            if (reqCurrencyIdSet != null && reqCurrencyIdSet.size() == 1 && reqCurrencyIdSet.addAll(accCurrencyIdSet)) {
                // addAll returns true only when the payment set holds a currency missing from the
                // one-element detail set. For example, detail {7} with payment {9} fails, while
                // payment {7} leaves the set unchanged and passes. Detail rows without any
                // currency give an empty set and skip both checks.
                return ResManager.loadKDString("借款明细币别必须与收款明细币别必须相同。", "DailyBillIscXkOp_1",
                        "fi-er-opplugin");
            }
        }

        // 日常借款单
        if (ErEntityTypeUtils.isDailyLoanBill(entityNumber)) {
            // 收款信息只能填写一行
            if (entrys.size() > 1) {
                return ResManager.loadKDString(
                        "申请人公司设置系统参数“与星空集成”为是，收款信息只允许填写一行，不允许多行。",
                        "DailyBillIscXkOp_0", "fi-er-opplugin");
            }

            // 借款明细币别
            Set<Long> loanCurrencyIdSet = this.getDOIdSet(bill.getDynamicObjectCollection("expenseentryentity"),
                    "entrycurrency");
            // 借款明细币别必须与收款明细币别相同
            if (loanCurrencyIdSet != null && loanCurrencyIdSet.size() > 1) {
                return ResManager.loadKDString("借款明细币别必须与收款明细币别必须相同。", "DailyBillIscXkOp_1",
                        "fi-er-opplugin");
            }
            // 借款明细币别必须与收款明细币别相同
            if (loanCurrencyIdSet != null && loanCurrencyIdSet.size() == 1 && loanCurrencyIdSet.addAll(accCurrencyIdSet)) {
                // Same test as for trip requests: loan currency {5} with payment {5} passes, and
                // with payment {6} it fails.
                return ResManager.loadKDString("借款明细币别必须与收款明细币别必须相同。", "DailyBillIscXkOp_1",
                        "fi-er-opplugin");
            }
        }

        // 日常报销单/对公报销单/差旅费报销单
        if (ErEntityTypeUtils.isDailyReimburseBill(entityNumber)
                || ErEntityTypeUtils.isPublicReimburseBill(entityNumber)
                || ErEntityTypeUtils.isTripReimburseBill(entityNumber)) {
            // 收款明细币别
            if (accCurrencyIdSet.size() > 1) {
                return ResManager.loadKDString("收款明细币别必须相同。", "DailyBillIscXkOp_2",
                        "fi-er-opplugin");
            }

            // 收款明细支付方式
            Set<Long> accPayModeIdSet = this.getDOIdSet(entrys, "paymode");
            // getDOIdSet drops rows with no payment mode, so one mode plus blank rows still
            // passes.
            if (accPayModeIdSet.size() > 1) {
                return ResManager.loadKDString("收款明细支付方式必须相同。", "DailyBillIscXkOp_4",
                        "fi-er-opplugin");
            }
        }

        // 还款单
        if (ErEntityTypeUtils.isRepaymentBill(entityNumber)) {
            // 还款明细币别
            if (accCurrencyIdSet.size() > 1) {
                return ResManager.loadKDString("还款明细币别必须相同。", "DailyBillIscXkOp_3",
                        "fi-er-opplugin");
            }
        }

        return vaildateStr;
    }

    // 单据体字段取值到Set
    @SuppressWarnings("unchecked")
    private Set<Long> getDOIdSet(DynamicObjectCollection entrys, String propName) {
        // Collects the primary keys referenced by propName across the rows, skipping rows with no
        // reference. Repeated keys collapse, so currencies 1, 1, 2 give a set of size 2.
        return entrys.stream()
                .filter(v -> v.getDynamicObject(propName) != null)
                .map(v -> (Long) v.getDynamicObject(propName).getPkValue())
                .collect(Collectors.toSet());
    }

}
