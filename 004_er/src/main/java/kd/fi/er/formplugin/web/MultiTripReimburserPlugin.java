/*
 * Rebuilds the bill's account entry from its trip data when the auto-generate button is clicked:
 * the old rows are deleted, then approved trip amounts are grouped per recipient. A person
 * travelling alone on a line or card gets its amount; people on shared lines or cards get zero
 * unless a solo line already gave them an amount. Each recipient with a default bank account gets
 * one account row with currency and amounts filled in. Account rows whose payer appears on a
 * detail row with an expense-bearing company get that company. Recipients without a default
 * account are named in a confirm box.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.fi.er.common.SettlementTypeEnum;

/**
* 多人出差收款信息插件，点击【自动生成】按钮时，按受领人匹配默认银行账户生成收款信息
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class MultiTripReimburserPlugin extends AbstractBillPlugIn {
	// Toolbar key passed to addItemClickListeners; the generate button arrives in itemClick as one
	// of its items.
	private static final String T_MAIN = "advcontoolbarap2";
	/** 自动生成收款信息按钮 */
	private static final String MULTRAVELERSRECIPT = "multravelersrecipt";

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration itemClick is never called for clicks on that toolbar, so the
        // button would do nothing.
        this.addItemClickListeners(new String[] { T_MAIN });
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CommonServiceHelper.setIsMulTravelers(this.getModel(), this.getView());
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Old rows are deleted before new ones are built, so clicking the button again replaces
        // the account entry instead of adding duplicate rows.
        if (StringUtils.equals(MULTRAVELERSRECIPT,evt.getItemKey())) {
            // 生成前删除所有旧账户信息
            deleteOldReciptInformation();
            // 重新根据多人出差新增收款信息
            queryAlltripInformationAndAddReciptInformation();
        }
    }

    // Works in three steps on shared state: two maps of recipient id to amount, the account entry
    // rows created from them, and the list of ids that got no row. This last list feeds the final
    // message.
    private void queryAlltripInformationAndAddReciptInformation() {
        DynamicObject applier = (DynamicObject) this.getModel().getValue("applier");
        // 单人出行的受领人金额
        Map<Long, BigDecimal> reimburserAmountMaps = new HashMap<>(2);
        // 多人出行的受领人，金额为零
        Map<Long, BigDecimal> noAmountMaps = new HashMap<>(2);
        // Fills both maps in place. The first map gets summed solo-trip amounts and the second
        // gets zero for each person on a shared trip.
        this.groupAmountByTravels(applier, reimburserAmountMaps, noAmountMaps);
        // This merge keeps existing amounts, so anyone who also appears on a multi-traveler line
        // keeps the amount single-traveler lines gave them. For example, 300 from a solo line
        // stays 300 when the same person is on a shared line.
        noAmountMaps.forEach(reimburserAmountMaps::putIfAbsent);
        // 受领人对应的多个金额添加收款
        List<Long> reimburseIds = new ArrayList<>(2);
        // Iterates a HashMap, so the order of the created account rows does not follow trip order.
        // A false result means no default account was found and no row was created.
        reimburserAmountMaps.forEach((Long reimburserId, BigDecimal approveCurrAmount) -> {
            if (!this.buildMultiAccountEntry(reimburserId, approveCurrAmount)) {
                reimburseIds.add(reimburserId);
            }
        });

        // 费用承担公司动态赋值到收款信息 用关联单据行分别合并
        DynamicObjectCollection tripEntry = this.getModel().getDataEntity(true).getDynamicObjectCollection("tripentry");
        // Maps traveler id to the expense-bearing company of a detail row, so that the company can
        // be copied onto the matching account rows.
        Map<Long, DynamicObject> payerIdMapAccCostCompany = new HashMap<>(reimburserAmountMaps.size());
        tripEntry.stream().forEach(card -> {
            DynamicObjectCollection detailEntry = card.getDynamicObjectCollection("entryentity");
            detailEntry.stream().forEach(row -> {
                DynamicObject accCostCompany = row.getDynamicObject("travelcostcompany");
                // Detail rows without a company are skipped, so they never set or block a
                // traveler's company.
                if (accCostCompany == null) {
                    return;
                }
                // All travelers of one row map to that row's company, so a traveler listed twice
                // merges to the same value.
                Map<Long, DynamicObject> map = row.getDynamicObjectCollection("trip2travelers")
                        .stream()
                        .filter(Objects::nonNull)
                        .collect(Collectors
                                .toMap(traver -> traver.getLong("fbasedataid_id"), traver -> accCostCompany,
                                        (v1, v2) -> accCostCompany));
                // Only ids not yet mapped are added, so the first detail row with a company wins,
                // taken in card order and then row order. For example, traveler 7 on row A with
                // company X and later on row B with company Y keeps X.
                map.entrySet()
                        .stream()
                        .filter(entry -> payerIdMapAccCostCompany.get(entry.getKey()) == null)
                        .forEach(entry -> payerIdMapAccCostCompany.put(entry.getKey(), entry.getValue()));
            });
        });
        // 满足条件则赋值
        DynamicObjectCollection accEntry = this.getModel().getDataEntity(true)
                .getDynamicObjectCollection("accountentry");
        // The account entry was cleared before the rebuild, so these are only the rows just
        // created. Each row's person id is read through its payer reference.
        IntStream.range(0, accEntry.size()).forEach(idx -> {
            Long payerId = accEntry.get(idx).getDynamicObject("payer")
                    .getDynamicObject("payer").getLong("id");
            if (payerIdMapAccCostCompany.get(payerId) != null) {
                accEntry.get(idx).set("acccostcompany", payerIdMapAccCostCompany.get(payerId));
                // The view is refreshed per changed row so the new company shows without reloading
                // the form.
                this.getView().updateView("acccostcompany", idx);
            }
        });

        // Runs after all rows are built, so the message lists only recipients that still need a
        // manual entry.
        this.showConfirm(reimburseIds);
    }

    // Reads trips in one of two layouts. In the new trip reimbursement layout, travelers and
    // amount are taken per detail row. In the other layout, travelers come from the trip card and
    // the amount is that card's summed detail amounts. In both layouts, month-settled rows add
    // nothing.
    protected void groupAmountByTravels(DynamicObject applier, Map<Long, BigDecimal> reimburserAmountMaps, Map<Long, BigDecimal> noAmountMaps) {
        if (DailyBillServiceHelper.isNewTripReim(this.getModel())) {
            DynamicObjectCollection tripEntryDOs = this.getModel().getEntryEntity("tripentry");
            for (DynamicObject tripEntry: tripEntryDOs) {
                DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry: entries) {
                    // 月结的行不参与生成收款
                    if (SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(
                            entry.getString("settlementtype"))) {
                        // A month-settled row is skipped before its travelers are read, so its
                        // travelers get neither an amount nor a zero entry from it.
                        continue;
                    }
                    DynamicObjectCollection travelers = entry.getDynamicObjectCollection("trip2travelers");
                    BigDecimal tripApproveAmount = entry.getBigDecimal("entryappamount");
                    this.addValueToMap(applier, reimburserAmountMaps, noAmountMaps, travelers, tripApproveAmount);
                }
            }
        } else {
            DynamicObjectCollection tripEntryDOs = this.getModel().getEntryEntity("tripentry");
            for (DynamicObject tripEntry: tripEntryDOs) {
                DynamicObjectCollection travelers = tripEntry.getDynamicObjectCollection("travelers");
                DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
                // A one-element array holds the running total because the lambda below cannot
                // reassign a local variable. For example, rows of 100, 50 month-settled and 200
                // give 300.
                BigDecimal[] tripApproveAmount = {BigDecimal.ZERO};
                entries.stream().filter(e -> !SettlementTypeEnum.MONTH_SETTLEMENT.getCode().equals(
                        e.getString("settlementtype"))).forEach(e -> tripApproveAmount[0] =
                        tripApproveAmount[0].add(e.getBigDecimal("entryappamount")));
                this.addValueToMap(applier, reimburserAmountMaps, noAmountMaps, travelers, tripApproveAmount[0]);
            }
        }
    }

    // With more than one traveler, each traveler gets a zero entry and the amount is not split
    // among them. With zero or one traveler, the whole amount is added to that single person, or
    // to the applier when the list is empty. For example, solo lines of 100 and 200 for the same
    // person sum to 300.
    protected void addValueToMap(DynamicObject applier, Map<Long, BigDecimal> reimburserAmountMaps, Map<Long, BigDecimal> noAmountMaps, DynamicObjectCollection travelers, BigDecimal tripApproveAmount) {
        if (travelers.size() > 1) {
            // Null traveler entries are dropped and duplicate ids keep a single zero entry; putAll
            // then overwrites earlier zeros with zero, so the result is the same.
            Map<Long, BigDecimal> tripNoAmountMap =  travelers.stream().filter(Objects::nonNull).map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toMap(e -> e, e -> BigDecimal.ZERO, (e1,e2)-> e1));
            noAmountMaps.putAll(tripNoAmountMap);
        }else {
            Long reveiverId;
            if (travelers.isEmpty()) {
                // An empty traveler list means the applier took the trip alone, so the applier's
                // primary key is used as the recipient.
                reveiverId = (Long)applier.getPkValue();
            } else {
                DynamicObject traveler = travelers.get(0);
                reveiverId = traveler.getLong("fbasedataid_id");
            }
            
            // The first amount for a person is stored as is, and later amounts are added to it.
            if (reimburserAmountMaps.get(reveiverId) != null) {
                reimburserAmountMaps.put(reveiverId, reimburserAmountMaps.get(reveiverId).add(tripApproveAmount));
            }else {
                reimburserAmountMaps.put(reveiverId, tripApproveAmount);
            }
        }
    }

	/**
	 * 根据收款人没有默认常用银行账号的那些人，弹出提示框
	 * @param reimburseIds 未生成收款信息的受领人ID
	 */
    protected void showConfirm(List<Long> reimburseIds) {
        // Nothing is shown when every recipient got an account row.
        if (!reimburseIds.isEmpty()) {
            Map<Object, DynamicObject> userArray = BusinessDataServiceHelper.loadFromCache(
                    "bos_user", "id,name", new QFilter[]{new QFilter("id", "in", reimburseIds)}
            );
            // Ids that match no user are left out of the message. If none match, no box is shown.
            if (userArray == null || userArray.size() <= 0) {
                return;
            }
            List<String> userNameList = new ArrayList<>(userArray.size());
            for (Map.Entry<Object, DynamicObject> entry : userArray.entrySet()) {
                DynamicObject dynamicObject = entry.getValue();
                userNameList.add(dynamicObject.getLocaleString("name").getLocaleValue());
            }
            if (!userNameList.isEmpty()) {
                // The list's own string form, bracketed names separated by commas, is placed
                // directly before the localized text.
                this.getView().showConfirm(
                        String.format("%1$s%2$s", userNameList, ResManager.loadKDString("没有自动产生收款信息，请手工添加。", "MultiTripReimburserPlugin_0", "fi-er-formplugin", new Object[0])),
                        MessageBoxOptions.OK
                );
            }
        }
    }

    // In the new layout, the traveler collections of all detail rows are appended into the first
    // row's collection object and that object is returned. The result is null when the card has no
    // detail rows. In the other layout, the card's own travelers collection is returned.
    protected DynamicObjectCollection getTravels(DynamicObject tripEntry) {
        DynamicObjectCollection travels = null;
        if (DailyBillServiceHelper.isNewTripReim(this.getModel())) {
            DynamicObjectCollection entries = tripEntry.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry: entries) {
                DynamicObjectCollection trip2travelers = entry.getDynamicObjectCollection("trip2travelers");
                if (travels == null) {
                    travels = trip2travelers;
                } else {
                    travels.addAll(trip2travelers);
                }
            }
        }else {
            travels = tripEntry.getDynamicObjectCollection("travelers");
        }
        return travels;
    }

    // Returns false without touching the entry when the payer has no default account. Otherwise it
    // creates a row, fills it from the first default account, and returns true.
    private boolean buildMultiAccountEntry(final Long reimburserId, final BigDecimal approveCurrAmount) {
        IDataModel model = this.getModel();
        List<DynamicObject> defaultAccounts = PayeeServiceHelper.getOtherDefaultAccountByPayerID(
                reimburserId, null, false
        );
        if (defaultAccounts == null || defaultAccounts.isEmpty()) {return false;}
        
        DynamicObject defaultAccount = defaultAccounts.get(0);

        if (null == defaultAccount) {
            return false;
        }
        int rowIndex = model.createNewEntryRow("accountentry");
        // 给受领人新增款项设置对应默认账号
        CoreBaseBillServiceHelper.fillAccountEntry(model, rowIndex, defaultAccount);
        Map<String, Object> currencyMap = AmountChangeUtil.getCurrencyPayerAndParam(model, rowIndex, reimburserId);
        // Converts the approved amount into the row's original currency using the currency map and
        // the row's quote type.
        BigDecimal approveOriAmount = AmountChangeUtil.getOriAmount(
                approveCurrAmount, currencyMap,
                (String) model.getValue("accquotetype", rowIndex)
        );
        model.setValue("accountcurrency", currencyMap.get("currencyId"), rowIndex);
        model.setValue("accexchangerate", currencyMap.get("exchangeRate"), rowIndex);
        // The received and not-yet-paid amounts both start as the full approved amount, in both
        // the bill currency and the original currency.
        model.setValue("receiveamount", approveCurrAmount, rowIndex);
        model.setValue("orireceiveamount", approveOriAmount, rowIndex);
        model.setValue("accnotpayamount", approveCurrAmount, rowIndex);
        model.setValue("oriaccnotpayamount", approveOriAmount, rowIndex);
        return true;
    }

    private void deleteOldReciptInformation(){
        // 清空收款信息分录
        getModel().deleteEntryData("accountentry");
    }
}
