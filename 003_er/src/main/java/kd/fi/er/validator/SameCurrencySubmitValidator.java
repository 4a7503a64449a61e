/*
 * Rejects a bill when one currency carries different exchange rates across its rows. It reads
 * rates from either trip rows, nested rows of a trip reimbursement, or expense rows, and adds the
 * payee rows to the same currency-keyed map. A currency that appears in both detail and payee rows
 * must therefore use one rate. The whole check is off when the config switch is set.
 */
package kd.fi.er.validator;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.validate.AbstractValidator;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;

/**
 * 同一币别录入相同汇率校验
 */
public class SameCurrencySubmitValidator extends AbstractValidator {
	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if(ErStdConfig.getBoolean("tripCurrencyExrate.noControl")){
			return;
		}
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dobj = extendedDataEntity.getDataEntity();
			DataEntityPropertyCollection properties = dobj.getDynamicObjectType().getProperties();
			String currenyKey = null;
			String exchangeKey = null;
			String entryKey;
			// Starting empty means a bill with neither trip nor expense rows still reaches the
			// payee check.
			DynamicObjectCollection collection = new DynamicObjectCollection();
			if (properties.containsKey("tripentry")) {
				currenyKey = "tripcurrency";
				exchangeKey = "tripexchangerate";
				entryKey = "tripentry";
				DataEntityPropertyCollection subProperties = ((EntryProp) properties.get(entryKey)).getDynamicCollectionItemPropertyType().getProperties();
				// Nested rows are used only for the trip reimbursement type. Other bills with trip
				// rows read the rate from the trip row itself.
				if (subProperties.containsKey("entryentity") && ErEntityTypeUtils.isTripReimburseBill(dobj.getDynamicObjectType().getName())) {
					currenyKey = "entrycurrency";
					exchangeKey = "exchangerate";
					
					// Rows from every trip go into one collection, so the same currency in two
					// trips must share one rate.
					for (int i = 0; i < dobj.getDynamicObjectCollection(entryKey).size(); i++) {						
						DynamicObjectCollection subCollection = dobj.getDynamicObjectCollection(entryKey).get(i).getDynamicObjectCollection("entryentity");
						collection.addAll(subCollection);
					}
				} else {
					collection = dobj.getDynamicObjectCollection(entryKey);
				}
			} else if (properties.containsKey("expenseentryentity")) {
				currenyKey = "entrycurrency";
				exchangeKey = "exchangerate";
				entryKey = "expenseentryentity";
				collection = dobj.getDynamicObjectCollection(entryKey);
			}
			Multimap<Object, BigDecimal> multimap = validatorEntryCurrencyCollection(currenyKey, exchangeKey, collection);

			if (properties.containsKey("accountentry")) {
				currenyKey = "accountcurrency";
				exchangeKey = "accexchangerate";
				entryKey = "accountentry";
				DynamicObjectCollection accCollection = dobj.getDynamicObjectCollection(entryKey);
				Multimap<Object, BigDecimal> accMultimap = validatorEntryCurrencyCollection(currenyKey, exchangeKey, accCollection);
				// The maps merge under the same currency keys. For example, detail USD 7.1 and
				// payee USD 7.2 leave [7.1, 7.2] under one key, which raises the error.
				multimap.putAll(accMultimap);
			}
			showErrorMessage(extendedDataEntity, multimap);
		}
	}

	/**
	 * Maps each row's currency key, from ErCommonUtils.getPk, to its rate. Rows without a currency
	 * are left out, and duplicate rates are kept.
	 */
	private Multimap<Object, BigDecimal> validatorEntryCurrencyCollection(String currenyKey, String exchangeKey,
			DynamicObjectCollection collection) {
		Iterator<DynamicObject> iterator = collection.iterator();
		ArrayListMultimap<Object, BigDecimal> multimap = ArrayListMultimap.create();
		while (iterator.hasNext()) {
			DynamicObject next = iterator.next();
			DynamicObject currency = next.getDynamicObject(currenyKey);
			BigDecimal exchangeRate = next.getBigDecimal(exchangeKey);
			if (currency != null) {
				multimap.put(ErCommonUtils.getPk(currency), exchangeRate);
			}
		}
		return multimap;
	}

	/**
	 * Each rate is compared with the first one using compareTo, so 7.10 and 7.1 count as equal.
	 * The return leaves only the current currency's lambda, so each currency with mismatched rates
	 * adds its own message.
	 */
	private void showErrorMessage(ExtendedDataEntity extendedDataEntity, Multimap<Object, BigDecimal> multimap) {
		multimap.keySet().forEach(currency -> {
			Collection<BigDecimal> coll = multimap.get(currency);
			if (coll.size() > 1) {
				Iterator<BigDecimal> it = coll.iterator();
				BigDecimal temp = coll.stream().findFirst().get();
				while(it.hasNext()){
					if(temp.compareTo(it.next())!=0){
						this.addErrorMessage(extendedDataEntity,
								ResManager.loadKDString("同一种币别请录入相同汇率。",
										"SameCurrencySubmitValidator_1", "fi-er-opplugin", new Object[0]));						
						return;
					}
				}
			}
		});
	}
}
