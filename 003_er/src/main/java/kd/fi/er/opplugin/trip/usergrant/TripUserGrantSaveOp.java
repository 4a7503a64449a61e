/*
 * Saves trip user grants. It asks for the grant fields to be loaded, and it stamps each bill with
 * the caller's login IP, the current time, the client type and status B. It validates with
 * TripUserGrantValidator, and when the transaction ends it hands the entities to
 * TripUserGrantUtils.syncData on a pool thread.
 */
package kd.fi.er.opplugin.trip.usergrant;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.utils.TripUserGrantUtils;
import kd.fi.er.validator.trip.usergrant.TripUserGrantValidator;

/**
 * @Description: 授权信息保存回调
 */
public class TripUserGrantSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds these keys to the fields loaded for the operation, so the later steps can read and
        // set them on the entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("grantip");
        fieldKeys.add("granttime");
        fieldKeys.add("grant");
        fieldKeys.add("grantmodel");
        fieldKeys.add("grantservers");
        fieldKeys.add("grantuserno");
        fieldKeys.add("billstatus");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // All bills in one save share the IP and client of the current request, while each gets
        // its own timestamp.
        RequestContext context = RequestContext.get();
        String loginIP = context.getLoginIP();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {
            dataEntity.set("grantip", loginIP);
            dataEntity.set("granttime", new Date());
            dataEntity.set("grantmodel", context.getClient());
            dataEntity.set("billstatus", "B");
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new TripUserGrantValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The sync runs on a pool thread through ThreadPools.executeOnce, so the save does not
        // wait for it.
        ThreadPools.executeOnce("TripUserGrantSaveOp", new Runnable() {
            @Override
            public void run() {
                DynamicObject[] dataEntities = e.getDataEntities();
                TripUserGrantUtils.syncData(Arrays.asList(dataEntities),null,null);
        }});
    }
}
