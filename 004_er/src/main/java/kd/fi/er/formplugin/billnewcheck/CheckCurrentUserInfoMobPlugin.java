/*
 * Blocks opening a new mobile bill when the current user's basic setup is incomplete. preOpenForm
 * acts only when the show parameter's status is ADDNEW and passes the user id to check. If check
 * returns a message, the open is cancelled with that message. check runs a fixed sequence: main
 * position, its department, company, the cost-bearing company in mode "0", then base currency. It
 * returns the first failing message, or null when every step passes, and is public static so it
 * can be called outside the form event.
 */
package kd.fi.er.formplugin.billnewcheck;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.StringUtils;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;

/**
 * 新建单据校验当前用户的基本信息插件
 *
 */
public class CheckCurrentUserInfoMobPlugin extends AbstractMobFormPlugin {
    private static final Log logger = LogFactory.getLog(CheckCurrentUserInfoMobPlugin.class);

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        //检查当前用户的主职位
        if (e.getSource() instanceof FormShowParameter && ((FormShowParameter) e.getSource()).getStatus().equals(OperationStatus.ADDNEW)) {
            tips(Long.valueOf(RequestContext.get().getUserId()), e);
        }
    }




    private void tips(Long userId, PreOpenFormEventArgs e) {
        String msg = check(userId);
        if(msg!=null) {
            e.setCancelMessage(msg);
            e.setCancel(true);
        }
    }

    public static String check(Long userId) {
        DynamicObject user = CommonServiceHelper.getUser(userId);
        DynamicObjectCollection userEntrys = user.getDynamicObjectCollection("entryentity");
        // A position counts as main when "ispartjob" is false, so an empty entry list and a list
        // of only part-time jobs fail with the same message.
        if (userEntrys.size() == 0 || userEntrys.stream().filter(c -> !(Boolean) c.get("ispartjob")).count() == 0) {
            logger.warn("登录人: {}, 主职位为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("主职位为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_0", "fi-er-formplugin");
        }
        //判断是否存在多个主职位
        List<DynamicObject> masterJobs = (List)userEntrys.stream().filter(e->!(Boolean) e.get("ispartjob")).collect(Collectors.toList());
        // Exactly one main position is required; two or more are rejected here, so the loop below
        // sees a single entry.
        if(masterJobs.size()>1){
            logger.warn("登录人: {}, 存在多个主职位，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("存在多个主职位，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_1", "fi-er-formplugin");
        }
        //判断是否存在主部门
         DynamicObject dept = null;
        for(DynamicObject userEntry:masterJobs) {
            dept = userEntry.getDynamicObject("dpt");
            if (dept == null || StringUtils.isEmpty(dept.getPkValue())) {
                logger.warn("登录人: {}, 主职位为空，请联系管理员设置。", RequestContext.get().getUserId());
                return ResManager.loadKDString("申请人部门为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_2", "fi-er-formplugin");
            }
            // The loop stops after its first entry, so dept holds that main position's department,
            // and because masterJobs is non-empty here, dept is non-null after the loop.
            break;
        }
        // The company is derived from the department's primary key, and the cost-bearing company
        // below is looked up from the same department.
        Long company = CoreBaseBillServiceHelper.initCompanyByDept((Long)dept.getPkValue());
        if (StringUtils.isEmpty(company)) {
            logger.warn("登录人: {}, 申请人公司为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("申请人公司为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_3", "fi-er-formplugin");
        }

        //费用承担设置
        String orgUseMode = ErCommonUtils.getCostOrgUseMode(company);
        Long costCompany =  CoreBaseBillServiceHelper.getAccountOrgId(false,(Long)dept.getPkValue());
        // The cost-bearing company is validated only when the cost organization use mode is "0";
        // in other modes it is passed to the base currency lookup unchecked.
        if (orgUseMode.equals("0")){
            if(costCompany == null || costCompany == 0l) {
                logger.warn("登录人: {}, 费用承担公司为空，请联系管理员设置。", RequestContext.get().getUserId());
                return ResManager.loadKDString("费用承担公司为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_4", "fi-er-formplugin");
            }
            // A -1 result gets its own message, saying the default cost-bearing company is not an
            // accounting organization, distinct from the null or 0 case.
            if(costCompany == -1l){
                return ResManager.loadKDString("系统设置的默认费用承担公司不是核算组织，请联系管理员设置。", "CheckCurrentUserInfoPlugin_7", "fi-er-formplugin");
            }
        }
        // 本位币
        Long currencyId = BaseCurrencyServiceHelper.getBaseCurrencyId(company, costCompany);
        // Null and 0 both count as no base currency.
        if (currencyId == null||currencyId == 0l) {
            logger.warn("登录人: {}, 本位币为空，请联系管理员设置。", RequestContext.get().getUserId());
            return ResManager.loadKDString("本位币为空，请联系管理员设置。", "CheckCurrentUserInfoMobPlugin_5", "fi-er-formplugin");
        }
        // Null means every check passed, so tips lets the form open.
        return null;
    }
}
