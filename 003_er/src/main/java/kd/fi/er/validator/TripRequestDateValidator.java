/*
 * Walks each trip request's trip entries in order, carrying the previous entry's end date forward
 * and checking it against the next entry's start date.
 */
package kd.fi.er.validator;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p> 出差申请单行程日期校验器。
 * <p> 对存在 tripentry 行程分录且 istravelers 为否的出差申请单，
 * <p> 校验每段行程的开始时间不能早于上一段行程的结束时间。
 */
public class TripRequestDateValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject item = dataEntity.getDataEntity();

            if (!"er_tripreqbill".equals(item.getDataEntityType().getName())) {
                continue;
            }

            //出差申请
            if (item.getDynamicObjectType().getProperties().get("tripentry") == null) {
                continue;
            }

            if (item.getBoolean("istravelers")) {
                continue;
            }

            DynamicObjectCollection tripentryCollection = item.getDynamicObjectCollection("tripentry");
            Date endDate = null;

            // The index is 1-based so the message can show entry numbers as they appear to users.
            for (int index = 1; index <= tripentryCollection.size(); index++) {
                DynamicObject dynamicObject = tripentryCollection.get(index - 1);
                if (index == 1) {
                    endDate = dynamicObject.getDate("enddate");
                } else {
                    Date start = dynamicObject.getDate("startdate");
                    // Equal dates pass because after is strict; for example, trip 1 ending on the
                    // 10th with trip 2 starting on the 9th reports trips 2 and 1. A missing
                    // previous end date skips the check.
                    if (endDate != null && endDate.after(start)) {
                        addErrorMessage(dataEntity, String.format("%1$s%2$s%3$s%4$s%5$s"
                                , ResManager.loadKDString("第", "TripEntryEdit_8", "fi-er-formplugin")
                                , index
                                , ResManager.loadKDString("程行程期间不能早于第", "TripEntryEdit_4", "fi-er-formplugin")
                                , index - 1
                                , ResManager.loadKDString("程行程期间。", "TripEntryEdit_5", "fi-er-formplugin"))
                        );
                    }
                    // The end date moves forward even after an error, so each entry is only
                    // compared with the one right before it.
                    endDate = dynamicObject.getDate("enddate");
                }
            }
        }
    }
}
