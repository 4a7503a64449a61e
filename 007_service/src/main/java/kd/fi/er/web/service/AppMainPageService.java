/*
 * Builds the "my expenses" card for the expense app's main page for the current user. It reads
 * three figures through CommonServiceHelper (the count of trip requests not yet reimbursed, the
 * outstanding travel reimbursement amount and the daily reimbursement amount not yet received) and
 * formats each as display text. It then pairs each figure with a mobile list link and returns an
 * AppPageModel holding three rows in that order. The class keeps no state besides its logger.
 */
package kd.fi.er.web.service;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.servicehelper.BaseCurrencyServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.web.mode.AppDataListModel;
import kd.fi.er.web.mode.AppPageModel;

/**
 * 单据应用主页_web/app动态配置
 */
public class AppMainPageService {

    public final static Log logger = LogFactory.getLog(AppMainPageService.class);

    /**
     * Every row uses this link type together with its path.
     */
    private static final String LINK_TYPE = "webview";

    /**
     * 单据应用主页获取待报销、待收款数据
     */
    public AppPageModel getMainAppData() {

        // 当前用户
        Long currentUserID = CommonServiceHelper.getCurrentUserID();
        logger.info("the operator : " + currentUserID);
        // 出差申请单
        Map<String, Object> countMap = CommonServiceHelper.getNotReimburseCountUsedByEmPage(currentUserID);
        // The count map must hold an Integer under this key, since the value is cast and then
        // unboxed to int.
        int tripNotReimburseCount = (Integer) countMap.get("tripNotReimburseCount");
        logger.info("the travel request : " + tripNotReimburseCount);

        // 出差报销单
        BigDecimal amount = CommonServiceHelper.getTripReimburseOutStandingAmount(currentUserID);
        logger.info("the travel reimbursement :" + amount);
        // 日常报销单
        BigDecimal notArrivedBankAmount = CommonServiceHelper.getReceivableInDailyReimburse(currentUserID);
        logger.info("the expense reimbursement :" + notArrivedBankAmount);

        // The count is joined to the localized unit word with no separator, so a count of 3
        // becomes "3" followed directly by the unit.
        String tripNotReimburseCountStr = String.format("%1$s%2$s", tripNotReimburseCount, ResManager.loadKDString("笔", "ErCloudAppMainPageOpenApi_1", "fi-er-webapi"));
        // Plain toString is the fallback used when no base currency is found, so 120.50 is shown
        // without a symbol.
        String amountStr = amount.toString();
        String notArrivedBankAmountStr = notArrivedBankAmount.toString();
        // 基础币种
        DynamicObject currency = BaseCurrencyServiceHelper.getBaseCurrencyObject(RequestContext.get().getOrgId());
        if (currency != null) {
            // The currency's primary key is cast to Long to build the CurrencyBO used for symbol
            // formatting.
            amountStr = ErCommonUtils.getMoneyStringWithSymbol(amount, new CurrencyBO((Long) currency.getPkValue()));
            notArrivedBankAmountStr = ErCommonUtils.getMoneyStringWithSymbol(notArrivedBankAmount, new CurrencyBO((Long) currency.getPkValue()));
        }

        // All three links share the domain context URL plus the mobile page, and their query
        // strings select the form, the bill form and the list type.
        String linkUrl = UrlService.getDomainContextUrl() + "/mobile.html";
        // tabKey=noReimburse opens the not-yet-reimbursed tab, matching the count shown in this
        // row.
        String travelApplyPath = linkUrl + "?form=er_tripreqlisttemplate&billFormId=er_tripreqbill&type=mobilelist&tabKey=noReimburse";
        String travelReimbursementPath = linkUrl + "?form=er_billtemplate&billFormId=er_tripreimbursebill&type=mobilelist";
        String expenseReimbursementPath = linkUrl + "?form=er_reimbursebill_moblist&billFormId=er_dailyreimbursebill&type=mobilelist";
        logger.info(String.format("travelApplyPath: %s, travelReimbursementPath: %s, expenseReimbursementPath: %s", travelApplyPath, travelReimbursementPath, expenseReimbursementPath));
        AppPageModel pageModel = new AppPageModel();
        pageModel.setCardTitle(ResManager.loadKDString("我的费用", "ErCloudAppMainPageOpenApi_0", "fi-er-webapi"));

        //待报销单据(出差申请)
        pageModel.addDataListMode(new AppDataListModel(ResManager.loadKDString("待报销(出差申请)", "ErCloudAppMainPageOpenApi_2", "fi-er-webapi"), tripNotReimburseCountStr, null, null, LINK_TYPE, travelApplyPath, null, null));
        //待收款单据(差旅报销)
        pageModel.addDataListMode(new AppDataListModel(ResManager.loadKDString("待收款(差旅报销)", "ErCloudAppMainPageOpenApi_3", "fi-er-webapi"), amountStr, null, null, LINK_TYPE, travelReimbursementPath, null, null));
        //待收款单据(费用报销)
        pageModel.addDataListMode(new AppDataListModel(ResManager.loadKDString("待收款(费用报销)", "ErCloudAppMainPageOpenApi_4", "fi-er-webapi"), notArrivedBankAmountStr, null, null, LINK_TYPE, expenseReimbursementPath, null, null));

        return pageModel;
    }


}
