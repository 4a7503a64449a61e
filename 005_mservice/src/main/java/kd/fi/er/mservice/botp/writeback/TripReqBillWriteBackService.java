/*
 * Travel request write-back adds encashamount to the loan field list and turns off the loan's
 * post-save step.
 */
package kd.fi.er.mservice.botp.writeback;

import kd.bos.dataentity.entity.DynamicObject;

public class TripReqBillWriteBackService extends DailyLoanBillWriteBackService {

    @Override
    public String getSelectFileds() {
        return super.getSelectFileds() + ",encashamount";
    }

    /**
     * The body is empty, so no wbsourcebill operation runs after saving.
     */
    @Override
    public void afterSaveWriteBackResult(DynamicObject[] sourceBills) {
        //do nothing
    }

    @Override
    public boolean needOverrideAfterSaveWriteBackResult() {
        return false;
    }

}
