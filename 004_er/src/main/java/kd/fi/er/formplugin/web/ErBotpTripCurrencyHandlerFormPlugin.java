/*
 * Rewrites the foreign-currency exchange rates on a bill that was just pushed down or copied. The
 * rate on each qualifying trip row is written again and then copied to that row's detail rows.
 * afterBindData does the work. Before each setValue it calls buildReimIsPushMap, which puts five
 * zeroed counters and an empty row map into ThreadCache for the current thread. RemoveCachedValue
 * drops both entries once a trip row is finished.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErEntityTypeUtils;

public class ErBotpTripCurrencyHandlerFormPlugin extends AbstractFormPlugin{
	private static Log logger = LogFactory.getLog(ErBotpTripCurrencyHandlerFormPlugin.class);
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs only for bills created by push-down or opened with the iscopy custom parameter set
		// to true; a normal open skips all of this.
		if( getModel().getDataEntity().getDataEntityState().isPushChanged() ||
				Boolean.TRUE.equals((Boolean) getView().getFormShowParameter().getCustomParam("iscopy")) ) {//下推或复制
			Boolean isCurrency = (Boolean)getModel().getValue("iscurrency");
			// Bills not settled in a separate currency need no rate rewrite, but they are still
			// marked unchanged before returning.
			if(!isCurrency) {//行程费用结算
				getModel().setDataChanged(false);
				return;
			}
			DynamicObject currency = (DynamicObject)getModel().getValue("currency");
			String entityId = getView().getEntityId();
			if (ErEntityTypeUtils.isTripReimburseBill(entityId)) {
				int tripEntryRow = getModel().getEntryRowCount("tripentry");
				logger.info("开始循环");
				for (int index = 0; index < tripEntryRow; index++) {
					DynamicObject tripCurrency = (DynamicObject)getModel().getValue("tripcurrency",index);
					BigDecimal tripExchangerate = (BigDecimal)getModel().getValue("tripexchangerate",index);
					if(currency != null && tripCurrency != null) {
						// A row qualifies when its currency differs from the header currency and
						// its rate is not 1; compareTo ignores scale, so a rate of 1.00 counts as
						// 1 and the row is skipped.
						if( !Objects.equals(currency.getPkValue(), tripCurrency.getPkValue()) && (tripExchangerate.compareTo(BigDecimal.ONE) != 0) ) {//外币
							buildReimIsPushMap();
							logger.info("tripexchangerate:0" + "index:" + index + ";");
							// Writing 0 first makes the following write of the original rate a
							// real change of value rather than a write of the same value.
							getModel().setValue("tripexchangerate",0,index);
							buildReimIsPushMap();
							logger.info("tripexchangerate:" + tripExchangerate + "index:" + index + ";");
							getModel().setValue("tripexchangerate",tripExchangerate,index);
							//将行程费用汇率传递给报销单单据行
							DynamicObjectCollection detailEntry = (DynamicObjectCollection)getModel().getValue("entryentity",index);
							for(int detailIndex = 0; detailIndex < detailEntry.size(); detailIndex++) {
								buildReimIsPushMap();
								logger.info("exchangerate:" + tripExchangerate + "detailIndex:" + detailIndex + ";index:" + index);
								// The four-argument setValue targets detail row detailIndex inside
								// trip row index, so every detail row gets the rate of its own
								// parent trip row.
								getModel().setValue("exchangerate",tripExchangerate,detailIndex,index);
							}
							RemoveCachedValue();
						}
					}
				}
				logger.info("结束循环");
			}
			// Clearing the changed flag keeps these programmatic writes from marking the freshly
			// bound bill as modified.
			getModel().setDataChanged(false);
		}
	}
	/**
	 * 删除线程缓存中的下推变量
	 */
	private void RemoveCachedValue() {
		ThreadCache.remove("reimIsPushVar");
		ThreadCache.remove("reimPropertychangedRowmap");
	}
	/**
	 * 构建reimIsPushMap对象
	 */
	private void buildReimIsPushMap() {
		// Called before every single setValue, so each write starts with fresh state in the thread
		// cache rather than state left over from the previous write.
		Map<String, AtomicInteger> reimPushMap = buildPushAtomicIntegerMap();
		ThreadCache.put("reimIsPushVar", reimPushMap);
		Map<Integer, HashSet<Integer>> buildPushExcutedMap = buildPushExcutedMap();
		ThreadCache.put("reimPropertychangedRowmap", buildPushExcutedMap);
	}
	/**
	 * 构建map对象
	 * @return Map<String,AtomicInteger>
	 */
	private Map<String, AtomicInteger> buildPushAtomicIntegerMap() {
		// Each call returns new counters starting at 0 under five fixed keys; none of them is
		// shared with an earlier map.
		Map<String,AtomicInteger> map = new HashMap<String,AtomicInteger>();
		AtomicInteger tripEntrysAtomic = new AtomicInteger(0);
		AtomicInteger tripEntryEntirysAtomic =new AtomicInteger(0);
		AtomicInteger propertyChangedCountAtomic = new AtomicInteger(0);
		AtomicInteger tripEntrysCountAtomic = new AtomicInteger(0);
		AtomicInteger tripEntryEntirysCountAtomic = new AtomicInteger(0);
		map.put("reimTripEntryIndex", tripEntrysAtomic);
		map.put("reimTripEntryentityIndex", tripEntryEntirysAtomic);
		map.put("reimTripEntryInvokeCount", tripEntrysCountAtomic);
		map.put("reimTripEntryentityInvokeCount", tripEntryEntirysCountAtomic);
		map.put("reimPropertyChangedInvokeCount", propertyChangedCountAtomic);
		return map;
	}
	/**
	 * 构建记录已执行行的空Map
	 */
	private Map<Integer, HashSet<Integer>> buildPushExcutedMap(){
		return new HashMap<Integer, HashSet<Integer>>();
	}
}
