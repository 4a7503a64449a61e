/*
 * When a contract-signing bill is saved, the signing date, address and party persons are copied
 * onto the contract bill it references, that contract's status is set to "F", and all the updated
 * contracts are saved together. onPreparePropertys makes sure the signing fields are loaded before
 * beginOperationTransaction reads them inside the save transaction.
 */
package kd.fi.er.opplugin.publicbiz.bill.contract;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ContractSignSaveOp extends AbstractOperationServicePlugIn {
	/**
	 * Requests the signing-bill fields that beginOperationTransaction reads, so they are loaded
	 * for the operation.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("signdate");
		e.getFieldKeys().add("er_contractbill");
		e.getFieldKeys().add("contractid");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("signaddress");
		e.getFieldKeys().add("signaddressdetail");
		e.getFieldKeys().add("contractpartyentry");
		e.getFieldKeys().add("partaperson");
		e.getFieldKeys().add("partotherperson");
		e.getFieldKeys().add("partaperson");
		e.getFieldKeys().add("partbperson");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operateKey = e.getOperationKey();
		DynamicObject[] contractSignBillCols = e.getDataEntities();
		// Only the "save" operation key updates contracts; any other key bound to this plugin does
		// nothing here.
		if (StringUtils.equals("save", operateKey)) {
			List<DynamicObject> contList = new ArrayList<>(1);
			for (int i = 0; i < contractSignBillCols.length; i++) {
				DynamicObject contractSignBill = contractSignBillCols[i];
				// The referenced contract is reloaded in full by its id so the whole bill,
				// including its party entry rows, can be saved back.
				DynamicObject contract = BusinessDataServiceHelper.loadSingle((Long) contractSignBill.get("contractid"),
						"er_contractbill");
				contract.set("billstatus", "F");
				contract.set("signdate", contractSignBill.get("signdate"));
				contract.set("signaddress", contractSignBill.get("signaddress"));
				contract.set("signaddressdetail", contractSignBill.get("signaddressdetail"));
				DynamicObjectCollection contractpartyentry = contract.getDynamicObjectCollection("contractpartyentry");
				// Party rows are matched by position: row 0 gets party A, row 1 party B, and row 2
				// the other party; contracts with fewer than two rows keep their persons
				// unchanged.
				if(contractpartyentry.size()>=2) {
					DynamicObject partyARow  = contractpartyentry.get(0);
					partyARow.set("partperson", contractSignBill.get("partaperson"));
					DynamicObject partyBRow  = contractpartyentry.get(1);
					partyBRow.set("partperson", contractSignBill.get("partbperson"));
					if(contractpartyentry.size()>2) {
						contractpartyentry.get(2).set("partperson", contractSignBill.get("partotherperson"));
					}
				}
				contract.getDynamicObjectCollection("contractpartyentry").get(0);
				contList.add(contract);
			}
			// All contracts are saved in one call after the loop.
			SaveServiceHelper.save(contList.toArray(new DynamicObject[contList.size()]));
		}
	}
}
