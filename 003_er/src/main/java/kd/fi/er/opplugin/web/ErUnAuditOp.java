/*
 * Undoes receipt links when a bill is unaudited. The first receipt row's ismanualrelated flag
 * decides for the whole bill. If it is set, each linked cas_recbill receipt has the source
 * references on its entries cleared and is saved, the receipt amounts on the repayment rows are
 * zeroed, received totals are reset, and the bill status becomes A. Receipt ids that are not both
 * in status D and confirmed are collected and then deleted from t_er_repayrecentry in one batch
 * inside the same transaction. Bills with no receipt rows, or whose first row is not flagged, are
 * left unchanged.
 */
package kd.fi.er.opplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.common.ErBillStatusEnum;

public class ErUnAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        e.getFieldKeys().add("billstatus");
        //收款单 start
        e.getFieldKeys().add("recentry.recbillno");
        e.getFieldKeys().add("recentry.payeedate");
        e.getFieldKeys().add("recentry.receivingtype");
        e.getFieldKeys().add("recentry.payeebank");
        e.getFieldKeys().add("recentry.accountbank");
        e.getFieldKeys().add("recentry.reccurrency");
        e.getFieldKeys().add("recentry.recexchangerate");
        e.getFieldKeys().add("recentry.oriactrecamt");
        e.getFieldKeys().add("recentry.actrecamt");
        e.getFieldKeys().add("recentry.recbillid");
        e.getFieldKeys().add("recentry.accountname");

        e.getFieldKeys().add("recentry.ismanualrelated");
        e.getFieldKeys().add("repaymententry.orirepayamount");
        e.getFieldKeys().add("repaymententry.repayamount");
        e.getFieldKeys().add("repaymententry.orirecamount");
        e.getFieldKeys().add("repaymententry.recamount");

        e.getFieldKeys().add("totalactrecamt");
        e.getFieldKeys().add("totalnotactrecamt");
        e.getFieldKeys().add("amount");
        //收款单 end
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        List<Object[]> ids = new ArrayList<>();
        // Holds the flag of the bill being processed that has receipt rows.
        boolean ismanualrelated=false;
        for (DynamicObject dataEntity : dataEntities) {
            //反写出纳收款单
            DynamicObjectCollection recentryCollectoin = dataEntity.getDynamicObjectCollection("recentry");
            if(recentryCollectoin==null||recentryCollectoin.isEmpty()){
                continue;
            }
            // Only the first receipt row's flag is checked; the rows after it are handled
            // according to that one value.
            ismanualrelated = recentryCollectoin.get(0).getBoolean("ismanualrelated");
            BigDecimal totalActrecamt=BigDecimal.ZERO;
            if(ismanualrelated){
                for (int i = 0; i < recentryCollectoin.size(); i++) {
                    BigDecimal actrecamt = recentryCollectoin.get(i).getBigDecimal("actrecamt");
                    totalActrecamt=totalActrecamt.add(actrecamt);
                    Long recbillid = recentryCollectoin.get(i).getLong("recbillid");
                    // A null result skips this row, so the receipt is neither saved nor queued for
                    // deletion.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(recbillid, "cas_recbill");
                    if(dynamicObject!=null){
                        DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entry");
                        if(entrys!=null && !entrys.isEmpty()){
                            for (int j = 0; j < entrys.size(); j++) {
                                // Zero ids and empty strings clear the receipt entry's reference
                                // back to the core and source bills.
                                entrys.get(j).set("e_sourcebillid",0);
                                entrys.get(j).set("e_corebillno","");
                                entrys.get(j).set("e_corebilltype","");
                                entrys.get(j).set("e_sourcebillentryid",0);
                            }
                        }
                        // Each receipt is saved on its own call, once per receipt row.
                        SaveServiceHelper.save(new DynamicObject[]{ dynamicObject });
                        // The id is queued unless the receipt is both in status D and confirmed.
                        // For example, D and confirmed is kept; D but unconfirmed, or any other
                        // status, is queued.
                        if(!"D".equals(dynamicObject.getString("billstatus"))||!dynamicObject.getBoolean("confirmlogo")){
                            // Each queued entry is a one-element parameter array that fills the
                            // single placeholder in the batch delete.
                            Object[] res= new Object[1];
                            res[0]=recbillid;
                            ids.add(res);
                        }
                    }
                }
                //还款关联关系
                DynamicObjectCollection repaymententryCollectoin = dataEntity.getDynamicObjectCollection("repaymententry");
                if(repaymententryCollectoin!=null&&!repaymententryCollectoin.isEmpty()){
                    for (int i = 0; i < repaymententryCollectoin.size(); i++) {
                        // Only the received amounts are zeroed; the repayment amounts on these
                        // rows stay as they are.
                        repaymententryCollectoin.get(i).set("orirecamount",BigDecimal.ZERO);
                        repaymententryCollectoin.get(i).set("recamount",BigDecimal.ZERO);
                    }
                }
                //处理金额
                dataEntity.set("totalactrecamt",BigDecimal.ZERO);
                // With nothing received any more, the not-received total equals the bill amount;
                // for example, amount 500 gives not-received 500 and received 0.
                BigDecimal totalnotactrecamt = dataEntity.getBigDecimal("amount");
                dataEntity.set("totalnotactrecamt",totalnotactrecamt);

                dataEntity.set("billstatus", ErBillStatusEnum.A.toString());
            }

        }
        // Runs a single batch delete on the er route for all queued receipt ids. If an id appears
        // more than once it simply matches no rows on the later pass.
        if(!ids.isEmpty()){
            if(ids!=null&&!ids.isEmpty()){
                DB.executeBatch(DBRoute.of("er"), "delete from t_er_repayrecentry where frecbillid = ?", ids);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Adds nothing after the transaction beyond what the parent class does.
        super.endOperationTransaction(e);
    }

}
