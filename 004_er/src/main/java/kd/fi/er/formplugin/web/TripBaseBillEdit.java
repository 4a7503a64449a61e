/*
 * Helpers shared by trip bill edit forms: counting the trips' distinct currencies, setting the
 * single receiving row's currency and rate from them, summing entry amounts into header fields,
 * formatting the trip amount label in the bill currency, and enabling or locking the receiving
 * exchange rate. refreshAccCurrency takes the count from getTripEntryCurrencyCount as an argument.
 * It ends by calling isLockAccexchangeByAccCurrency on row 0, so the rate's lock follows the
 * currency it just wrote. pageCache is set only in initialize, so subclasses can read it only
 * after that.
 */
package kd.fi.er.formplugin.web;

import java.math.BigDecimal;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.fi.er.business.daily.service.model.CurrencyBO;
import kd.fi.er.business.utils.AmountUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * Base of the web trip bill plugins: the trip edit page, entry totals, the trip amount label and
 * the receiving currency that follows the trips' currencies.
 */
public class TripBaseBillEdit extends AbstractBillPlugIn implements RowClickEventListener {

    /**
     * Entry keys used by subclasses too: trip rows carry tripcurrency and tripexchangerate,
     * receiving rows carry accountcurrency and accexchangerate.
     */
    protected static final String TRIPENTRY = "tripentry";
    protected static final String ACCOUNTENTRY = "accountentry";

    /** 收款汇率相关字段是否由用户手工改过（点过收款币别、汇率、原币收款金额） */
    protected boolean flag = false;

    /**
     * Null until initialize runs.
     */
    protected IPageCache pageCache;

    @Override
    public void initialize() {
        super.initialize();
        // Keeps the page cache in a field so subclass handlers can reach it without asking the
        // view again.
        pageCache = this.getPageCache();
    }

    /**
     * Does nothing here; subclasses override it to react to row clicks.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
    }

    /**
     * 行程编辑页面
     */
    protected String getTripEntryEditForm() {
        // Form id of the page that edits one trip row; subclasses may return another id.
        return "er_tripentryedit";
    }

    /**
     * 行程中不同出差币别的个数
     */
    protected int getTripEntryCurrencyCount() {
        // Trip rows without a currency give a null pk and are filtered out, so they don't count.
        // For example, trips in CNY, CNY and USD give 2, and an empty entry gives 0; the stream's
        // long count is cast to int.
        DynamicObjectCollection tripEntry = this.getModel().getEntryEntity(TRIPENTRY);
        return (int) tripEntry.stream()
                .map(trip -> ErCommonUtils.getPk(trip.getDynamicObject("tripcurrency")))
                .filter(Objects::nonNull)
                .distinct()
                .count();
    }

    /**
     * 只有一条收款信息且收款币别不取收款人账户币别时：行程只有一种币别则收款币别、汇率取该行程的，否则取单据币别、汇率 1
     */
    protected void refreshAccCurrency(IDataModel model, int tripCurrencyCount) {
        // Only a bill with exactly one receiving row is refreshed; with zero or several rows
        // nothing changes.
        if (model.getEntryRowCount(ACCOUNTENTRY) != 1) {
            return;
        }
        Long companyId = ErCommonUtils.getPk(model.getValue("company"));
        // When the company parameter is "1", the receiving currency comes from the payee's
        // account, so this method leaves it alone; a null company skips the check and goes on.
        if (companyId != null && "1".equals(SystemParamterUtil.isgetaccountcurrency(companyId))) {
            return;
        }
        // Default when the trips don't share one currency: bill currency at rate 1.
        Object currencyId = ErCommonUtils.getPk(model.getValue("currency"));
        BigDecimal exchangeRate = BigDecimal.ONE;
        // With one distinct currency, row 0 is read as the trip that supplies currency and rate.
        if (tripCurrencyCount == 1) {
            DynamicObject trip = model.getEntryRowEntity(TRIPENTRY, 0);
            currencyId = ErCommonUtils.getPk(trip.getDynamicObject("tripcurrency"));
            // A trip with no rate keeps the default of 1.
            if (trip.getBigDecimal("tripexchangerate") != null) {
                exchangeRate = trip.getBigDecimal("tripexchangerate");
            }
        }
        model.setValue("accountcurrency", currencyId, 0);
        model.setValue("accexchangerate", exchangeRate, 0);
        // Re-runs the lock check on row 0 with the currency that was just set, so the rate field's
        // enabled state matches it.
        isLockAccexchangeByAccCurrency(0, (DynamicObject) model.getValue("accountcurrency", 0));
    }

    /**
     * 分录金额字段合计写入单据头字段
     */
    protected BigDecimal refreshTotalAmount(String entryName, String entryAmountField, String totalAmountField) {
        // Sums one amount field over every row of an entry, writes the sum to a header field and
        // returns it.
        IDataModel model = this.getModel();
        BigDecimal totalAmount = BigDecimal.ZERO;
        int rowCount = model.getEntryRowCount(entryName);
        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            BigDecimal amount = (BigDecimal) model.getValue(entryAmountField, rowIndex);
            // Rows with no amount are skipped; an empty entry writes and returns zero. For
            // example, rows 100, null and 50.5 give 150.5.
            if (amount != null) {
                totalAmount = totalAmount.add(amount);
            }
        }
        model.setValue(totalAmountField, totalAmount);
        return totalAmount;
    }

    /**
     * 行程金额标签（labvtripamount），按单据币别格式化
     */
    protected void refreshTripAmountLabel(BigDecimal tripAmount) {
        Control control = this.getView().getControl("labvtripamount");
        // Layouts without this label, or where the control is not a Label, get no update.
        if (!(control instanceof Label)) {
            return;
        }
        // The format takes the current user's id together with the bill currency's symbol and
        // precision.
        CurrencyBO currencyBO = new CurrencyBO(ErCommonUtils.getPk(this.getModel().getValue("currency")));
        ((Label) control).setText(AmountUtils.getMoneyFormatter(RequestContext.get().getCurrUserId(),
                currencyBO.getSymbol(), currencyBO.getPrecision()).format(tripAmount));
    }

    /**
     * 收款币别与单据币别相同时汇率固定为 1，锁定收款汇率
     */
    protected void isLockAccexchangeByAccCurrency(int rowIndex, DynamicObject accountCurrency) {
        // A negative row index means there is no row to act on, so nothing is changed.
        if (rowIndex < 0) {
            return;
        }
        Long billCurrencyId = ErCommonUtils.getPk(this.getModel().getValue("currency"));
        // A null receiving currency counts as different, so the rate stays editable. With the bill
        // in CNY, a CNY receiving row disables the rate and a USD row enables it.
        boolean sameCurrency = accountCurrency != null && Objects.equals(billCurrencyId, ErCommonUtils.getPk(accountCurrency));
        // The flag is applied only to the accexchangerate cell of the given row.
        this.getView().setEnable(!sameCurrency, rowIndex, "accexchangerate");
    }
}
