/*
 * Rebuilds a bill's payee account entry from amounts grouped by currency when the multi-currency
 * auto-pay button is clicked. itemClick checks isAllowMultiCurrencyAutoPay, then passes the
 * subclass's per-currency amounts to fillAcctEntry, which clears the account entry and adds rows
 * from the applier's payee accounts. A currency with an account of its own gets its own row. A
 * currency without one is merged, at its converted amount, into the single row for the bill's
 * currency, and the user is told which currencies were merged. Subclasses supply the amounts and
 * the key of their loan write-off entry.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.common.PayerTypeEnum;

import org.apache.commons.lang3.StringUtils;

abstract class AbstractMultiCurrencyAutoPayPlugin extends AbstractFormPlugin {
    /**
     * This toolbar item key triggers the rebuild and is compared ignoring case.
     */
    private static final String MULTICURRENCYPAY_BTN = "multicurrencyautopay";

    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if (StringUtils.equalsIgnoreCase(MULTICURRENCYPAY_BTN, itemKey)) {
            IDataModel model = this.getModel();
            if (isAllowMultiCurrencyAutoPay(model)) {
                DynamicObject billObj = model.getDataEntity(true);
            	fillAcctEntry(getMuiltCurrencyAccAmountInfoOApplier(billObj), model);
            } else {
                // Reached only for bills other than trip requests that have loan write-off rows.
                this.getView().showTipNotification(String.format("%1$s", ResManager.loadKDString("存在冲借款，不支持多币别收款自动收款。", "AbstractMultiCurrencyPayPlugin_0", "fi-er-formplugin")));
            }
        }
    }
    
    /**
     * Keyed by currency id. Each list needs at least three mutable items: the amount in that
     * currency, the amount used when merged into the bill-currency row, and the exchange rate.
     * fillAcctEntry reads indexes 0 and 1, may overwrite index 2, and stores index 2 as
     * accexchangerate.
     */
    protected abstract Map<Object/* 币别的ID */, List<BigDecimal>> getMuiltCurrencyAccAmountInfoOApplier(DynamicObject billObj);

    private void fillAcctEntry(Map<Object, List<BigDecimal>> accAmountInfoColl, IDataModel model) {
        // A null or empty map leaves the entry untouched; otherwise existing rows are deleted
        // before any are added.
        if (accAmountInfoColl != null && accAmountInfoColl.size() > 0) {
            Long applierId = (Long) ((DynamicObject) model.getValue("applier")).getPkValue();
            // 删除所有收款帐户行
            model.deleteEntryData("accountentry");
            // Only accounts that have a currency and whose payer is the applier are kept, then
            // grouped by currency id so each amount entry finds its accounts directly.
            List<DynamicObject> payerAccInfo = PayeeServiceHelper.getPayerAccountByPayerID(applierId, false);
            // 用户的收款相关件信息按币别归类---------------------------
            Map<Object, List<DynamicObject>> payerInfoGroupByCurcy = payerAccInfo.stream()
                    .filter(payerInfo -> (payerInfo.getDynamicObject("CURRENCY") != null)
                            && payerInfo.getDynamicObject("payer").getPkValue().equals(applierId))
                    .collect(Collectors
                            .groupingBy((DynamicObject payerInfo) -> payerInfo.getDynamicObject("CURRENCY").getPkValue()));
            Iterator<Map.Entry<Object, List<BigDecimal>>> iterator = accAmountInfoColl.entrySet().iterator();
            List<String> missCurrency = new ArrayList<>();
            // currencyIndex holds the one row for the bill's own currency and is -1 until that row
            // is created. Same-currency amounts and merged amounts both add into it.
            Object currencyID = ((DynamicObject) model.getValue("currency")).getPkValue();
            int currencyIndex = -1;
            while (iterator.hasNext()) {
                Map.Entry<Object, List<BigDecimal>> entry = iterator.next();
                Object entryCurrencyID = entry.getKey();
                List<BigDecimal> amtList = entry.getValue();
                List<DynamicObject> accInfoList = payerInfoGroupByCurcy.get(entryCurrencyID);
                BigDecimal oriReceiveAmount;
                int rowIndex;
				if (accInfoList != null && accInfoList.size() > 0) {
					oriReceiveAmount = amtList.get(0);
					// For the bill's own currency, the first pass creates the shared row with its
					// default account, and later passes add the row's existing amount. For
					// example, amounts of 100 and 50 in the bill currency leave 150 on one row.
					if (currencyID.equals(entryCurrencyID)) {
						if (currencyIndex == -1) {
							currencyIndex = model.createNewEntryRow("accountentry");
							model.setValue("payertype", PayerTypeEnum.PAYER.getType(), currencyIndex);
							CoreBaseBillServiceHelper.fillAccountEntry(model, currencyIndex,
									getDefaultPayerFromMuiltCurrrency(accInfoList));

						} else {
							oriReceiveAmount = oriReceiveAmount
									.add((BigDecimal) model.getValue("orireceiveamount", currencyIndex));
						}
						rowIndex = currencyIndex;

					} else {
						// A foreign currency with an account gets a row of its own.
						rowIndex = model.createNewEntryRow("accountentry");
						model.setValue("payertype", PayerTypeEnum.PAYER.getType(), rowIndex);
						CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex,
								getDefaultPayerFromMuiltCurrrency(accInfoList));
					}
				} else {
                    //本位币帐户--------
                    amtList.set(2, BigDecimal.ONE);
                    // With no account in this currency, the rate has just been forced to 1 and the
                    // converted amount goes to the shared bill-currency row. With bill currency
                    // CNY, a USD list [100, 700, 7] and no USD account adds 700 at rate 1.
                    oriReceiveAmount = amtList.get(1);
                    if (currencyIndex == -1) {
                        //生成一行
                        currencyIndex = model.createNewEntryRow("accountentry");
                        model.setValue("payertype", PayerTypeEnum.PAYER.getType(), currencyIndex);
                        List<DynamicObject> currencyAcctInfoList = payerInfoGroupByCurcy.get(currencyID);
                        //本币没有则不填充
						if (currencyAcctInfoList == null || currencyAcctInfoList.size() == 0) {
							// 没有本币的 收款账号信息
							// 清空字段值
							model.setValue("payer", null, currencyIndex);
							if ("er_tripreqbill".equalsIgnoreCase(model.getDataEntityType().toString())) {
								// The payee name is cleared inside beginInit and endInit so no
								// change handling runs, and the view is then refreshed by hand.
								model.beginInit();
								model.setValue("payername", null, currencyIndex);// 收款人
								model.endInit();
								this.getView().updateView("payername", currencyIndex);
								DynamicObject paymode = (DynamicObject) model.getValue("paymode", currencyIndex);
								String settlementtype = null;
								if (paymode != null) {
									settlementtype = paymode.getString("settlementtype");
								}
								// Settlement type 0 returns from fillAcctEntry entirely, so this
								// row's amount and rate, all remaining currencies and the
								// merged-currency notice are skipped.
								if ("0".equals(settlementtype)) {
									// 结算方式为 0 时保留收款账号信息并结束处理
									return;
								}

								model.setValue("payeraccount02", null, currencyIndex);// 收款人帐头（银行开户名
								model.setValue("payeraccount",null, currencyIndex);//收款账号
								model.setValue("payeraccount01",null, currencyIndex);//银行户名
								model.setValue("payerbank",null, currencyIndex);//收款银行
							}
							// The empty row is tagged with the bill currency so its name can be
							// shown in the prompt to add an account by hand.
							model.setValue("accountcurrency", currencyID, currencyIndex);

							String currencyName = ((DynamicObject) model.getValue("accountcurrency", currencyIndex))
									.getLocaleString("name").getLocaleValue();
							this.getView().showConfirm(
									String.format("%1$s%2$s", currencyName,
											ResManager.loadKDString("币别没有自动产生收款信息，请手工添加！",
													"AbstractMultiCurrencyPayPlugin_1", "fi-er-formplugin")),
									MessageBoxOptions.OK);
						} else {
							CoreBaseBillServiceHelper.fillAccountEntry(model, currencyIndex,
									getDefaultPayerFromMuiltCurrrency(currencyAcctInfoList));
						}
                    } else {
                        oriReceiveAmount = oriReceiveAmount
                                .add((BigDecimal) model.getValue("orireceiveamount", currencyIndex));
                    }
                    rowIndex = currencyIndex;
                    //提示没有生成信息的币别
                    DynamicObject entryCurrency = BusinessDataServiceHelper.loadSingleFromCache(entryCurrencyID, "bd_currency");
                    if (entryCurrency != null) {
                        missCurrency.add(entryCurrency.getLocaleString("name").getLocaleValue());
                    }
                }
                // The amount is set normally, but the rate is written inside beginInit and endInit
                // so it does not trigger change handling. On the shared row, each merged entry
                // rewrites the rate.
                model.setValue("orireceiveamount", oriReceiveAmount, rowIndex);
                model.beginInit();
                model.setValue("accexchangerate", amtList.get(2), rowIndex);
                model.endInit();
            }
            if (!missCurrency.isEmpty()) {
                this.getView().showConfirm(
                        String.format("%1$s%2$s", missCurrency, ResManager.loadKDString("币别没有自动产生收款信息，已按单据本位币换算收款！",
                                "AbstractMultiCurrencyPayPlugin_2", "fi-er-formplugin")),
                        MessageBoxOptions.OK);
            }
        }
    }

    /**
     * 是否允许多币别自动收款：
     * 出差申请单始终允许；其他单据存在冲借款分录时不允许。
     */
    private boolean isAllowMultiCurrencyAutoPay(IDataModel model) {
        if ("er_tripreqbill".equalsIgnoreCase(model.getDataEntityType().getName())) {
            return true;
        }
        String writeLoanNumber = getWriteOffLoanEntryNumber();
        if (!StringUtils.isEmpty(writeLoanNumber)) {
            DynamicObjectCollection dynamicObjectCollection = model.getEntryEntity(writeLoanNumber);
            if (dynamicObjectCollection != null && dynamicObjectCollection.size() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 获取默认收款账户：取标记为默认的账户，否则取第一个
     */
    private DynamicObject getDefaultPayerFromMuiltCurrrency(List<DynamicObject> accInfoList) {
        // The list must not be empty, and both callers pass only non-empty lists. The first item
        // is the fallback, and the scan stops at the first later item flagged isdefault.
        DynamicObject defaultAcct = accInfoList.get(0);
        for (int i = 1; i < accInfoList.size(); i++) {
            DynamicObject tempDy = accInfoList.get(i);
            if (tempDy.getBoolean("isdefault")) {
                defaultAcct = tempDy;
                break;
            }
        }
        return defaultAcct;
    }

    /**
     * A null or empty key skips the loan write-off check, so auto-pay is then always allowed.
     */
    protected abstract String getWriteOffLoanEntryNumber();
}
