/*
 * Checks trip reimbursement quota rules for each bill given to the validator. A bill is skipped
 * when it has no parameter-setting company or that company has quota control turned off. Otherwise
 * every expense line of every trip entry is checked: its control type must be allowed by the
 * company's bill lists, and it must have a single traveler or a control department and an accepted
 * expense date. An optional extension service can stop further checking for configured entity
 * types. Only when no line failed are the quotas computed, and their messages are reported as
 * errors or warnings depending on company settings and client.
 */
package kd.fi.er.validator.amount.control;

import java.time.LocalDate;
import java.time.Month;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.daily.service.ReimburseAmountControlService;
import kd.fi.er.business.daily.service.model.ReimburseAmountControlResultBO;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.reimamountctl.utils.TripReimQuotaValidate;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class TripReimAmountControlValidate extends AbstractValidator {

    private static final Log log = LogFactory.getLog(TripReimAmountControlValidate.class);

    @Override
    public void validate() {
        for( ExtendedDataEntity extendedDataEntity : getDataEntities() ){
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // The parameter-setting company decides every later setting (quota switch, control
            // lists, cross-year rules, limit control type), so a bill without one is not checked
            // at all.
            DynamicObject parameterSettingCompanyDO = ReimburseControlUtils.getParameterSettingCompany( dataEntity );
            if ( parameterSettingCompanyDO == null ) {
                continue;
            }

            //  是否启用报销额度控制
            Long parameterSettingCompanyId = ErCommonUtils.getPk(parameterSettingCompanyDO);
            boolean isControl = SystemParamterUtil.isEnableReimburseControlByCompany( parameterSettingCompanyId );
            if ( !isControl ) {
                continue;
            }

            String ctrlCompanyName = ReimburseControlUtils.getPersonReimCtlCompanyField() ;
            // The control-company field is only required when the bill type actually defines it;
            // the error names the field by its localized display name and skips this bill.
            if ( dataEntity.getDynamicObjectType( ).getProperties( ).get( ctrlCompanyName ) != null) {
                if ( dataEntity.get( ctrlCompanyName ) == null ) {
                    String reimCompanyAlias = dataEntity.getDataEntityType( ).getProperties( ).get( ctrlCompanyName ).getDisplayName( ).getLocaleValue( );
                    addFatalErrorMessage( extendedDataEntity, String.format( "%1$s%2$s", reimCompanyAlias, ResManager.loadKDString( "不能为空", "TripReimAmountControlValidate_0",
                            "fi-er-opplugin", new Object[ 0 ] ) ) );
                    continue;
                }
            }

            // Both lists are read once per bill and reused for every expense line below; a line's
            // control type is accepted only when the matching list contains "2".
            List< String > empCltList = SystemParamterUtil.getEmpCltBillList(parameterSettingCompanyId);
            List< String > deptCltList = SystemParamterUtil.getDeptCltBillList(parameterSettingCompanyId);

            // The cross-year flag and deadline month are also per company and only take effect in
            // the date checks near the end of the line loop.
            boolean allowOverYear = ReimburseControlUtils.isAllowPreviousYear(parameterSettingCompanyId);
            Month maxMonth = ReimburseControlUtils.deadlineMonthOfAllowPreviousYes(parameterSettingCompanyId);

            DynamicObjectCollection tripEntrys = dataEntity.getDynamicObjectCollection("tripentry"); // 差旅分录
            // A bill with no trip entries has nothing to check and never reaches the quota
            // calculation.
            if ( tripEntrys == null || tripEntrys.size( ) <= 0 ) {
                continue;
            }
            // Cleared by any failed line check; the quota calculation at the end runs only while
            // it stays true.
            boolean iscontinueValidate = true;
            for(int i = 0; i < tripEntrys.size(); i++){
                DynamicObject tripEntry = tripEntrys.get(i);

                DynamicObjectCollection entryEntrys = tripEntry.getDynamicObjectCollection("entryentity");
                if (entryEntrys == null || entryEntrys.size( ) <= 0){
                    continue;
                }

                for(int j = 0; j < entryEntrys.size(); j++){
                    DynamicObject entry = entryEntrys.get(j);
                    DynamicObject entryExpenseitem = entry.getDynamicObject("travelexpenseitem");
                    if( entryExpenseitem == null ){
                        // A line without an expense item blocks the quota calculation but adds no
                        // message, and the loop moves on to the next line instead of breaking.
                        iscontinueValidate = false;
                        continue;
                    }
                    //差旅开关
                    String isreimburseamountctl = entryExpenseitem.getString("isreimburseamountctl");
                    // "0" turns control off for this item; "1" means personal control and "2"
                    // department control, and each gets its own checks below.
                    if( "0".equals(isreimburseamountctl) ){
                        continue;
                    }
                    // 费用项目额度控制类型： 1 个人额度控制、 2 部门额度控制
                    if ( "1".equals(isreimburseamountctl) && !empCltList.contains("2") ) {
                        iscontinueValidate = false;
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("差旅报销单不在个人额度控制范围中，不允许选择个人额度控制的费用项目。", "TripReimAmountControlValidate_1", "fi-er-opplugin", new Object[0]));
                        // Each break leaves only the current trip entry's line loop, so later trip
                        // entries are still checked and one bill can collect one message per trip
                        // entry.
                        break;
                    }

                    DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");   // 出差人

                    // Personal control needs exactly one traveler; an empty or missing traveler
                    // collection fails the same way as several travelers.
                    if( "1".equals(isreimburseamountctl) && ( travelers == null || travelers.size() != 1 ) ){
                        iscontinueValidate = false;
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("不支持多出差人的个人额度控制，请重新选择单个出差人。", "TripReimAmountControlValidate_2", "fi-er-opplugin", new Object[0]));
                        break;
                    }

                    if ( "2".equals(isreimburseamountctl) && !deptCltList.contains("2") ){
                        iscontinueValidate = false;
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("差旅报销单不在部门额度控制范围中，不允许选择部门额度控制的费用项目。", "TripReimAmountControlValidate_3", "fi-er-opplugin", new Object[0]));
                        break;
                    }

                    DynamicObject ctrlDept = entry.getDynamicObject("travelquotactldept");   // 额度控制部门
                    if( "2".equals(isreimburseamountctl) && ctrlDept == null ){
                        iscontinueValidate = false;
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("部门额度控制的费用项目，额度控制部门不允许为空。", "TripReimAmountControlValidate_4", "fi-er-opplugin", new Object[0]));
                        break;
                    }

                    // The expense date also serves as the expense month, which the year checks
                    // below compare with the current date.
                    LocalDate happenDate = ErCommonUtils.getLocalDateFromDate(entry.getDate("travelhappendate"));

                    if (happenDate == null) {
                        iscontinueValidate = false;
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("费用归属月份不允许为空。", "TripReimAmountControlValidate_5", "fi-er-opplugin", new Object[0]));
                        break;
                    }

                    LocalDate currentLocalDate = ReimburseControlUtils.currentLocalDate();
                    // Without cross-year permission, any year before the current one is rejected;
                    // with it, only last year is limited by the deadline month.
                    if ( !allowOverYear ) {
                        if (happenDate.getYear() < currentLocalDate.getYear()) {
                            iscontinueValidate = false;
                            addErrorMessage(extendedDataEntity, ResManager.loadKDString("额度不允许跨年报销，请修改费用归属月份。", "TripReimAmountControlValidate_6", "fi-er-opplugin", new Object[0]));
                            break;
                        }
                    } else if ( allowOverYear ){
                        // Example: deadline month 3 and today 2024-05-10 rejects a 2023 expense
                        // because 5 > 3; on 2024-02-10 the same expense passes because 2 <= 3.
                        if ((happenDate.getYear() == currentLocalDate.getYear() - 1) && ( currentLocalDate.getMonthValue() > maxMonth.getValue() ) ) {
                            iscontinueValidate = false;
                            addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("不允许在截止月份（%d月）后报销跨年额度，请修改费用归属月份。", "TripReimAmountControlValidate_7", "fi-er-opplugin", new Object[0]),maxMonth.getValue() ));
                            break;
                        }
                    }
                    // Runs in both branches, so even with cross-year permission an expense two or
                    // more years back fails: in 2024, a 2022 date fails because 2022 <= 2022.
                    if (happenDate.getYear() <= (currentLocalDate.getYear() - 2)) {
                        iscontinueValidate = false;
                        addErrorMessage(extendedDataEntity, ResManager.loadKDString("费用归属月份在两年前, 不允许报销, 请修改费用归属月份。", "TripReimAmountControlValidate_8", "fi-er-opplugin", new Object[0]));
                        break;
                    }
                }
            }

            String tripEntityTypes = ErStdConfig.get("trip.iscontinueValidate.entityType");
            // The config value is matched by substring against the bill's entity type name; "none"
            // or a missing value disables the extension hook.
            if (tripEntityTypes != null && !"none".equals(tripEntityTypes)) {
                String billEntityType = dataEntity.getDataEntityType().getName();
                if (tripEntityTypes.contains(billEntityType)){
                    Object invokeExtService = ErExpandServiceFacade.get().invokeExtService("ext.service.er.amountControl", "amountControl", new Object[]{ dataEntity }, new Class[]{ DynamicObject.class });
                    // A result of "-1" is ignored; only Boolean.FALSE stops this bill, and it does
                    // so without adding a message. Any other result lets checking go on.
                    if( !"-1".equals(invokeExtService)){
                        if( Boolean.FALSE.equals(invokeExtService) ){
                            iscontinueValidate = false;
                            continue;
                        }
                    }
                }
            }
            if( !iscontinueValidate ){
                continue;
            }
            // The whole batch is passed along with the current bill, so the quota check can see
            // the other bills validated together with it.
            List< String > validMsgs = TripReimQuotaValidate.validTripReimQuota(dataEntity, getDataEntities());
            if( validMsgs == null || validMsgs.isEmpty()){
                continue;
            }
            ErrorLevel errorLevel = ErrorLevel.Error;
            String reimburseLimitControlType = ReimburseAmountControlService.getReimburseLimitControlType(parameterSettingCompanyId);
            // Limit control type "3" lowers quota messages to warnings, unless zero quota is
            // configured as controlled and the no-quota message is among the results.
            if ("3".equals(reimburseLimitControlType)) {
                errorLevel = ErrorLevel.Warning;
                if (ErStdConfig.quotaZeroIsCtrl() && validMsgs.contains(ReimburseAmountControlResultBO.getNoQuotaMsg())) {
                    errorLevel = ErrorLevel.Error;
                }
            }

            // web端显示全部信息，其他客户端只显示一条
            if (StringUtils.equalsIgnoreCase("web", RequestContext.get().getClient())) {
                // The lambda needs an effectively final copy, because errorLevel may have been
                // reassigned above.
                ErrorLevel finalErrorLevel = errorLevel;
                validMsgs.forEach( e -> addMessage(extendedDataEntity, e, finalErrorLevel));
            }
            else {
                // APP只要第一行
                String msg = validMsgs.get(0);
                // Non-web clients get only the first message, and one longer than 20 characters is
                // replaced with a short generic over-quota text.
                if (msg.length() > 20) {
                    msg = ResManager.loadKDString( "超额度或者超次数报销", "TripReimAmountControlValidate_9",
                            "fi-er-opplugin", new Object[ 0 ] );
                }
                addMessage(extendedDataEntity, msg, errorLevel);
            }
        }
    }
}
