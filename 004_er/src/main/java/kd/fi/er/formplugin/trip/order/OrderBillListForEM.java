/*
 * Extends an order bill list with three actions that work through dialogs. After a successful
 * updateticketstatus operation it opens er_updata_planebill for the one selected row. The
 * pushmessage item sorts the selected orders by confirmed state and feedback and asks a confirm
 * dialog, and confirmCallBack then sends confirmation messages for the orders that remain. The
 * batchedit item opens er_batch_modify, and the key/value it returns is written onto the selected
 * bills and their related order and checking bills, with one log entry per row. The two page cache
 * flags are set by itemClick before a dialog and read and removed by confirmCallBack.
 */
package kd.fi.er.formplugin.trip.order;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.message.ErMessageServiceHelper;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.formplugin.trip.util.BatchEditUtil;
import kd.fi.er.model.FormModel;

import org.apache.commons.lang.StringUtils;

/**
 * Both dialogs report back through closedCallBack, which tells them apart by action id.
 */
public class OrderBillListForEM extends OrderBillList {
    /**
     * Page cache key. The value "true" means the dialog offered to leave out orders that already
     * have feedback, so a No or Cancel answer in confirmCallBack drops them from sending.
     */
    private static String existfeedback = "existfeedback";
    /**
     * Page cache key. The value "true" means a No or Cancel answer returns to the list without
     * sending anything.
     */
    private static String returnList = "returnList";
    private static final Log logger = LogFactory.getLog(OrderBillListForEM.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registers the two toolbar keys so that itemClick receives their clicks.
        addItemClickListeners("pushmessage", "batchedit");
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The main-org condition is widened so that rows match on company or expcommitcomnum as
        // well, using the same compare operator and value. For example, a main-org filter of "=
        // 100" also lets through rows whose company is 100 or whose expcommitcomnum is 100.
        QFilter mainOrgQFilter = e.getMainOrgQFilter();
        // With no main-org filter there is nothing to widen, and the superclass filter stands as
        // is.
        if (mainOrgQFilter != null) {
            Object mainOrgValue = mainOrgQFilter.getValue();
            String cp = mainOrgQFilter.getCP();
            // The result of the or chain is not stored, so this depends on or extending
            // mainOrgQFilter itself.
            mainOrgQFilter.or(new QFilter("company", cp, mainOrgValue))
                    .or(new QFilter("expcommitcomnum", cp, mainOrgValue));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
    }

    @Override
    public void filterColumnSetFilter(SetFilterEvent args) {
        super.filterColumnSetFilter(args);
        // Adds a condition on top of whatever the superclass put in the list: filter columns only
        // offer rows whose orgpattern is 1, 2 or 5.
        args.getQFilters().add(new QFilter("orgpattern", "in",
                new Object[] {Integer.valueOf(1), Integer.valueOf(2), Integer.valueOf(5)}));
    }

    @Override
    public String getEntity(String entity) {
        // Returns the given entity id unchanged, so the list's own entity is used as is.
        return entity;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Runs only for the updateticketstatus key, and only when that operation reports success.
        if ("updateticketstatus".equals(operateKey)) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                IListView listView = (IListView) this.getView();
                // Exactly one row is required. Zero rows shows the OrderBillListForEM_5 message,
                // and two or more show OrderBillListForEM_1; both stop without opening the dialog.
                if (listView.getSelectedRows().size() == 0) {
                    this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002",
                            "OrderBillListForEM_5", "fi-er-formplugin", new Object[] {}));
                    return;
                }
                if (listView.getSelectedRows().size() > 1) {
                    this.getView().showMessage(ResManager.loadKDString("\u4e0d\u652f\u6301\u6279\u91cf\u64cd\u4f5c\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6570\u636e\u3002",
                            "OrderBillListForEM_1", "fi-er-formplugin", new Object[] {}));
                    return;
                }
                ListSelectedRow row = listView.getSelectedRows().get(0);
                QFilter[] qFilters =
                        {new QFilter("id", "=", row.getPrimaryKeyValue())};
                // Only id and ticketstatus are read from the list's entity, because those are all
                // the dialog receives besides the entity id.
                DynamicObject orderBill = QueryServiceHelper.queryOne(listView.getListModel().getEntityId(),
                        "id, ticketstatus", qFilters);
                FormShowParameter fsp = new FormShowParameter();
                // This form id doubles as the close callback's action id, which closedCallBack
                // matches on.
                fsp.setFormId("er_updata_planebill");
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                Map<String, Object> map = new HashMap<>(2);
                map.put("billtype", listView.getListModel().getEntityId());
                map.put("billid", orderBill.getLong("id"));
                map.put("ticketstatus", orderBill.getString("ticketstatus"));
                fsp.setCustomParams(map);
                // The action id is the form id, so closedCallBack can tell this dialog apart from
                // er_batch_modify.
                fsp.setCloseCallBack(new CloseCallBack(this, fsp.getFormId()));
                this.getView().showForm(fsp);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // The list is refreshed only when the returned map's result value parses as true. A "true"
        // or Boolean.TRUE result refreshes; a missing result, a non-map return or any other text
        // does nothing.
        if ("er_updata_planebill".equals(closedCallBackEvent.getActionId())) {
            Object data = closedCallBackEvent.getReturnData();
            if (data instanceof Map && ((Map) data).get("result") != null
                    && Boolean.parseBoolean(((Map) data).get("result").toString())) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fee\u6539\u6210\u529f\u3002",
                        "OrderBillListForEM_2", "fi-er-formplugin", new Object[] {}));
                this.getView().invokeOperation("refresh");
            }
        } else if ("er_batch_modify".equals(closedCallBackEvent.getActionId())) {
            // A null return (the dialog closed without data) skips the update entirely.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                IListView listView = (IListView) this.getView();
                // The edit is applied to the rows selected when the dialog closes, not to those
                // selected when it opened.
                ListSelectedRowCollection selectedRows = listView.getSelectedRows();
                modifyData(selectedRows, returnData);
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fee\u6539\u6210\u529f\u3002",
                        "OrderBillListForEM_2", "fi-er-formplugin", new Object[] {}));
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("pushmessage".equals(itemKey)) {
            IListView listView = (IListView) this.getView();

            // With no selection, a message is shown and no dialog or callback follows.
            int selectedSize = listView.getSelectedRows().size();
            if (selectedSize == 0) {
                this.getView().showMessage(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002",
                        "OrderBillListForEM_5", "fi-er-formplugin", new Object[] {}));
                return;
            }
            // Collects the primary keys of the selected rows so that one query fetches the state
            // of all of them.
            List<Object> ids = Arrays.stream(listView.getSelectedRows().toArray())
                    .map(e -> ((ListSelectedRow) e).getPrimaryKeyValue()).collect(Collectors.toList());

            QFilter[] qFilters = new QFilter[] {new QFilter("id", "in", ids)};
            // Only isconfirm and feedback are fetched. The counts below are compared with
            // selectedSize, which assumes the query returns one row per selected id.
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(listView.getListModel().getEntityId(),
                    "isconfirm,feedback", qFilters);
            long confirmedSize = dynamicObjects.stream().filter(e -> e.getBoolean("isconfirm")).count();
            // Feedback counts as present when the text is not blank, so whitespace-only feedback
            // counts as none.
            long feedbackSize = dynamicObjects.stream().filter(e -> StringUtils.isNotBlank(e.getString("feedback")))
                    .count();
            // The page cache flags tell confirmCallBack how to treat the answer of the dialog
            if (selectedSize == confirmedSize) {
                // When every selected order is confirmed, an OK-only message is shown. No flag is
                // set and no ConfirmCallBackListener is passed.
                this.getView().showConfirm(
                        ResManager.loadKDString("\u9009\u62e9\u8ba2\u5355\u5747\u5df2\u786e\u8ba4\uff0c\u65e0\u9700\u518d\u6b21\u786e\u8ba4\u3002\u8bf7\u91cd\u65b0\u9009\u62e9\u672a\u786e\u8ba4\u8ba2\u5355\u63a8\u9001\u3002",
                                "OrderBillListForEM_01", "fi-er-formplugin", new Object[] {}),
                        MessageBoxOptions.OK);
                return;
            } else if (confirmedSize == 0) {
                // No order is confirmed and all of them have feedback, so both flags are set. No
                // returns to the list; Yes resends to all of them.
                if (feedbackSize == selectedSize) {
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().getPageCache().put(existfeedback, "true");
                    MessageBoxOptions messageBoxOptions = MessageBoxOptions.YesNo;
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u9009\u62e9\u8ba2\u5355\u5747\u5df2\u53cd\u9988\uff0c\u662f\u5426\u91cd\u65b0\u63a8\u9001\u786e\u8ba4\u6d88\u606f\u3002",
                                    "OrderBillListForEM_02", "fi-er-formplugin", new Object[] {}),
                            ResManager.loadKDString("\u5426-\u8fd4\u56de\u5217\u8868\u754c\u9762\uff1b\u662f-\u91cd\u65b0\u5168\u90e8\u63a8\u9001\u3002",
                                    "OrderBillListForEM_03", "fi-er-formplugin", new Object[] {}),
                            messageBoxOptions, null,
                            new ConfirmCallBackListener("ok", this));
                    return;
                } else if (feedbackSize == 0){
                    // No order is confirmed and none has feedback, so only returnList is set.
                    // Cancel returns to the list; OK sends to all of them.
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u786e\u8ba4\u662f\u5426\u63a8\u9001\u786e\u8ba4\u901a\u77e5\u3002",
                                    "OrderBillListForEM_04", "fi-er-formplugin", new Object[] {}),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("ok", this));
                } else {
                    // No order is confirmed and only some have feedback, so only existfeedback is
                    // set. No sends only to orders without feedback; Yes sends to all. For
                    // example, with 5 selected and 2 having feedback, No sends 3 messages.
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u9009\u62e9\u7684\u6570\u636e\u4e2d\u5305\u542b\u5df2\u53cd\u9988\u7684\u6570\u636e\uff0c\u662f\u5426\u5bf9\u6b64\u90e8\u5206\u6570\u636e\u91cd\u65b0\u63a8\u9001\u3002",
                                    "OrderBillListForEM_05", "fi-er-formplugin", new Object[] {}),
                            ResManager.loadKDString("\u5426\uff1a\u4ec5\u63a8\u9001\u672a\u53cd\u9988\u7684\u8ba2\u5355\uff1b\u662f\uff1a\u63a8\u9001\u5168\u90e8\u8ba2\u5355\u3002",
                                    "OrderBillListForEM_06", "fi-er-formplugin", new Object[] {}),
                            MessageBoxOptions.YesNo, null,new ConfirmCallBackListener("ok", this));
                }
            }else {
                // Some but not all orders are confirmed, so the decision looks only at the
                // unconfirmed ones, because confirmed orders are always excluded in
                // confirmCallBack.
                long unConfirmedSize = dynamicObjects.stream().filter(e -> !e.getBoolean("isconfirm")).count();
                long unConfirmedAndFeedbackSize = dynamicObjects.stream().filter(e -> !e.getBoolean("isconfirm"))
                        .filter(e -> StringUtils.isNotBlank(e.getString("feedback"))).count();
                // Every unconfirmed order has feedback, so both flags are set. No returns to the
                // list; Yes resends to those orders. For example, with 4 selected, 1 confirmed and
                // 3 unconfirmed all with feedback, Yes sends 3.
                if (unConfirmedSize == unConfirmedAndFeedbackSize) {
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u9009\u62e9\u8ba2\u5355\u5747\u662f\u5df2\u786e\u8ba4/\u5df2\u53cd\u9988\u8ba2\u5355\uff0c\u5df2\u786e\u8ba4\u8ba2\u5355\u65e0\u9700\u518d\u6b21\u786e\u8ba4\uff0c\u5df2\u53cd\u9988\u8ba2\u5355\u662f\u5426\u9700\u8981\u91cd\u65b0\u63a8\u9001\u786e\u8ba4\u6d88\u606f\u3002",
                                    "OrderBillListForEM_07", "fi-er-formplugin", new Object[] {}),
                            ResManager.loadKDString("\u5426-\u8fd4\u56de\u5217\u8868\u754c\u9762\uff1b\u662f-\u91cd\u65b0\u63a8\u9001\u5df2\u53cd\u9988\u8ba2\u5355\u3002",
                                    "OrderBillListForEM_08", "fi-er-formplugin", new Object[] {}),
                            MessageBoxOptions.YesNo, null,
                            new ConfirmCallBackListener("ok", this));
                    return;
                } else if (unConfirmedAndFeedbackSize == 0) {
                    // No unconfirmed order has feedback, so only returnList is set. Cancel returns
                    // to the list; OK sends to every unconfirmed order.
                    this.getView().getPageCache().put(returnList, "true");
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u9009\u62e9\u8ba2\u5355\u5305\u542b\u5df2\u786e\u8ba4\u8ba2\u5355\uff0c\u5df2\u786e\u8ba4\u8ba2\u5355\u65e0\u9700\u518d\u6b21\u786e\u8ba4\uff0c\u5269\u4f59\u8ba2\u5355\u662f\u5426\u786e\u8ba4\u63a8\u9001\u901a\u77e5\u3002",
                                    "OrderBillListForEM_09", "fi-er-formplugin", new Object[] {}),
                            MessageBoxOptions.OKCancel,
                            new ConfirmCallBackListener("ok", this));
                } else {
                    // Only some unconfirmed orders have feedback, so only existfeedback is set. No
                    // sends to unconfirmed orders without feedback; Yes sends to all unconfirmed
                    // orders.
                    this.getView().getPageCache().put(existfeedback, "true");
                    this.getView().showConfirm(
                            ResManager.loadKDString("\u9009\u62e9\u8ba2\u5355\u5305\u542b\u5df2\u786e\u8ba4/\u5df2\u53cd\u9988\u8ba2\u5355\uff0c\u5df2\u786e\u8ba4\u8ba2\u5355\u65e0\u9700\u518d\u6b21\u786e\u8ba4\uff0c\u5df2\u53cd\u9988\u8ba2\u5355\u662f\u5426\u9700\u8981\u91cd\u65b0\u63a8\u9001\u786e\u8ba4\u6d88\u606f\u3002 ", "OrderBillListForEM_13",
                                    "fi-er-formplugin", new Object[] {}),
                            ResManager.loadKDString("\u5426\uff1a\u4ec5\u63a8\u9001\u672a\u53cd\u9988\u7684\u8ba2\u5355\uff1b\u662f\uff1a\u63a8\u9001\u5168\u90e8\u8ba2\u5355\u3002",
                                    "OrderBillListForEM_06", "fi-er-formplugin", new Object[] {}),
                            MessageBoxOptions.YesNo, null,new ConfirmCallBackListener("ok", this));
                }
            }
        } else if ("batchedit".equals(itemKey)) {
            IListView listView = (IListView) getView();
            ListSelectedRowCollection selectedRows = listView.getSelectedRows();
            int selectedSize = selectedRows.size();
            // With no selection the click does nothing, and no message is shown.
            if (selectedSize == 0) {
                return;
            }
            openBatchEditPage();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Every dialog opened with the "ok" listener lands here, and the callback id is not
        // checked. The selection is read again and full objects are loaded through the list's bill
        // form id, because the sending and the message need ordernum as well as isconfirm and
        // feedback.
        List<Object> ids = Arrays.stream(((ListView) getView()).getSelectedRows().toArray())
                .map(e -> ((ListSelectedRow) e).getPrimaryKeyValue()).collect(Collectors.toList());
        DynamicObject[] dynamicObjects =
                BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache
                        .getDataEntityType(((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId()));
        // A negative answer means "back to the list" when that option was offered
        if (Boolean.parseBoolean(this.getView().getPageCache().get(returnList))
                && (messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel
                        || messageBoxClosedEvent.getResult() == MessageBoxResult.No)) {
            this.getView().getPageCache().remove(existfeedback);
            this.getView().getPageCache().remove(returnList);
            return;
        }
        // A mutable copy is made, because the excluded orders are removed from it below.
        List<DynamicObject> total = Stream.of(dynamicObjects).collect(Collectors.toList());
        // Confirmed orders are always excluded, whatever the answer.
        List<DynamicObject> confrimList =
                total.stream().filter(e -> e.getBoolean("isconfirm")).collect(Collectors.toList());
        // Stays empty unless existfeedback was set and the answer was negative, so feedback orders
        // are otherwise kept for sending.
        List<DynamicObject> feedbackList=new ArrayList<>(1);
        // A negative answer excludes orders that already have feedback
        if (Boolean.parseBoolean(this.getView().getPageCache().get(existfeedback)) && (messageBoxClosedEvent.getResult() == MessageBoxResult.No
                || messageBoxClosedEvent.getResult() == MessageBoxResult.Cancel)) {
            feedbackList = total.stream().filter(e -> StringUtils.isNotBlank(e.getString("feedback")))
                    .collect(Collectors.toList());
                if (total.stream().allMatch(e -> e.getBoolean("isconfirm"))) {
                    return;
                }
        }

        // The flags are cleared at this point, and on the back-to-list return above. The other
        // early return keeps them for the next dialog.
        this.getView().getPageCache().remove(existfeedback);
        this.getView().getPageCache().remove(returnList);
        // What is left in total is the set of orders that will be sent.
        total.removeAll(confrimList);
        total.removeAll(feedbackList);
        // The union counts an order that is both confirmed and has feedback only once as failed.
        // For example, 5 orders with 1 confirmed and 2 with feedback, one of which is the
        // confirmed one, answered No: 3 are sent and 2 are counted as failed.
        Set<DynamicObject> set = new HashSet<>(confrimList);
        set.addAll(feedbackList);
        // The message is built from resource pieces: the number sent, then the number failed, then
        // the order numbers of each excluded group.
        StringBuilder sb = new StringBuilder(ResManager.loadKDString("\u6210\u529f\u63a8\u9001\u6d88\u606f",
                "OrderBillListForEM_6", "fi-er-formplugin", new Object[] {}));
        sb.append(total.size())
                .append(ResManager.loadKDString("\u6761\uff0c\u5931\u8d25", "OrderBillListForEM_7",
                        "fi-er-formplugin", new Object[] {}))
                .append(set.size())
                .append(ResManager.loadKDString("\u6761\u3002", "OrderBillListForEM_8", "fi-er-formplugin",
                        new Object[] {}));
        // Order numbers are listed only when something was excluded. The feedback group comes
        // first, with a separator when both groups are present.
        if ((feedbackList.size() + confrimList.size()) > 0) {
            if (feedbackList.size() > 0) {
                sb.append(ResManager.loadKDString("\u8ba2\u5355\uff1a", "OrderBillListForEM_9",
                        "fi-er-formplugin", new Object[] {}))
                        .append(feedbackList.stream().map(e -> e.getString("ordernum"))
                                .collect(Collectors.toList()))
                        .append(ResManager.loadKDString("\u5df2\u53cd\u9988", "OrderBillListForEM_10",
                                "fi-er-formplugin", new Object[] {}));
            }
            if (confrimList.size() > 0) {
                if (feedbackList.size() > 0) {
                    sb.append("\uff0c");
                }
                sb.append(ResManager.loadKDString("\u8ba2\u5355\uff1a", "OrderBillListForEM_9",
                        "fi-er-formplugin", new Object[] {}))
                        .append(confrimList.stream().map(e -> e.getString("ordernum"))
                                .collect(Collectors.toList()))
                        .append(ResManager.loadKDString("\u5df2\u786e\u8ba4", "OrderBillListForEM_11",
                                "fi-er-formplugin", new Object[] {}));
            }
            // Adds the closing punctuation after the listed groups.
            if (confrimList.size() > 0 || feedbackList.size() > 0) {
                sb.append("\u3002");
            }
        }
        // Messages are sent only when at least one order remains. Otherwise the case is logged,
        // and the same summary is shown as a tip instead of a success notification.
        if (total.size() > 0) {
            ErMessageServiceHelper.sendTripOrderConfrimMessage(total.toArray(new DynamicObject[0]),
                    ((ListShowParameter) this.getView().getFormShowParameter()).getBillFormId(),
                    false,true);
            this.getView().showSuccessNotification(sb.toString());
        } else {
            logger.info("\u5546\u65c5\u96c6\u6210, \u6ca1\u6709\u9700\u8981\u53d1\u9001\u6d88\u606f\u7684\u8ba2\u5355");
            this.getView().showTipNotification(sb.toString());
        }
    }

    /**
     * Opens the batch edit dialog for the entity of this list.
     */
    private void openBatchEditPage() {
        // The list's bill form id is passed to the dialog as entityId. modifyData loads the bills
        // by the entityId found in the dialog's return data.
        ListShowParameter param = (ListShowParameter) this.getView().getFormShowParameter();
        String entityId = param.getBillFormId();
        Map<String, Object> customParamMap = new HashMap<>(16);
        customParamMap.put("entityId", entityId);
        // closedCallBack handles the action id er_batch_modify.
        FormModel formModel = new FormModel("er_batch_modify",
                ResManager.loadKDString("\u6279\u91cf\u64cd\u4f5c", "TravelExpenseBillPlugin_2",
                        "fi-er-formplugin", new Object[] {}),
                "1", true, customParamMap);
        formModel.setShowType(ShowType.Modal);
        ShowPageUtils.showPage(formModel, this);
    }

    /**
     * Whether the entity has a property with the given name.
     *
     * @param prop property name
     * @param entityId entity to look in
     * @return true if the property exists
     */
    private boolean checkPropIsExist(String prop, String entityId) {
        // Looks the property up in the entity's metadata. A missing property yields null, which
        // gives false.
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityId);
        DynamicProperty property = mainEntityType.getProperty(prop);
        if (property == null) {
            return false;
        }
        return true;
    }

    /**
     * Applies the batch edit to the selected bills and carries the change over to the related
     * order and checking bills, then writes one log entry per row.
     *
     * @param selectedRows selected list rows
     * @param returnData data returned by the batch edit dialog
     */
    private void modifyData(ListSelectedRowCollection selectedRows, Map<String, Object> returnData) {
        // The return data must hold key, value, relatedEntityId and entityId. relatedEntityId is
        // read with toString at once, so if it is absent this throws before any row changes.
        Object modifyProp = returnData.get("key");
        Object modifyValue = returnData.get("value");
        String relatedEntityId = returnData.get("relatedEntityId").toString();
        // These flags depend only on the property name, so they are computed once outside the
        // loop. Each target table is updated only if it has that property.
        boolean allOrderFlag = checkPropIsExist(modifyProp.toString(), "er_allorderbill");
        boolean checkingFlag = checkPropIsExist(modifyProp.toString(), "er_checkingbill");
        boolean allCheckingFlag = checkPropIsExist(modifyProp.toString(), "er_allcheckingbill");
        boolean checkingBillFlag = checkPropIsExist(modifyProp.toString(), relatedEntityId);
        ILogService logService = ServiceFactory.getService(ILogService.class);
        List<AppLogInfo> logInfoList = new ArrayList<>(selectedRows.size());
        for (ListSelectedRow selectedRow : selectedRows) {
            // Each selected bill is loaded separately by its primary key from the entity named in
            // the return data.
            DynamicObject billRow = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),
                    returnData.get("entityId").toString());
            // The log entry is built before the value is set on billRow.
            AppLogInfo logInfo =
                    BatchEditUtil.getAppLogInfo(returnData, modifyProp, modifyValue, billRow, this.getView());
            // A bill that fails to load is not updated, but its log entry is still added.
            if (billRow != null) {
                billRow.set(modifyProp.toString(), modifyValue);
                SaveServiceHelper.save(new DynamicObject[] {billRow});
                // The matching er_allorderbill record is found by orderid equal to the bill's
                // primary key as text. Only id and the edited field are loaded, and that is enough
                // to set the field and save it.
                if (allOrderFlag) {
                    DynamicObject allOrder =
                            BusinessDataServiceHelper.loadSingle("er_allorderbill", "id," + modifyProp.toString(),
                                    new QFilter[] {new QFilter("orderid", "=", billRow.getPkValue().toString())});
                    updateOtherTableData(modifyProp, modifyValue, allOrder);
                }
                // The checking bills are touched only when BatchEditUtil.checkIsModify allows the
                // change for the related entity. er_allcheckingbill is matched by billno equal to
                // the bill's ordernum, and batchno is loaded for the next step.
                if (allCheckingFlag && BatchEditUtil.checkIsModify(relatedEntityId, modifyProp.toString(), modifyValue.toString())) {
                    DynamicObject allChecking =
                            BusinessDataServiceHelper.loadSingle("er_allcheckingbill", "id,batchno," + modifyProp.toString(),
                                    new QFilter[] {new QFilter("billno", "=", billRow.get("ordernum"))});
                    updateOtherTableData(modifyProp, modifyValue, allChecking);
                    // The er_checkingbill lookup needs the batchno of the er_allcheckingbill
                    // record, so it is skipped when that record is missing.
                    if (allChecking != null) {
                        if (checkingFlag) {
                            DynamicObject checkingBill =
                                    BusinessDataServiceHelper.loadSingle("er_checkingbill", "id," + modifyProp.toString(),
                                            new QFilter[] {new QFilter("billno", "=", allChecking.get("batchno"))});
                            updateOtherTableData(modifyProp, modifyValue, checkingBill);
                        }
                    }
                }
                // The related entity's record is found by billno equal to ordernum, under the same
                // checkIsModify condition.
                if (checkingBillFlag && BatchEditUtil.checkIsModify(relatedEntityId, modifyProp.toString(), modifyValue.toString())) {
                    DynamicObject load = BusinessDataServiceHelper.loadSingle(relatedEntityId,
                            "id," + modifyProp.toString(),
                            new QFilter[] {new QFilter("billno", "=", billRow.get("ordernum"))});
                    updateOtherTableData(modifyProp, modifyValue, load);
                }
            }
            logInfoList.add(logInfo);
        }
        // The logs are written in one batch after the loop. If a save throws partway through, the
        // rows already saved stay changed and no log is written.
        logService.addBatchLog(logInfoList);
    }

    /**
     * Sets the property on the given object and saves it; does nothing for null.
     *
     * @param modifyProp property name
     * @param modifyValue new value
     * @param dynamicObject object to update
     */
    private void updateOtherTableData(Object modifyProp, Object modifyValue, DynamicObject dynamicObject) {
        // A lookup that matched no record passes null here, and that table is then left alone.
        if (dynamicObject == null) {
            return;
        }
        // Each related record is saved on its own, separately from the main bill's save.
        dynamicObject.set(modifyProp.toString(), modifyValue);
        SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
    }
}
