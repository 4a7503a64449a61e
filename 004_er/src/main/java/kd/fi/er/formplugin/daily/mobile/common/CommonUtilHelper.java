/*
 * Static helpers shared by the mobile daily forms. One builds the data-permission filter for
 * viewing an entity, falling back to resolving the app id from the form configuration when the
 * show parameter lacks one. One checks whether a user is in charge of a department. One writes the
 * formatted write-off total into a label using the bill currency's symbol and precision, and may
 * refresh the visibility of the write-off area.
 */
package kd.fi.er.formplugin.daily.mobile.common;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.PermissionFilterUtil;
import kd.bos.form.IFormView;
import kd.bos.form.control.Label;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ITimeService;
import kd.bos.service.IUserService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.utils.AmountFormatsUtil;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.formplugin.mobile.ErReimburseUpRequestMobPlugin;

/**
 * @Description: 工具类
 */
public class CommonUtilHelper {

    /**
     * 描述：调用新权限方法，获取数据权限Filter
     * @param entityName billtypeid
     */
    public static  QFilter getSpecialDataPermissionFilter(IFormView view,String entityName){
        ITimeService timeService = view.getService(ITimeService.class);
        IUserService userService = view.getService(IUserService.class);
        String appId=view.getFormShowParameter().getAppId();
        // When the show parameter carries no app id, the app number from the form configuration is
        // turned into an id through BizAppServiceHelp.
        if(StringUtils.isEmpty(appId)){
            String appNum = view.getFormShowParameter().getFormConfig().getAppId();
            appId=BizAppServiceHelp.getAppIdByAppNumber(appNum);
        }

        // The filter is built for the "view" permission item, using the view's own time and user
        // services.
        return PermissionFilterUtil.getSpecialDataPermissionFilter(appId,entityName,"view",timeService, userService);
    }

    /**
     * 该人员是否是该部门负责人
     */
    public static boolean isDeptAdmin(Long deptId, Long userId) {

        // Returns true when a bos_user record with this id has an entry whose department is deptId
        // and whose in-charge flag is true.
        return QueryServiceHelper.exists("bos_user",
                new QFilter[] {
                        QFilter.of("id=? and entryentity.dpt.id=? and entryentity.isincharge=?",new Object[]{
                                userId,deptId,true
                        } )});
    }

    /**
     * 核销金额合计
     */
    public static void setWriteOffAmountLable(IDataModel model, IFormView view, boolean... del) {

        DynamicObject companyCurrencyDO=model.getDataEntity().getDynamicObject("currency");
        // Without a bill currency there is no symbol or precision to format with, so the label is
        // left as it is.
        if(companyCurrencyDO==null){
            return;
        }
        CurrencyBO currencyBO = new  CurrencyBO((Long)companyCurrencyDO.getPkValue());
        String symbol = currencyBO.getSymbol();

        BigDecimal totalAmount = AmountUtils.getEntryAmount(model, "writeoffmoney", "curraccloanamount");
        Label totalControl = (Label)view.getControl("label_writeoff_account");
        // When the form has no label_writeoff_account control, nothing is updated, and this
        // includes the writeoffmoney refresh below.
        if (totalControl != null) {
            //计算后要进行格式化
            totalControl.setText(AmountFormatsUtil.getLabelAmountAfterFormat(symbol, totalAmount, currencyBO.getPrecision()));
            view.updateView("writeoffmoney");

            // Write-off visibility is refreshed only on a mobile bill view, and only when del is
            // omitted or is a single true. Passing false, or more than one value, skips the
            // refresh.
            if(view instanceof MobileBillView
                    && (del.length==0 || (del.length==1 && del[0])) ){ //未传参或传入true时处理
                ErReimburseUpRequestMobPlugin.hiddenOrShowWriteOff(model, view,false);
            }

        }
    }
}
