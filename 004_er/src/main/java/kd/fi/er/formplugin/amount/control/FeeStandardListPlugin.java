/*
 * Links selected fee standards of er_standard into a summary-control group from a list, and
 * unlinks them again. The summarycontrol operation first runs canSummaryControl. If that passes,
 * setStandardsToSelectedBill gives every selected standard the ids of all selected standards and
 * turns its summarycontrol flag on. The cancelsummarycontrol operation asks for confirmation, and
 * a Yes answer reaches confirmCallBack, which runs removeStandardsToSelectedBill. Both writers
 * work in their own new transaction and rethrow any failure, which the callers turn into a failure
 * tip and a log entry; on success the list is refreshed.
 */
package kd.fi.er.formplugin.amount.control;

import java.util.Collection;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class FeeStandardListPlugin extends AbstractListPlugin {


    private static Log logger = LogFactory.getLog(FeeStandardListPlugin.class);
    private static final String BARCONTROL = "bar_control";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers click listeners for the three toolbar items; the summary-control work itself
        // is done in afterDoOperation, chosen by operation key.
        this.addItemClickListeners(new String[]{BARCONTROL, "summarycontrol", "cancelsummarycontrol"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        Object source = evt.getSource();
        // Only operations whose source is Donothing are handled here, and the operation key is
        // compared ignoring case.
        if (source instanceof Donothing) {
            String operateKey = evt.getOperateKey();
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // The selected rows are read from billlistap at the moment the operation finishes.
            ListView view = (ListView) this.getView();
            if (StringUtils.equalsIgnoreCase("summarycontrol", operateKey)) {
                //汇总控制--开启
                boolean canSummaryControl = canSummaryControl(selectedRows, view);
                // When validation fails, canSummaryControl has already shown the reason as a tip,
                // so this only stops.
                if (!canSummaryControl) {
                    return;
                }
                try {
                    // setStandardsToSelectedBill wraps any failure in a RuntimeException, so a
                    // failed save lands in the catch below with a tip instead of the success
                    // message.
                    setStandardsToSelectedBill(selectedRows);
                    view.showSuccessNotification(ResManager.loadKDString("关联标准成功。", "FeeStandardListPlugin_4", "fi-er-formplugin", new Object[0]));
                    view.refresh();
                } catch (Exception e) {
                    view.showTipNotification(ResManager.loadKDString("关联标准失败。", "FeeStandardListPlugin_5", "fi-er-formplugin", new Object[0]));
                    logger.error("setStandardsToSelectedBill>>>", e);
                }

            } else if (StringUtils.equalsIgnoreCase("cancelsummarycontrol", operateKey)) {
                //汇总控制--取消
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("cancelsummarycontrol", this);
                // Cancelling changes stored links, so it proceeds only after a Yes answer; the
                // callback id cancelsummarycontrol routes that answer to confirmCallBack.
                view.showConfirm(ResManager.loadKDString("您确定要取消关联吗？", "FeeStandardListPlugin_6", "fi-er-formplugin", new Object[0]),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        //汇总控制--取消
        if (StringUtils.equals("cancelsummarycontrol", messageBoxClosedEvent.getCallBackId())
                && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            // The selection is read again here, after the dialog closes, rather than carried over
            // from afterDoOperation.
            BillList billList = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            ListView view = (ListView) this.getView();
            try {
                // A selection whose standards carry no links saves nothing but still reaches the
                // success message.
                removeStandardsToSelectedBill(selectedRows);
                view.showSuccessNotification(ResManager.loadKDString("取消关联成功。", "FeeStandardListPlugin_7", "fi-er-formplugin", new Object[0]));
                view.refresh();
            } catch (Exception e) {
                view.showTipNotification(ResManager.loadKDString("取消关联失败。", "FeeStandardListPlugin_8", "fi-er-formplugin", new Object[0]));
                logger.error("removeStandardsToSelectedBill>>>", e);
            }
        }

    }

    /**
     * Loads each selected standard with only summarycontrol and relatedstandard, then saves twice
     * in one new transaction: first with every relatedstandard collection emptied, then with each
     * collection holding every selected id, the standard's own id included. Example: selecting A,
     * B and C leaves A, B and C each linked to A, B and C, with summarycontrol true. An empty or
     * null selection, or ids that load no rows, return without saving.
     */
    private void setStandardsToSelectedBill(ListSelectedRowCollection selectedRows) {
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }
        DynamicObject[] selectBills = BusinessDataServiceHelper.load("er_standard",
                "summarycontrol,relatedstandard", new QFilter[]{new QFilter("id", "in", primaryKeyValues)});
        if (selectBills.length > 0) {
            // 先清空已有的关联标准
            try (TXHandle txHandle = TX.requiresNew()) {
                try {
                    for (DynamicObject selectBill : selectBills) {
                        DynamicObjectCollection relatedstandards = selectBill.getDynamicObjectCollection("relatedstandard");
                        relatedstandards.clear();
                        selectBill.set("relatedstandard", relatedstandards);
                    }
                    // This first save stores the emptied collections before they are refilled
                    // below; both saves share the transaction, so a failure in the second also
                    // rolls back the first.
                    SaveServiceHelper.save(selectBills);
                    // 再行关联， 每个关联自己
                    for (DynamicObject selectBill : selectBills) {
                        DynamicObjectCollection relatedstandards = selectBill.getDynamicObjectCollection("relatedstandard");
                        // An empty collection has no row to read the entry type from, so a
                        // placeholder row is added. It is removed again once the type is read.
                        if (relatedstandards.isEmpty()) {
                            relatedstandards.addNew();
                        }
                        DynamicObjectType standardType = relatedstandards.get(0).getDataEntityType();
                        relatedstandards.clear();
                        // Each new row points to one selected standard, with the id set through
                        // both fbasedataid and FBASEDATAID_id.
                        for (Object r : primaryKeyValues) {
                            DynamicObject tmpDynamicObject = new DynamicObject(standardType);

                            tmpDynamicObject.set("fbasedataid", r);
                            tmpDynamicObject.set("FBASEDATAID_id", r);
                            relatedstandards.add(tmpDynamicObject);
                        }
                        selectBill.set("relatedstandard", relatedstandards);
                        selectBill.set("summarycontrol", Boolean.TRUE);
                    }
                    SaveServiceHelper.save(selectBills);
                } catch (Exception e) {
                    // markRollback makes closing the handle roll back instead of commit; the
                    // exception is then rethrown, logged again by the outer catch and wrapped once
                    // more.
                    txHandle.markRollback();
                    logger.error("----开启汇总控制异常报错----", e);
                    throw new RuntimeException(e);
                }
            } catch (Exception e) {
                logger.error("----开启汇总控制异常报错----", e);
                throw new RuntimeException(e);
            }

        }
    }

    /**
     * Unlinks whole groups: it gathers every standard id referenced in the relatedstandard rows of
     * the selected standards, loads those standards, and clears summarycontrol and relatedstandard
     * on each. Example: selecting only A, when A is linked to A, B and C, unlinks all three,
     * although B and C were not selected. Nothing is saved when the selection is empty, when no
     * selected standard has links, or when the linked ids load no rows.
     */
    private void removeStandardsToSelectedBill(ListSelectedRowCollection selectedRows) {
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
        if (primaryKeyValues == null || primaryKeyValues.length == 0) {
            return;
        }
        // The selected standards are loaded through the cache; only their relatedstandard rows are
        // used, to find the group members.
        Collection<DynamicObject> selectBills = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "er_standard").values();
        if (!selectBills.isEmpty()) {
            // A set, so an id shared by several selected standards of the same group is loaded
            // only once.
            Set<Long> ids = new HashSet<>();
            for (DynamicObject selectBill : selectBills) {
                DynamicObjectCollection relatedstandards = selectBill.getDynamicObjectCollection("relatedstandard");
                if (relatedstandards != null && relatedstandards.size() > 0) {
                    for (DynamicObject relatedstandard : relatedstandards) {
                        if (relatedstandard != null) {
                            ids.add(relatedstandard.getLong("FBASEDATAID_id"));
                        }
                    }
                }
            }
            if (!ids.isEmpty()) {
                DynamicObject[] billList = BusinessDataServiceHelper.load("er_standard",
                        "summarycontrol,relatedstandard", new QFilter[]{new QFilter("id", "in", ids)});
                if (billList.length > 0) {
                    try (TXHandle txHandle = TX.requiresNew()) {
                        try {
                            for (DynamicObject bill : billList) {
                                bill.set("summarycontrol", Boolean.FALSE);
                                bill.set("relatedstandard", null);
                            }
                            SaveServiceHelper.save(billList);
                        } catch (Exception e) {
                            txHandle.markRollback();
                            logger.error("----取消汇总控制异常报错----", e);
                            throw new RuntimeException(e);
                        }
                    } catch (Exception e) {
                        logger.error("----取消汇总控制异常报错----", e);
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Validates a selection before linking and shows the reason as a tip whenever it returns
     * false. The checks run in this order: at least two rows are selected; no selected standard
     * already has summarycontrol on; none has actualreimexpense on; and currency, createorg,
     * ctlperiod, ctlnumber, summarycontrol and actualreimexpense each hold a single value across
     * the selection. If the ids load no standards, it returns true.
     */
    public boolean canSummaryControl(ListSelectedRowCollection selectedRows, IFormView view) {
        Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();

        if (primaryKeyValues == null
                || (primaryKeyValues != null && primaryKeyValues.length < 2)) {
            view.showTipNotification(ResManager.loadKDString("请选择至少2条数据操作。", "FeeStandardListPlugin_1", "fi-er-formplugin", new Object[0]));
            return false;
        } else {

            Collection<DynamicObject> selectBills = BusinessDataServiceHelper.loadFromCache(primaryKeyValues, "er_standard").values();
            if (!selectBills.isEmpty()) {
                // Each set collects the distinct values of one field, so size 1 means all selected
                // standards agree. Example: currencies CNY, CNY and USD give a set of size 2, and
                // the selection is rejected below. A missing currency or createorg becomes a null
                // element and an empty ctlperiod becomes the empty string, so standards that all
                // lack a value still count as equal.
                Set currencyset = selectBills.stream().map(v -> v.get("currency") != null ? ((DynamicObject) v.get("currency")).getPkValue() : null).collect(Collectors.toSet());
                Set createorgSet = selectBills.stream().map(v -> v.get("createorg") != null ? ((DynamicObject) v.get("createorg")).getPkValue() : null).collect(Collectors.toSet());
                Set ctlperiodSet = selectBills.stream().map(v -> !StringUtils.isEmpty(v.getString("ctlperiod")) ? v.getString("ctlperiod") : "").collect(Collectors.toSet());
                Set ctlnumberSet = selectBills.stream().map(v -> v.getInt("ctlnumber")).collect(Collectors.toSet());
                // Holds only true values, so it is non-empty as soon as one selected standard
                // already has summary control on.
                Set opensummarycontrolSet = selectBills.stream().filter(m -> m.getBoolean("summarycontrol")).map(v -> v.getBoolean("summarycontrol")).collect(Collectors.toSet());
                Set summarycontrolSet = selectBills.stream().map(v -> v.getBoolean("summarycontrol")).collect(Collectors.toSet());
                Set actualreimexpenseSet = selectBills.stream().map(v -> v.getBoolean("actualreimexpense")).collect(Collectors.toSet());
                if (opensummarycontrolSet != null && opensummarycontrolSet.size() > 0) {//只要有1个被关联了，就直接提示然后return
                    view.showTipNotification(ResManager.loadKDString("当前标准已被关联，请先取消关联。", "FeeStandardListPlugin_3", "fi-er-formplugin", new Object[0]));
                    return Boolean.FALSE;
                }

                Set openActualreimSet = selectBills.stream().filter(m -> m.getBoolean("actualreimexpense")).map(v -> v.getBoolean("actualreimexpense")).collect(Collectors.toSet());
                if (openActualreimSet != null && openActualreimSet.size() > 0) {//只要有1个开启了实报实销，就直接提示然后return
                    view.showTipNotification(ResManager.loadKDString("已开启实报实销数据，不允开启汇总控制。", "FeeStandardListPlugin_9", "fi-er-formplugin", new Object[0]));
                    return Boolean.FALSE;
                }

                // This is reached only when every standard has summarycontrol and
                // actualreimexpense false, so those two sets already have size 1 here; the other
                // four fields decide the result.
                if (currencyset.size() != 1 || createorgSet.size() != 1 || ctlperiodSet.size() != 1 || ctlnumberSet.size() != 1 || summarycontrolSet.size() != 1 || actualreimexpenseSet.size() != 1) {
                    view.showTipNotification(ResManager.loadKDString("所选数据的创建组织、币别、控制周期、报销频率、汇总控制及实报实销字段值须相同。", "FeeStandardListPlugin_2", "fi-er-formplugin", new Object[0]));
                    return Boolean.FALSE;
                }
            }

            return Boolean.TRUE;
        }
    }


}
