/*
 * Blocks opening a new bill when the current user's default data is incomplete. preOpenForm acts
 * only for ADDNEW; tips passes the form id and the event to check and cancels the open with any
 * returned message. check reads the defaults built by createNewData for the user and tests
 * company, main position and department. Depending on the cost organization use mode, it then
 * tests either the cost-bearing company or the cost center. It next tests the base currency and,
 * for certain loan and reimbursement bills, the default payee account's currency. It returns the
 * first failure, or null.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErCostCenterUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 新建单据校验当前用户的基本信息插件
 */
public class CheckCurrentUserInfoPlugin extends AbstractFormPlugin {
    private static final Log logger = LogFactory.getLog(CheckCurrentUserInfoPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //检查当前用户的主职位
        if (e.getSource() instanceof FormShowParameter && ((FormShowParameter) e.getSource()).getStatus().equals(OperationStatus.ADDNEW)) {
            tips(Long.valueOf(RequestContext.get().getUserId()), e);
        }

    }

    private void tips(Long userId, PreOpenFormEventArgs e) {
        // The form id decides which later checks apply, because check skips or adds checks by
        // entity type.
        String entityId = ((FormShowParameter)e.getSource()).getFormId();
        String msg = check(userId,entityId,e);
        if (msg != null) {
            e.setCancelMessage(msg);
            e.setCancel(true);
        }
    }

    /**
     * Treats an empty String, a Long equal to 0 and null as missing, while any other object, for
     * example 5L or a non-null DynamicObject, counts as present. A null Long is not an instance of
     * Long, so it reaches the last branch and also counts as missing.
     */
    private static boolean nullJudgement(Object obj) {
        if (obj instanceof String) {
            return obj.toString().isEmpty();
        } else if (obj instanceof Long) {
            return ((Long) obj).compareTo(0L) == 0 ? true : false;
        } else {
            return obj == null;
        }
    }

    public static String check(Long userId, String entityId,PreOpenFormEventArgs preopenform) {
        Map<String, Object> userInfo = CoreBaseBillServiceHelper.createNewData(userId);

        Object companypk = userInfo.get("company");
        if (nullJudgement(companypk)) {
            logger.warn("登录人: {}, 申请人公司为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_3", "fi-er-formplugin");
        }
        if (nullJudgement(userInfo.get("applierpositionstr"))) {
            logger.warn("登录人: {}, 主职位为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("主职位为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_0", "fi-er-formplugin");
        }
        if (nullJudgement(userInfo.get("org"))) {
            logger.warn("登录人: {}, 部门为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("申请人部门为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_2", "fi-er-formplugin");
        }

        // The cast comes after the company passed nullJudgement, so companypk is non-null here.
        Long company = (Long) companypk;
        //报销控制申请单、账户变更单、干系人变更单不做后续校验
        if(ErEntityTypeUtils.isReimCtlApplyBill(entityId) || ErEntityTypeUtils.isAccountChangeBill(entityId) || ErEntityTypeUtils.isStakeholderChangeBill(entityId)) {
            // Reimbursement control applications, account change bills and stakeholder change
            // bills pass once the company, position and department checks succeed.
            return null;
        }
        //费用承担设置
        String orgUseMode = ErCommonUtils.getCostOrgUseMode(company);
        // Mode "0" checks the cost-bearing company in the user defaults, modes "1" and "2" derive
        // it through the cost center of the user's cost department, and any other mode skips this
        // step.
        if (orgUseMode.equals("0")){
            if (nullJudgement(userInfo.get("costcompany"))) {
                logger.warn("登录人: {}, 费用承担公司为空，请联系管理员设置。", RequestContext.get().getUserId());
                return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_4", "fi-er-formplugin");
            }
        } else if(orgUseMode.equals("1") || orgUseMode.equals("2")) {
            DynamicObject cobj = ErCostCenterUtil.getCostCenterByCostDept(ErCommonUtils.getPk(userInfo.get("costdept")));
            if (nullJudgement(cobj)){
                logger.warn("登录人: {}, 成本中心为空，请联系管理员设置。", RequestContext.get().getUserId());
                return ResManager.loadKDString("成本中心为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_9", "fi-er-formplugin");
            }
            // A cost center exists at this point, so a missing result means that cost center has
            // no cost-bearing company, reported with the same message as mode "0".
            DynamicObject costCompanyObj = ErCostCenterUtil.getCostCompanyByCostCenter(cobj);
            if (nullJudgement(costCompanyObj)){
                logger.warn("登录人: {}, 费用承担公司为空，请联系管理员设置。", RequestContext.get().getUserId());
                return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_4", "fi-er-formplugin");
            }
        }

        // 本位币
        if (nullJudgement(userInfo.get("currency"))) {
            logger.warn("登录人: {}, 本位币为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("本位币为空，请联系管理员设置。", "CheckCurrentUserInfoPlugin_5", "fi-er-formplugin");
        }

        // needCheck stays true for desktop bill parameters and for non-bill parameters; only a
        // mobile bill whose bill status is not ADDNEW turns it off, which skips the payee currency
        // check.
        Boolean needCheck = true;

        if(preopenform.getSource() instanceof BillShowParameter){
            needCheck = true;
            if(preopenform.getSource() instanceof MobileBillShowParameter){
                if(!BillOperationStatus.ADDNEW.equals(((MobileBillShowParameter)preopenform.getSource()).getBillStatus())){
                    needCheck = false;
                }
            }
        }
        // 基于收款组织作为结算即收付同组织
        String isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(company);
            // 0-否 1-是(勾选)
        if ("1".equals(isgetaccountcurrency) && needCheck) {
                // 行程申请单根据 isloan 参数判断是否为借款
            if ("er_tripreqbill".equals(entityId) && ((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan") !=null) {
                // The "isloan" custom parameter may arrive as a String, parsed with
                // Boolean.valueOf so only "true" in any letter case yields true, or as a Boolean;
                // any other type leaves it false.
                Boolean isloan = false;
                if(((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan") instanceof String){
                     String strisloan = (String) ((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan");
                     isloan = Boolean.valueOf(strisloan);
                }
                else if(((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan")instanceof  Boolean ) {
                    isloan = (Boolean) ((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan");
                }
                if (isloan) {
                    // A trip request opened as a loan is checked as a daily loan bill, so it
                    // enters the payee currency check below.
                    entityId = "er_dailyloanbill";
                }
            }else if("er_tripreqbill_mob".equals(entityId)){
                // On the mobile trip request the parameter is cast straight to Boolean, and a
                // missing value leaves the entity id unchanged.
                Boolean isloan=(Boolean) ((BillShowParameter)preopenform.getSource()).getCustomParams().get("isloan");
                if (isloan != null && isloan) {
                    entityId = "er_dailyloanbill";
                }
            }
            // The payee currency check covers only daily loan, daily reimbursement and trip
            // reimbursement bills, plus the two grid trip reimbursement forms named here.
            if (ErEntityTypeUtils.isDailyLoanBill(entityId) || ErEntityTypeUtils.isDailyReimburseBill(entityId)||ErEntityTypeUtils.isTripReimburseBill(entityId)||"er_tripreimbill_grid".equals(entityId)||"er_tripreim_grid_mb".equals(entityId)) {
              // 判断申请人默认收款信息是否维护币别，否：提示并阻断
                DynamicObject payer = PayeeServiceHelper.getDefaultAccount(userId);
                // A user with no default payee account passes; only an account that exists but has
                // no currency blocks the open.
                if (payer != null && payer.get("currency") == null) {
                    logger.warn("请先维护申请人默认收款信息的币别。", RequestContext.get().getUserId());
                    return ResManager.loadKDString("请先维护申请人默认收款信息的币别。",
                            "CheckCurrentUserInfoPlugin_6", "fi-er-formplugin");
                }
            }
        }
        // Null means all checks passed, so tips lets the form open.
        return null;
    }
}
