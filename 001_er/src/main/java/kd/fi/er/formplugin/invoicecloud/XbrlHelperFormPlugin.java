/*
 * Drives a form whose toolbar tbmain routes clicks by item key either to a bill lookup or to calls
 * of the erGetBizBillInfoImpl service in app fi/er. query fills the entryentity grid from the bill
 * type and bill number typed on the form. getjson then works on the first selected grid row, so a
 * query normally has to run before a JSON export. The sequence-number and invoice actions read
 * JSON text from a field, pass it to the service as a map and write the serialized reply back into
 * that same field.
 */
package kd.fi.er.formplugin.invoicecloud;

import com.alibaba.fastjson.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class XbrlHelperFormPlugin extends AbstractFormPlugin {
    private static Log logger = LogFactory.getLog(XbrlHelperFormPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        // Only items of the tbmain toolbar reach itemClick; other toolbars on the form are not
        // listened to.
        addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // Item keys are matched ignoring case. Each old/new pair of actions differs only in the
        // boolean that picks the service method name.
        if ("query".equalsIgnoreCase(itemKey)) {
            query();
        } else if ("getjson".equalsIgnoreCase(itemKey)) {
            getjson(true);
        } else if ("getjsonnew".equalsIgnoreCase(itemKey)) {
            getjson(false);
        } else if ("getseqnoandjson".equalsIgnoreCase(itemKey)) {
            String param = (String) this.getModel().getValue("textareafield");
            this.getModel().setValue("textareafield",getseqnoandjson(param,true));
        }else if ("getseqnoandjsonnew".equalsIgnoreCase(itemKey)) {
            String param = (String) this.getModel().getValue("textareafield");
            this.getModel().setValue("textareafield",getseqnoandjson(param,false));
        }else if ("invoice".equalsIgnoreCase(itemKey)) {
            // Unlike the getseqnoandjson branches, this one reads and writes largetextfield and
            // always calls the old getSeqNoAndJson method.
            String json = (String) this.getModel().getValue("largetextfield");
            logger.info("获取发票信息： {}", json);
            Map map = SerializationUtils.fromJsonString(json, Map.class);
            Object result = DispatchServiceHelper.invokeBizService("fi","er",
                    "erGetBizBillInfoImpl","getSeqNoAndJson",new Object[]{map});
            this.getModel().setValue("largetextfield",SerializationUtils.toJsonString(result));
        }
    }

    private void getjson(boolean oldInterface) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        EntryGrid entryGrid = this.getControl("entryentity");
        int[] selectRows = entryGrid.getSelectRows();
        // Nothing happens without a selection, and with several rows selected only the first one
        // is exported.
        if (selectRows.length == 0) return;
        // The unboxing cast needs the billid cell to hold a non-null Long, which query copies from
        // the id column.
        long billid = (long) model.getValue("billid", selectRows[0]);
        String billType = model.getValue("billtype").toString();
        // The service takes a set of bill ids and returns lists keyed by bill id, so a single id
        // is wrapped in a one-element set.
        Set<Long> billIds = new HashSet<>(1);
        billIds.add(billid);
        String method = "getBizBillTicketList";
        if(!oldInterface){
            method = "getBizBillTicketListNew";
        }
        Map<Long,List<JSONObject>> bizBillTicketList =
                (Map<Long,List<JSONObject>>) DispatchServiceHelper.invokeBizService("fi","er",
                "erGetBizBillInfoImpl",method,new Object[]{billType,billIds});
        try {

            String content = SerializationUtils.toJsonString(bizBillTicketList);

            // The JSON is stored as a UTF-8 temp file named ErGetBizBillInfoImpl.json, and the
            // returned URL is opened from the view, so the result is downloaded rather than shown
            // on the form.
            String appNumberFile = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl("ErGetBizBillInfoImpl.json",  content.getBytes("utf-8"), 5000);

            view.openUrl(appNumberFile);
        }catch (UnsupportedEncodingException e){
            // The checked encoding exception is rethrown unchecked so that itemClick needs no
            // throws clause.
            throw new RuntimeException(e);
        }

    }

    private void query() {
        IDataModel model = this.getModel();
        // Earlier results are cleared first, so running the query again does not stack rows.
        model.deleteEntryData("entryentity");
        // Both billtype and billno must be filled in; billtype names the entity that is queried
        // and billno is its exact-match filter.
        String billtype = model.getValue("billtype").toString();
        String billno = model.getValue("billno").toString();
        QFilter[] filters = new QFilter("billno", "=", billno).toArray();
        // Try-with-resources closes the DataSet even when copying a row fails.
        try(DataSet ds = QueryServiceHelper.queryDataSet("algo", billtype, "id,applier,createtime", filters, null);) {
            for (Row row : ds) {
                // One grid row is added per matching bill, and every row gets the same bill number
                // that was used as the filter.
                int rowIndex = model.createNewEntryRow("entryentity");
                model.setValue("billid", row.get("id"), rowIndex);
                model.setValue("billno1", billno, rowIndex);
                model.setValue("applier", row.get("applier"), rowIndex);
                model.setValue("createtime", row.get("createtime"), rowIndex);
            }
        }
    }

    /**
     * Parses the JSON argument into a map, calls the old or new sequence-number method with it,
     * and returns the reply serialized back to a JSON string.
     */
    private String getseqnoandjson(String json ,boolean oldInterface) {
        String method = "getSeqNoAndJson";
        if(!oldInterface){
            method = "getSeqNoAndJsonNew";
        }
        logger.info("getseqnoandjson 入参： {}", json);
        Map map = SerializationUtils.fromJsonString(json, Map.class);
        Map<String,JSONObject> result =  (Map<String,JSONObject>)  DispatchServiceHelper.invokeBizService("fi","er",
                "erGetBizBillInfoImpl",method,new Object[]{map});

        return SerializationUtils.toJsonString(result);
    }

}
