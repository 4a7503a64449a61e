/*
 * Freezes and unfreezes records by switching auditstatus between 1 (audited) and 3 (frozen). The
 * validator allows "unfreeze" only on records whose status is "3" and "freeze" only on status "1".
 * Other operation keys pass unchecked. At transaction start the status is flipped, the current
 * user and time are stamped into modifier and modifytime, and the records are saved.
 */
package kd.fi.er.opplugin.amount.control;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 冻结、解冻操作插件
 */
public class FreeReimAmountControlOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // All four fields are written or read below, so they must be loaded for the operation.
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("auditstatus");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("modifytime");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                // Each entity is checked on its own, so one wrong status blocks only that record.
                ExtendedDataEntity[] dataEntities = this.dataEntities;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The status is read as a string, so the comparisons below use the text values
                    // "1" and "3".
                    String auditstatus = dataEntity.getDataEntity().getString("auditstatus");


                    switch (operateKey) {
                        case "unfreeze":
                            if (!"3".equals(auditstatus)) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("只能解冻已冻结的数据。", "FreeReimAmountControlOp_1", "fi-er-opplugin", new Object[0]));
                            }
                            break;

                        case "freeze":
                            if (!"1".equals(auditstatus)) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("只能冻结已审核的数据。", "FreeReimAmountControlOp_2", "fi-er-opplugin", new Object[0]));
                            }
                            break;
                        default:
                            break;


                    }
                }
            }
        });
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();

        // 审核状态：1 已审核，3 已冻结
        switch (operationKey) {
            case "unfreeze":
                for (DynamicObject item : dataEntities) {
                    item.set("auditstatus", 1);
                    // The same user id and a fresh time are stamped on every record of the batch.
                    item.set("modifier", RequestContext.get().getUserId());
                    item.set("modifytime", new Date());
                }
                break;

            case "freeze":
                for (DynamicObject item : dataEntities) {
                    item.set("auditstatus", 3);
                    item.set("modifier", RequestContext.get().getUserId());
                    item.set("modifytime", new Date());
                }
                break;
            default:
                break;

        }

        // The save runs for every operation key, including ones that fall through to default
        // without any change.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
    }
}
