/*
 * Shows, in a grid, the budget balances that an EAS integration returns for the bill open in the
 * parent view. afterBindData checks that the parent model holds a bill and builds the target JSON
 * from it. It then calls either a configured flow or the EAS facade, and passes the reply to
 * convertJsonData. The parsed "dimensiondata" map is the single source of column order:
 * createColumns, getDataIndex and the row builder all iterate this same map object, so cell
 * positions line up with column indexes. Any failure during conversion hides the grid and shows
 * the stack trace in the message field instead.
 */
package kd.fi.er.ext.formplugin.budget;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.isc.IscHelper;
import kd.fi.er.business.servicehelper.ErExceptionServiceHelper;

/**
 * EAS 预算余额查询列表插件
 *
 */
public class EASBgBalanceListPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(EASBgBalanceListPlugin.class);

    /**
     * Names both the grid control and the reply key holding the row list.
     */
    private static final String tableKey = "budgetdata";
    /**
     * Field that receives error text when the grid is hidden.
     */
    private static final String msgKey = "errormsg";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // Budget data comes from the bill in the parent form, so the grid has nothing to query
        // when opened on its own.
        IFormView parentView = getView().getParentView();
        if (parentView == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前实体为空,无可用预算!", "EASBgBalanceListPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }

        IDataModel model = parentView.getModel();
        if (model == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前实体为空,无可用预算!", "EASBgBalanceListPlugin_0", "fi-er-formplugin", new Object[0]));
            return;
        }


        BillEntityType mainType = null;
        // Only bill entity types pass; any other data entity leaves mainType null and stops here.
        if (model.getDataEntityType() instanceof  BillEntityType) {
            mainType = (BillEntityType) model.getDataEntityType();
        }
        if (mainType == null) {
            getView().showTipNotification(
                    ResManager.loadKDString("当前实体非单据类型,无可用预算!", "EASBgBalanceListPlugin_1", "fi-er-formplugin", new Object[0]));
            return;
        }

        DynamicObject billDO = model.getDataEntity(true);
        String iscNumber = IscHelper.getEasBgIscNumber(billDO);
        String billstatus = billDO.getString("billstatus");
        // For an ISC number that IscHelper treats as a share budget, a bill whose status is null
        // or "A" is refused before any remote call.
        if (IscHelper.isEasShareBudget(iscNumber) && (billstatus == null || billstatus.equals("A"))) {
            getView().showTipNotification(
                    ResManager.loadKDString("事前分摊仅支持提交后查看预算。", "EASBgBalanceListPlugin_8", "fi-er-formplugin", new Object[0]));
            return;
        }
        // 用于接收返回的json
        Object bgJson = null;
        try {
            String targetJson = IscHelper.buildTargetBillJson(billDO, iscNumber);
            // Plain text match: a JSON reply with any other spacing around an empty entries array
            // does not hit this check.
            if (targetJson.contains("\"entries\":[]")) {
                getView().showTipNotification(
                        ResManager.loadKDString("本单据无可用预算余额1!", "EASBgBalanceListPlugin_2", "fi-er-formplugin", new Object[0]));
                return;
            }
            // A non-blank flow number setting routes the query through that flow; otherwise the
            // EAS facade is called directly with the same action name and JSON.
            String flowNumber = IscHelper.getISCSettingValue("eas_query_bg_flownum");

            if (StringUtils.isNotBlank(flowNumber)) {
                bgJson = IscHelper.execBudgetService(flowNumber, "btnQueryEASBillBudget", targetJson);
            } else {
                bgJson = IscHelper.doEASFacade("btnQueryEASBillBudget", targetJson);
            }

        } catch (KDBizException kdBizExcepetion) {
            logger.info("EAS集成,查询预算失败,集成平台转换单据数据出错 或者 集成云设置-连接配置编码不存在:" + kdBizExcepetion.getMessage());
            getView().showMessage(kdBizExcepetion.getMessage());
            return;
        } catch (Exception exception) {
            logger.error("EAS集成,查询预算失败,请联系管理员!详细信息:", exception);
            String detail = ErExceptionServiceHelper.getStackTrace(exception);
            getView().showMessage(
                    String.format("%1$s%2$s", ResManager.loadKDString("查询预算失败,请联系管理员!详细信息:",
                            "EASBgBalanceListPlugin_3", "fi-er-formplugin", new Object[0]),
                            IscHelper.getExceptionDescription(detail)));
            return;
        }
        convertJsonData(bgJson);
    }

    /**
     * 处理返回json数据
     * @param bgJson
     */
    private void convertJsonData(Object bgJson) {
        try {
            // The reply is turned into text with String.valueOf before parsing, so a null reply
            // becomes the string "null".
            Map<String, Object> bgMap = SerializationUtils.fromJsonString(String.valueOf(bgJson), Map.class);
            if (bgMap == null || bgMap.size() < 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("本单据无可用预算余额2!", "EASBgBalanceListPlugin_4", "fi-er-formplugin", new Object[0]));
                return;
            }

            // Maps column key to header text; its keys also pick the cells from each budget row.
            Map<String, String> dimensiondata = (Map<String, String>) bgMap.get("dimensiondata");
            if (dimensiondata == null || dimensiondata.size() < 1) {
                getView().showTipNotification(
                        ResManager.loadKDString("本单据无可用预算余额3!", "EASBgBalanceListPlugin_5", "fi-er-formplugin", new Object[0]));
                return;
            }

            List<Map<String, String>> budgetdata = (List<Map<String, String>>) bgMap.get(tableKey);
            if (budgetdata == null || budgetdata.isEmpty()) {
                getView().showTipNotification(
                        ResManager.loadKDString("本单据无可用预算余额4!", "EASBgBalanceListPlugin_6", "fi-er-formplugin", new Object[0]));
                return;
            }

            List<List<Object>> data = new ArrayList<>();

            // i is incremented before the limit test, so rows 1 to 1000 are kept and the loop
            // stops on row 1001.
            int i = 0;
            for (Map<String, String> budgetdataMap : budgetdata) {
                List<Object> row = new ArrayList<>();
                i++;
                final int index = i;
                if (i > 1000) {
                    break;
                }
                // The position is added twice to fill the "rk" and "fseq" slots (indexes 0 and 1
                // in getDataIndex). For example, dimensions {a, b} and the row {a: x} give [1, 1,
                // x, ""].
                row.add(index);
                row.add(index);
                for (String dimensionKey : dimensiondata.keySet()) {
                    row.add(budgetdataMap.get(dimensionKey) == null ? "" : budgetdataMap.get(dimensionKey));
                }


                data.add(row);
            }
            // The grid columns are built first, then the rows are pushed, both from the same
            // dimension map.
            createGrid(dimensiondata);
            setData(dimensiondata, data);
        } catch (Exception ex)  {
            setError(ex);
        }
    }

    /**
     * Sends a client-side createGridColumns call to the grid, telling it that "rk" is the row key
     * and "fseq" the sequence field.
     */
    private void createGrid(Map<String, String> colNameInfos) {
        Map<String, Object> args = new HashMap<>(4);
        args.put("rk", "rk");
        args.put("seq", "fseq");

        args.put("columns", createColumns(colNameInfos));

        Map<String, Object> meta = new HashMap<>(4);
        meta.put("key", tableKey);
        meta.put("methodname", "createGridColumns");
        meta.put("args", new Map[] { args });

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.addAction("InvokeControlMethod", meta);

        // Reverses setMsg: the grid is shown and the message field hidden.
        getView().setVisible(Boolean.TRUE, new String[] { tableKey });
        getView().setVisible(Boolean.FALSE, new String[] { msgKey });
    }

    private List<Map<String, Object>> createColumns(Map<String, String> colNameInfos) {
        List<Map<String, Object>> cols = new ArrayList<>(16);
        // The fixed sequence column comes first, ahead of one column per dimension entry.
        cols.add(genSeqColumn());
        // 维度数据处理
        for (Map.Entry<String, String> colNameInfo : colNameInfos.entrySet()) {
            String colKey = colNameInfo.getKey();
            String colValue = colNameInfo.getValue();
            cols.add(createColumn(colKey, colValue));
        }

        return cols;
    }

    /**
     * Number column bound to "fseq", fixed in place when columns are paged.
     */
    private Map<String, Object> genSeqColumn() {
        Map<String, Object> map = new HashMap<>(8);
        map.put("dataIndex", "fseq");
        map.put("header",
                new LocaleString(ResManager.loadKDString("序号", "EASBgBalanceListPlugin_7", "fi-er-formplugin", new Object[0])));
        map.put("isColPageFixed", Boolean.TRUE);
        map.put("type", "numberfield");
        map.put("width", 100);
        return map;
    }

    /**
     * The header is the header text from the reply, wrapped as a LocaleString.
     */
    private Map<String, Object>  createColumn(String colKey, String colValue) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("dataIndex", colKey);
        map.put("header", new LocaleString(colValue));
        map.put("visible", Boolean.TRUE);

        return map;
    }

    private void setData(Map<String, String> colNameInfos, List<List<Object>> rs) {
        Map<String, Object> data = new HashMap<>(4);
        data.put("dataindex", getDataIndex(colNameInfos));
        data.put("rows", rs);
        // The data count equals the number of rows actually built, at most 1000.
        data.put("datacount", rs.size());

        IClientViewProxy clientViewProxy = getView().getService(IClientViewProxy.class);
        clientViewProxy.setEntryProperty(tableKey, "data", data);
    }

    /**
     * 获取列号、列名集合
     * @param colNameInfos
     * @return
     */
    private Map<String, Integer> getDataIndex(Map<String, String> colNameInfos) {
        // Maps each column key to its cell position within a row.
        List<String> colNames = new ArrayList<>();
        colNames.addAll(colNameInfos.keySet());

        Map<String, Integer> dataIndex = new LinkedHashMap<>(4);
        // The first two positions are reserved for the two index cells added by convertJsonData.
        // Dimensions then start at 2, so keys {a, b} map to a=2, b=3.
        dataIndex.put("rk", 0);
        dataIndex.put("fseq", 1);
        for (int i = 0; i < colNames.size(); i++) {
            dataIndex.put(colNames.get(i), i + 2);
        }
        return dataIndex;
    }

    private void setError(final Throwable ex) {
        // The full stack trace becomes the shown message.
        setMsg(ErExceptionServiceHelper.getStackTrace(ex));
    }

    private void setMsg(String msg) {
        getView().setVisible(Boolean.FALSE, new String[] { tableKey });
        getView().setVisible(Boolean.TRUE, new String[] { msgKey });
        // The message is written into the model field with a trailing CRLF.
        getModel().setValue(msgKey, msg + "\r\n");
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the data-change check when the form closes.
        e.setCheckDataChange(false);
    }
}
