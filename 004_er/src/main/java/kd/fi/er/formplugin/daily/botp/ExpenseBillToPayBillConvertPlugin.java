/*
 * Fills in a payment bill generated from an expense bill. The query step adds both expense item
 * fields to the source. For each target bill, afterFieldMapping first derives the payer bank from
 * the already-mapped payer bank account. It then takes the expense item from the first source row,
 * preferring the trip expense item when that field exists. It looks up the linked fund-flow item
 * in er_rel_expense_fundflow and writes it to the bill header.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.fi.er.business.dao.factory.ErDaoFactory;

/**
 * 费用单下推付款单插件
 * 
 */
public class ExpenseBillToPayBillConvertPlugin extends AbstractConvertPlugIn {

	private static Log logger = LogFactory.getLog(ExpenseBillToPayBillConvertPlugin.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// Both item fields must be queried so afterFieldMapping can read them from the source row.
		e.addSrcField("expenseitem");
		e.addSrcField("tripexpenseitem");
	}
	
	@Override
    public void afterFieldMapping(final AfterFieldMappingEventArgs e) {
        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            DynamicObject targetBill = billDataEntity.getDataEntity();
            // 将付款银行填上去
            setTargetBillPayerBank(targetBill);

            // 费用单下推付款申请单，根据款项类型自动带出资金事项
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);

            // 自动带出资金事项
            Object expenseitemid = e.getFldProperties().get("expenseitem").getValue(srcRow);
            if(e.getFldProperties().get("tripexpenseitem") != null){//差旅费用单
            	expenseitemid = e.getFldProperties().get("tripexpenseitem").getValue(srcRow);
            }
            DynamicObject relation = ErDaoFactory.getInstance("er_rel_expense_fundflow")
                    .queryOne(new QFilter("expenseitem", "=", expenseitemid));
            // With no relation row, fundflowitem_id keeps its mapped value.
            if (relation != null) {
                DynamicObject fundflowitem = relation.getDynamicObject("fundflowitem");
                fundflowitem.getPkValue();
                billDataEntity.setValue("fundflowitem_id", fundflowitem.getPkValue());
            }

        }
    }

    /**
     * A missing account leaves payerbank_id untouched. An account without a bank is logged,
     * serialized as JSON, and the field is also left as is.
     */
    private void setTargetBillPayerBank(DynamicObject targetBill) {
        DynamicObject payerAcctBank = targetBill.getDynamicObject("payeracctbank");
        if (payerAcctBank != null) {
            DynamicObject payerBank = payerAcctBank.getDynamicObject("bank");
            if (payerBank != null) {
                targetBill.set("payerbank_id", payerBank.getPkValue());
            } else {
                logger.info("该组织银行账户对应金融机构为空：payeracctbank -->" + SerializationUtils.toJsonString(payerAcctBank) + "-->" + SerializationUtils.toJsonString(payerBank));
            }

        }
    }

}
