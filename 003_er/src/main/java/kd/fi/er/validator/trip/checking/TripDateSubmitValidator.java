/*
 * Rejects trip expense bills in which a detail line with a nonzero original amount, an end date
 * and a settlement type other than "2" ends later than the current moment. The check is skipped
 * when the company's trip reimbursement date-range parameter is "1". validate calls checkTripDate
 * for each bill and ignores its boolean result. The error messages added inside checkTripDate are
 * therefore the only effect.
 */
package kd.fi.er.validator.trip.checking;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class TripDateSubmitValidator  extends AbstractValidator {
    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntitys = this.getDataEntities();

        for(ExtendedDataEntity dataEntity : dataEntitys){
            if(!checkTripDate(dataEntity)){
            }
        }
    }
    /**
     * Walks every trip in tripentry and every line in its entryentity, without stopping at the
     * first failure. A bill can get one message per offending line.
     */
    private boolean checkTripDate(ExtendedDataEntity dataEntity){
        DynamicObject bill = dataEntity.getDataEntity();
        //公司参数-差旅报销日期选择范围
        String dateSelectRange = SystemParamterUtil.getTripReimDateSelectRange(ErCommonUtils.getPk(bill.get("company")));
        // A range setting of "1" exempts every bill of that company from the date check.
        if(StringUtils.equals("1", dateSelectRange)){
            return true;
        }else {
            DynamicObjectCollection trips = (DynamicObjectCollection) bill.get("tripentry");
            if(trips==null||trips.isEmpty()){
                return true;
            }
            Boolean isValid = true;
            for(int tripIndex = 0; tripIndex<trips.size();tripIndex++){
                DynamicObject trip = trips.get(tripIndex);
                DynamicObjectCollection entries = (DynamicObjectCollection)trip.get("entryentity");
                if(entries == null||entries.isEmpty()){
                    continue;
                }
                for(int index =0;index<entries.size();index++){
                    DynamicObject entry = entries.get(index);
                    Date endDate = entry.getDate("trip2enddate");
                    BigDecimal orientryamount = entry.getBigDecimal("orientryamount");
                    // Zero-amount lines are skipped before any date check. orientryamount is read
                    // as non-null here.
                    if(orientryamount.compareTo(BigDecimal.ZERO)==0){
                        continue;
                    }
                    String settlmentType = entry.getString("settlementtype");//结算方式
                    // Lines with no end date, and lines with settlement type "2", are never
                    // checked.
                    if(endDate!=null&&!"2".equals(settlmentType)){
                        // The comparison includes the time of day. An end date stored at midnight
                        // of today is not after now and passes, while any later day fails.
                        Date now = new Date();
                        if(endDate.after(now)){
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("第%1$s个行程，差旅明细第%2$s行程结束日期超过当前日期。", "TripDateSubmitValidator_2", "fi-er-opplugin", new Object[0]),(tripIndex+1),(index+1)));
                            isValid = false;
                        }
                    }
                }
            }
            // False if at least one line failed. The value is informational only, because validate
            // does not act on it.
            return isValid;
        }
    }
}
