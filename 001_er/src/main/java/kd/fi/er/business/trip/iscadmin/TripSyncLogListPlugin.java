/*
 * Serves a list of trip sync log rows and lets the user retry sending a trip request bill or a
 * daily vehicle bill for one selected row. beforeDoOperation checks the selection for the two
 * retry operation keys, and afterDoOperation runs the resend only when the platform reports the
 * operation itself succeeded. doTestReqBill reads the selected log rows, groups their bill ids by
 * server, resolves a trip service per server and calls the matching sync method. Any exception
 * from the resend is shown as an error notification, and the list is refreshed either way.
 */
package kd.fi.er.business.trip.iscadmin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;

public class TripSyncLogListPlugin extends AbstractListPlugin {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the two retry keys are restricted. More than one selected row cancels the operation
        // with a tip. Zero rows is let through, and doTestReqBill then returns early.
        if ("reqbillretry".equals(operateKey) || "dailyvehiclebillretry".equals(operateKey)) {
            ListView listView = (ListView)this.getView();
            ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
            if (selectedRowCollection.size() > 1) {
                listView.showTipNotification(ResManager.loadKDString("不支持批量操作，请重新选择数据。", "TripSyncLogListPlugin_0", "fi-er-business", new Object[0]));
                args.setCancel(true);
            } else {
                return;
            }
        } else {
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        String operateKey = evt.getOperateKey();
        IOperationResult result = evt.getOperationResult();
        if (("reqbillretry".equals(operateKey) || "dailyvehiclebillretry".equals(operateKey)) && result.isSuccess()) {
            try {
                this.doTestReqBill(operateKey);
            } catch (Exception e) {
                // Falls back to toString when the exception carries no message, so the
                // notification is never empty.
                this.getView().showErrorNotification(e.getMessage() != null ? e.getMessage() : e.toString());
            } finally {
                ((ListView)this.getView()).refresh();
            }
        }

    }

    /**
     * Works on the current list selection rather than on data passed from the operation. It relies
     * on the selection still matching what beforeDoOperation checked.
     */
    private void doTestReqBill(String operateKey) {
        ListView listView = (ListView)this.getView();
        ListSelectedRowCollection selectedRowCollection = listView.getSelectedRows();
        if (selectedRowCollection.size() < 1) {
            return;
        }
        Set<Object> rowIds = new HashSet<>();
        selectedRowCollection.forEach((row) -> rowIds.add(row.getPrimaryKeyValue()));
        // Maps the selected list primary keys to their log rows to get each row's bill id and
        // server.
        DynamicObject[] rows = QueryServiceHelper.query("er_tripsync_log", "billid,server,billno", new QFilter[]{new QFilter("id", "in", rowIds)}).toArray(new DynamicObject[0]);
        // Drops rows whose billid or server is blank, then groups bill ids per server. For
        // example, rows (A,1), (A,2) and (B,3) give {A:[1,2], B:[3]}, so each service is resolved
        // once per server.
        Map<String, List<Object>> params = (Map)Arrays.stream(rows).filter((row) -> StringUtils.isNotBlank(row.getString("billid")) && StringUtils.isNotBlank(row.getString("server"))).collect(Collectors.groupingBy((row) -> row.getString("server"), Collectors.mapping((row) -> row.getString("billid"), Collectors.toList())));

        for (Map.Entry<String, List<Object>> param : params.entrySet()) {
            String server = param.getKey();
            List<Object> billids = param.getValue();
            // The server value is the key into the standard trip name map. The resulting name
            // selects the ITripService implementation.
            String tripServiceName = TripCommonUtil.getStandtripname().get(server);
            ITripService iTripService = TripServiceFactory.getTripService(tripServiceName);
            billids.forEach((billid) -> {
                if (operateKey.equals("reqbillretry")) {
                    // For the XIECHENG supplier with no registered tripReqBillInvoke plugin, the
                    // bill number is first sent through TripCommonUtil.invoke. The resend happens
                    // only if the first returned map has success false.
                    if (server.equals(Supplier.XIECHENG.name())) {
                        if (!TripCommonUtil.existsTripServicePlugin(server, "tripReqBillInvoke")) {
                            Map<String, Object> map = new HashMap(2);
                            QFilter qFilter = new QFilter("id", "=", billid);
                            String formid = "er_tripreqbill";
                            DynamicObject bill = QueryServiceHelper.queryOne(formid, "id,billno", new QFilter[]{qFilter});
                            if (null != bill) {
                                map.put("billno", bill.getString("billno"));
                                Object list = TripCommonUtil.invoke(server, formid, (String)null, (String)null, map);
                                if (null != list && list instanceof List) {
                                    List<Map<String, Object>> ls = (List)list;
                                    Map<String, Object> result = (Map)ls.get(0);
                                    // A result map without a success key defaults to TRUE, so no
                                    // resend follows in that case.
                                    if (null != result && !(Boolean)result.getOrDefault("success", Boolean.TRUE)) {
                                        iTripService.synReqbillToTrip(billid, "1");
                                    }
                                }
                            } else {
                                listView.showTipNotification(ResManager.loadKDString("单据不存在。", "TripSyncLogListPlugin_1", "fi-er-business", new Object[0]));
                            }
                        } else {
                            iTripService.synReqbillToTrip(billid, "1");
                        }
                    } else {
                        iTripService.synReqbillToTrip(billid, "1");
                    }
                }

                // Daily vehicle retries skip the supplier check and resend every grouped bill id
                // through the resolved service.
                if (operateKey.equals("dailyvehiclebillretry")) {
                    iTripService.synDilyVehicleToTrip(billid, "1");
                }

            });
        }

    }
}
