/*
 * Refuses an active grant (grant "1") when the same user code and service provider already have an
 * active grant, either earlier in the same batch or in another stored er_trip_usergrant record.
 * Inactive grants are neither checked nor remembered, so they never clash with anything.
 */
package kd.fi.er.validator.trip.usergrant;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description: 授权信息保存校验：同一用户对同一服务商只能有一条有效授权
 */
public class TripUserGrantValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 本批次内已出现的 用户编码+服务商
        Set<String> batchKeys = new HashSet<>();
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            DynamicObject grant = dataEntity.getDataEntity();
            if (!"1".equals(grant.getString("grant"))) {
                continue;
            }
            String userNo = grant.getString("grantuserno");
            String server = grant.getString("grantservers");
            // The key joins the user code and provider with "|". add returns false for a repeat,
            // so with two batch entries for u1|S the second is refused without a query, and the
            // first is still checked against stored records.
            boolean exist = !batchKeys.add(userNo + "|" + server);
            if (!exist) {
                QFilter filter = new QFilter("grantuserno", "=", userNo)
                        .and(new QFilter("grantservers", "=", server))
                        .and(new QFilter("grant", "=", "1"))
                        .and(new QFilter("id", "!=", dataEntity.getBillPkId()));
                // Leaving out this record's own id lets an existing grant be saved again without
                // clashing with itself.
                exist = QueryServiceHelper.exists("er_trip_usergrant", new QFilter[]{filter});
            }
            if (exist) {
                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("用户%1$s已授权服务商%2$s，不能重复授权。",
                        "TripUserGrantValidator_0", "fi-er-opplugin", new Object[0]), userNo, server));
            }
        }
    }
}
