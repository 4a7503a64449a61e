/*
 * Edit plugin for the stop-payment form, which only lets each approved amount shrink.
 * beforeBindData copies the isstopreim custom parameter into the model, and afterBindData reads it
 * back from there. When the flag is set, afterBindData stores each expense and account entry row's
 * current amount in the page cache, keyed by the row's primary key. It then unlocks the
 * description and the editable amount columns. propertyChanged later looks up that cached value
 * and reverts any edit that raises an amount. The cache must be filled in afterBindData before any
 * edit is checked.
 */
package kd.fi.er.formplugin.daily.web.loan;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

/**
 * @Desc ：止付编辑插件
 */
public class ErLoanStopGridEdit extends AbstractFormPlugin {

    /**
     * Filled lazily by getClientViewProxy and reused for every grid column call.
     */
    private IClientViewProxy clientViewProxy = null;

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // Set before binding so afterBindData can read the flag from the model instead of the show
        // parameter.
        this.getModel().setValue("isstopreim", parameter.getCustomParam("isstopreim"));
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Boolean isStop = (Boolean) this.getModel().getValue("isstopreim");
        if (!isStop) {
            return;
        }
        IPageCache pageCache = this.getPageCache();
        // addExact throws ArithmeticException on int overflow instead of wrapping; the sum only
        // sizes the map.
        int count = Math.addExact(getModel().getEntryRowCount("expenseentryentity"), getModel().getEntryRowCount("accountentry"));
        Map<String, String> preAmounts = new HashMap<>(count);
        String key;
        DynamicObjectCollection expEntries = this.getModel().getEntryEntity("expenseentryentity");
        for (DynamicObject entry : expEntries) {
            // Keys are entry primary keys as strings, the same form propertyChanged uses for its
            // lookup.
            key = String.valueOf(entry.getPkValue());
            preAmounts.put(key, String.valueOf(entry.getBigDecimal("expeapproveamount")));
        }
        expEntries = this.getModel().getEntryEntity("accountentry");
        for (DynamicObject entry : expEntries) {
            key = String.valueOf(entry.getPkValue());
            // The cached account amount follows the bill kind: orireceiveamount for ordinary
            // bills, accapproveamount for apply-pay bills.
            if (!ErEntityTypeUtils.isApplyPayBill(getView().getEntityId())) {
                preAmounts.put(key, String.valueOf(entry.getBigDecimal("orireceiveamount")));
            } else {
                preAmounts.put(key, String.valueOf(entry.getBigDecimal("accapproveamount")));
            }
        }
        // Stores every pair in the page cache, where propertyChanged reads it back by key.
        pageCache.put(preAmounts);
        // With a null entry key, unlockFirst updates the header field's control metadata instead
        // of a grid column.
        unlockFirst("description", null);
        // Ordinary bills unlock the expense and receive amounts; apply-pay bills unlock only the
        // account approved amount.
        if (!ErEntityTypeUtils.isApplyPayBill(getView().getEntityId())) {
            unlockFirst("expeapproveamount", "expenseentryentity");
            unlockFirst("orireceiveamount", "accountentry");
        } else {
            unlockFirst("accapproveamount", "accountentry");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String propName = e.getProperty().getName();
        String propDisName = "";
        if (null != e.getProperty().getDisplayName()) {
            propDisName = e.getProperty().getDisplayName().getLocaleValue();
        }

        ChangeData[] valueSet = e.getChangeSet();
        // Only the first change record is read, giving the new value, the old value and the row.
        Object propValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        int rowIndex = valueSet[0].getRowIndex();
        switch (propName) {
            case "expeapproveamount":
            case "accapproveamount":
            case "orireceiveamount":
                // Each amount field is checked only for its bill kind: expeapproveamount and
                // orireceiveamount for ordinary bills, accapproveamount for apply-pay bills.
                if (("expeapproveamount".equalsIgnoreCase(propName) || "orireceiveamount".equalsIgnoreCase(propName))
                        && ErEntityTypeUtils.isApplyPayBill(getView().getEntityId())
                        || "accapproveamount".equalsIgnoreCase(propName) && !ErEntityTypeUtils.isApplyPayBill(getView().getEntityId())) {
                    return; // 该单据类型不校验此金额字段
                }
                Boolean isStop = (Boolean) this.getModel().getValue("isstopreim");
                if (!isStop) {
                    return;
                }
                IPageCache pageCache = this.getPageCache();
                // The changed property's parent name gives the entry, so the row's primary key
                // finds its cached original amount.
                DynamicObject entity = this.getModel().getEntryRowEntity(e.getProperty().getParent().getName(), rowIndex);
                // Worked example: cached "100.00"; an edit to 120 gives compareTo 1 and is
                // reverted, while 100.00 or 80 is kept.
                BigDecimal preAmount = new BigDecimal(pageCache.get(String.valueOf(entity.getPkValue())));
                BigDecimal newAmount = (BigDecimal) propValue;
                if (newAmount.compareTo(preAmount) > 0) {
                    // Writing oldValue back fires this handler again, and that pass is kept unless
                    // oldValue itself exceeds the cached amount.
                    this.getModel().setValue(propName, oldValue, rowIndex);
                    this.getView().showTipNotification(ResManager.loadKDString("止付核定金额不能大于原核定金额。",
                            "ErStopEdit_0", "fi-er-formplugin", new Object[0]));
                }
                break;
            default:
                break;
        }
    }

    private void unlockFirst(String field, String entryKey) {
        if (StringUtils.isEmpty(entryKey)) {
            Map<String, Object> prop = new HashMap<>(1);
            prop.put("l", 0);
            this.getView().updateControlMetadata(field, prop);
        } else {
            // Grid columns are changed on the client by calling setColProp with the field, "l" and
            // 0.
            getClientViewProxy().invokeControlMethod(entryKey, "setColProp", new Object[] {field, "l", 0});
        }
    }

    /**
     * clientviewproxy
     */
    private IClientViewProxy getClientViewProxy() {
        // Fetched from the view once and reused for later calls.
        if (clientViewProxy == null) {
            clientViewProxy = this.getView().getService(IClientViewProxy.class);
        }
        return clientViewProxy;
    }

    /**
     * 设置列名
     */
    private void setColumnProperty(String field, String header) {
        Map<String, Object> arg = new HashMap<>();
        arg.put("zh_CN", header);

        Map<String, Object> map = new HashMap<>();
        map.put("header", arg);

        this.getView().updateControlMetadata(field, map);
    }

}
