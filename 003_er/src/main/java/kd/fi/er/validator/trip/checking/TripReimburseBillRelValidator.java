/*
 * Requires a trip reimbursement bill to be linked to a trip request when its company's EM
 * parameter "needtripreq" is "1". A link exists when the writeoffapply collection has any row, or
 * when a clearloanentry row has er_tripreqbill as its source bill type. A bill with neither gets
 * the "link a business trip request" error.
 */
package kd.fi.er.validator.trip.checking;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;

public class TripReimburseBillRelValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntitys = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // The company field must be filled, and its key is cast to Long before the parameter
            // lookup.
            Long companyId = (Long) dynamicObject.getDynamicObject("company").getPkValue();
            String need = (String) ErCommonUtils.getEMParameter(companyId, "needtripreq");
            // A missing parameter, or any value other than "1", turns the requirement off.
            boolean needTripReq = need != null && need.equals("1");
            //是否需要关联差旅申请单
            if (needTripReq) {
                if (!haveTripReq(dataEntity)) {
                    //需要关联差旅申请，但无差旅申请-> 提示 '请关联出差申请后再提交。'
                    String errMsg = ResManager.loadKDString("请关联出差申请后再提交。", "TripReimburseBillRelValidator_0", "fi-er-opplugin", new Object[0]);
                    this.addErrorMessage(dataEntity, errMsg);
                }
            }
        }
    }

    /**
     * writeoffapply is checked first and wins on any row. Only then are the loan clearing rows
     * scanned.
     */
    private boolean haveTripReq(ExtendedDataEntity dataEntity) {
        DynamicObjectCollection writeoffapply = dataEntity.getDataEntity().getDynamicObjectCollection("writeoffapply");
        if(writeoffapply.size()>0) return true;//关联差旅申请单，直接返回true。
        //冲销借款-关联单据
        DynamicObjectCollection clearloanentry = dataEntity.getDataEntity().getDynamicObjectCollection("clearloanentry");
        // An empty clearloanentry makes anyMatch return false, so the bill needs a write-off row
        // to pass.
        return clearloanentry.stream().anyMatch(v -> "er_tripreqbill".equals(v.getString("srcbilltype")));
    }

}
