/*
 * Backs the edit form of a business-travel field-mapping record. Each record has a port type, pull
 * or push, and four entries: query conditions, data filters, field mappings and ignorable
 * exceptions. Clicking a field control opens a modal picker: the field selector, the formula
 * designer or a JSON preview. The picker gets either tree nodes built from the sample request or
 * response JSON, or the entity number of the chosen function, depending on port type and control.
 * Each modal's close callback carries the clicked control key, which closedCallBack uses with the
 * port type to write the result into the current entry row. Port-type changes are confirmed before
 * the entries are cleared.
 */
package kd.fi.er.formplugin.trip.fieldmapping;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.utils.JsonHelper;
import kd.fi.er.common.utils.ThrowableHelper;

public class FieldmappingEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    
    
    /**
     * Shared by every form instance; the background test task writes its failures here because it
     * cannot reach the view.
     */
    private static Log logger = LogFactory.getLog(FieldmappingEditPlugin.class);
    // 星瀚对接功能对应的主实体类型
    private MainEntityType billMainType;
    // 请求参数、返回数据报文
    private static final String PARAMS_JSON = "paramsjson_tag";
    private static final String DATA_JSON = "datajson_tag";
    // 接口方式
    private static final String PORT_TYPE = "porttype";
    // 查询条件
    private static final String QUERY_FIELD = "queryfield";
    // 数据过滤
    private static final String FILTER_FIELD = "filterfield";
    // 映射目标字段
    private static final String MAP_TARGETFIELD = "maptargetfield";
    private static final String MAP_SOURCEFIELD = "mapsourcefield";
    private static final String MAP_DESIGN = "mapdesign";
    // 映射源(二开)
    private static final String MAP_SOURCEFIELDEXT = "mapsourcefieldext";
    private static final String MAP_DESIGNEXT = "mapdesignext";
    // 商旅拉取
    private static final String PULL = "pull";
    // 商旅推送
    private static final String PUSH = "push";
    // 请求参数示例
    private static final String VIEW_QUERY = "viewquery";
    // 返回数据报文示例
    private static final String VIEW_MAP = "viewmap";
    // 星瀚对接功能
    private static final String FUNCTION = "function";
    // 可忽略异常
    private static final String EXFIELD = "exfield";
    // 测试按钮
    private static final String DOTEST = "dotest";
    // 需调取公式设计器的取值方式(源字段与商旅映射编码不需要额外设置)
    private static final List<String> MAPTYPES = Collections
            .unmodifiableList(Arrays.asList("2", "3", "4"));
    /**
     * Set in initialize; holds the new and old port type between propertyChanged and
     * confirmCallBack, which run in separate requests.
     */
    protected IPageCache pageCache;
    
    @Override
    public void initialize() {
        super.initialize();
        this.pageCache = this.getPageCache();
    }
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Every control whose key is listed here is routed through click; keys not handled there
        // (the JSON tags, port type, view buttons) fall into its default branch.
        this.addClickListeners(new String[]{DOTEST, EXFIELD, PARAMS_JSON, DATA_JSON, PORT_TYPE,
                QUERY_FIELD, FILTER_FIELD, MAP_SOURCEFIELD, MAP_TARGETFIELD, MAP_DESIGN,
                MAP_SOURCEFIELDEXT, MAP_DESIGNEXT, VIEW_QUERY, VIEW_MAP});
        // Only the server picker needs the F7 hook; the null check keeps the plugin usable on a
        // layout without that control.
        BasedataEdit server = this.getControl("server");
        if (null != server) {
            server.addBeforeF7SelectListener(this);
        }
    }
    
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        IDataModel model = this.getView().getModel();
        // New records already carry a default port type, so visibility must be applied here as
        // well as in afterBindData.
        porttypeVisible(view, model.getValue(PORT_TYPE));
    }
    
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        
        // Reapplies the pull/push visibility each time data is bound, for example when an existing
        // record is loaded.
        porttypeVisible(view, model.getValue(PORT_TYPE));
    }
    
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Field-picker keys go straight to openSelectField; the two design keys first check that
        // the row's value method needs a formula.
        switch (key) {
            case QUERY_FIELD:
            case FILTER_FIELD:
            case MAP_TARGETFIELD:
            case MAP_SOURCEFIELD:
            case MAP_SOURCEFIELDEXT:
            case EXFIELD:
                openSelectField(key);
                break;
            case MAP_DESIGN:
                // The value method is read from the current entry row; without it there is no way
                // to know whether a formula is needed, so the designer is not opened.
                if (null == model.getValue("maptype")) {
                    view.showTipNotification(ResManager.loadKDString("请先选择取值方式。",
                            "FieldmappingEditPlugin_09", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // Only the methods listed in MAPTYPES ("2", "3" or "4") take a formula; any other
                // chosen method gets a tip and no designer.
                if (!MAPTYPES.contains(model.getValue("maptype").toString())) {
                    view.showTipNotification(ResManager.loadKDString(
                            "取值方式为源单字段与商旅映射编码时，此字段无需赋值。",
                            "FieldmappingEditPlugin_14", "fi-er-formplugin", new Object[0]));
                    return;
                }
                openDesign(key);
                break;
            case MAP_DESIGNEXT:
                // Same two checks as the design branch above, but against the extension value
                // method maptypeext and with its own message.
                if (null == model.getValue("maptypeext")) {
                    view.showTipNotification(ResManager.loadKDString("请先选择取值方式。",
                            "FieldmappingEditPlugin_09", "fi-er-formplugin", new Object[0]));
                    return;
                }
                if (!MAPTYPES.contains(model.getValue("maptypeext").toString())) {
                    view.showTipNotification(ResManager.loadKDString("取值方式(二开)为源单字段与商旅映射编码时，此字段无需赋值。",
                            "FieldmappingEditPlugin_15", "fi-er-formplugin", new Object[0]));
                    return;
                }
                openDesign(key);
                break;
            default:
                break;
        }
    }
    
    /**
     * 打开公式设计器
     *
     * @param key
     */
    private void openDesign(String key) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // The port type decides what the designer is fed, so nothing can be built while it is
        // empty.
        if (null == model.getValue(PORT_TYPE)) {
            view.showTipNotification(ResManager.loadKDString("接口方式不允许为空。",
                    "FieldmappingEditPlugin_02", "fi-er-formplugin", new Object[0]));
            return;
        }
        // Throws KDBizException when a non-empty sample is not a JSON object, which aborts this
        // click before any form opens.
        checkJsonType(model);
        String porttype = model.getValue(PORT_TYPE).toString();
        String nodesJson = null;
        String entitynumber = null;
        // Pull feeds the designer JSON tree nodes from the response sample; push feeds it the
        // entity number of the chosen function, so exactly one of the two ends up non-null for
        // those port types.
        switch (porttype) {
            case PULL:
                if (null != model.getValue(DATA_JSON)
                        && !model.getValue(DATA_JSON).toString().isEmpty()) {
                    nodesJson = JsonHelper.initJSON(model.getValue(DATA_JSON).toString());
                } else {
                    view.showTipNotification(ResManager.loadKDString("返回数据报文示例不允许为空。",
                            "FieldmappingEditPlugin_05", "fi-er-formplugin", new Object[0]));
                    return;
                }
                break;
            case PUSH:
                if (null == model.getValue(FUNCTION)) {
                    view.showTipNotification(ResManager.loadKDString("星瀚对接功能不允许为空。",
                            "FieldmappingEditPlugin_04", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // The function field is a base-data reference whose "id" is used as the entity
                // number here and in getBillMainType.
                entitynumber = ((DynamicObject) model.getValue(FUNCTION)).getString("id");
                break;
            default:
                break;
        }
        // The formula is read from the row that is current in the field-mapping entry, and
        // closedCallBack later writes the result back to the current row of the same entry.
        int row = this.getModel().getEntryCurrentRowIndex("fieldmapentry");
        // 获取公式设计器原数据
        String formula = (String) this.getModel().getValue(key, row);
        // The control key goes on as the callback id so closedCallBack can tell the primary design
        // field from the extension one.
        showFormulaForm(formula, entitynumber, nodesJson, key);
    }
    
    /**
     * 请求参数报文示例、返回数据报文示例检校
     *
     * @param model
     */
    private void checkJsonType(IDataModel model) {
        // Empty or null samples are skipped; only non-empty text must parse, and it must be a JSON
        // object, so a JSON array or plain value also fails.
        if (null != model.getValue(DATA_JSON)
                && !model.getValue(DATA_JSON).toString().isEmpty()) {
            try {
                // The parsed object is discarded; the call only checks that the text is valid.
                JSON.parseObject(model.getValue(DATA_JSON).toString());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("返回数据报文示例格式只能是为JsonObject。",
                        "FieldmappingBillSaveOp_07", "fi-er-opplugin", new Object[0]));
            }
        }
        if (null != model.getValue(PARAMS_JSON)
                && !model.getValue(PARAMS_JSON).toString().isEmpty()) {
            try {
                JSON.parseObject(model.getValue(PARAMS_JSON).toString());
            } catch (Exception e) {
                throw new KDBizException(ResManager.loadKDString("请求参数报文示例格式只能是为JsonObject。",
                        "FieldmappingBillSaveOp_08", "fi-er-opplugin", new Object[0]));
            }
        }
    }
    
    /**
     * 表单：公式设计
     *
     * @param formulaJson
     * @param entityNumber
     * @param fieldNodes
     * @param sourceCtrlKey
     */
    private void showFormulaForm(String formulaJson, String entityNumber, String fieldNodes,
            String sourceCtrlKey) {
        // The designer form receives the existing formula to edit plus its field source, either
        // entitynumber or treenodes; closing it returns an object whose "expression" is read in
        // closedCallBack.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_formula");
        showParameter.getCustomParams().put("formula", formulaJson);
        showParameter.getCustomParams().put("entitynumber", entityNumber);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * 以分录中已勾选的字段组装报文并展示
     *
     * @param entrykey  分录标识
     * @param filekey   字段标识
     * @param valuekey  字段取值标识
     * @param statuskey 勾选状态标识
     */
    private void openViewJson(String entrykey, String filekey, String valuekey, String statuskey) {
        // Builds a flat JSON object from the checked rows only, mapping each row's field key to
        // its value. Example: rows (a, "1", status "1") and (b, "2", status "0") give {"a":"1"}.
        DynamicObjectCollection dynamicObjectCollection = this.getModel()
                .getEntryEntity(entrykey);
        if (null != dynamicObjectCollection && !dynamicObjectCollection.isEmpty()) {
            // Sized to the row count as an upper bound; unchecked rows add nothing.
            Map<String, Object> params = new HashMap<>(dynamicObjectCollection.size());
            for (DynamicObject dynamicObject : dynamicObjectCollection) {
                // Only status "1" counts as checked; a null or any other status skips the row.
                if (!"1".equals(dynamicObject.getString(statuskey))) {
                    continue;
                }
                String field = dynamicObject.getString(filekey);
                // With no value key, as for the pull mapping preview, every field maps to an empty
                // string so only the structure is shown.
                String value = "";
                if (null != valuekey) {
                    value = dynamicObject.getString(valuekey);
                }
                // A field name that repeats across checked rows keeps the value of the last such
                // row, since later puts overwrite earlier ones.
                params.put(field, value);
            }
            JSONObject json = JsonHelper.convertMapToJson(params);
            // When rows exist but none is checked, an empty JSON object is still shown.
            showJsonForm(json, entrykey);
        } else {
            // Only an entry with no rows at all produces this tip.
            this.getView().showTipNotification(ResManager.loadKDString("请先配置对应分录字段。",
                    "FieldmappingEditPlugin_06", "fi-er-formplugin", new Object[0]));
        }
    }
    
    /**
     * 表单：查看报文
     *
     * @param json
     * @param sourceCtrlKey
     */
    private void showJsonForm(JSONObject json, String sourceCtrlKey) {
        FormShowParameter showParameter = new FormShowParameter();
        // The preview form only displays the assembled JSON; the callback id is the entry key,
        // which matches no case in closedCallBack.
        showParameter.setFormId("er_viewjson");
        showParameter.getCustomParams().put("params", json);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    private void openSelectField(String sourceCtrlKey) {
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // Same port-type guard as openDesign, because the port type selects the field source
        // below.
        if (null == model.getValue(PORT_TYPE)) {
            view.showTipNotification(ResManager.loadKDString("接口方式不允许为空。",
                    "FieldmappingEditPlugin_02", "fi-er-formplugin", new Object[0]));
            return;
        }
        String porttype = model.getValue(PORT_TYPE).toString();
        String nodesJson = null;
        String entitynumber = null;
        // 检校 请求参数报文示例、返回数据报文示例
        checkJsonType(model);
        // 默认包含基础资料引用属性
        Boolean includeBDRefProp = Boolean.TRUE;
        switch (porttype) {
            case PULL:
                // Pull: query fields come from the request sample, filter, exception and source
                // fields come from the response sample, and the mapping target comes from the
                // chosen function's entity.
                switch (sourceCtrlKey) {
                    // 查询条件
                    case QUERY_FIELD:
                        if (null == model.getValue(PARAMS_JSON)
                                || model.getValue(PARAMS_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("请求参数报文示例不允许为空。",
                                    "FieldmappingEditPlugin_16", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(PARAMS_JSON).toString());
                        break;
                    // 数据过滤、可忽略异常
                    case FILTER_FIELD:
                    case EXFIELD:
                        if (null == model.getValue(DATA_JSON)
                                || model.getValue(DATA_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("返回数据报文示例不允许为空。",
                                    "FieldmappingEditPlugin_03", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(DATA_JSON).toString());
                        break;
                    // The same check as the filter/exception branch, differing only in the
                    // resource key of the tip text.
                    case MAP_SOURCEFIELD:
                    case MAP_SOURCEFIELDEXT:
                        if (null == model.getValue(DATA_JSON)
                                || model.getValue(DATA_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("返回数据报文示例不允许为空。",
                                    "FieldmappingEditPlugin_05", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(DATA_JSON).toString());
                        break;
                    // 映射目标字段
                    case MAP_TARGETFIELD:
                        if (null == model.getValue(FUNCTION)) {
                            view.showTipNotification(ResManager.loadKDString("星瀚对接功能不允许为空。",
                                    "FieldmappingEditPlugin_04", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        includeBDRefProp = Boolean.FALSE;
                        // The function's id is passed as the entity number so the picker lists
                        // that entity's properties instead of JSON nodes.
                        entitynumber = ((DynamicObject) model.getValue(FUNCTION)).getString("id");
                        break;
                    default:
                        break;
                }
                showSelectFieldForm(nodesJson, sourceCtrlKey, entitynumber, includeBDRefProp);
                break;
            case PUSH:
                // Push reverses the roles: query and source fields come from the function's
                // entity, the mapping target comes from the request sample, and ignorable
                // exceptions still come from the response sample.
                switch (sourceCtrlKey) {
                    // 查询条件
                    case QUERY_FIELD:
                        if (null == model.getValue(FUNCTION)) {
                            view.showTipNotification(ResManager.loadKDString("星瀚对接功能不允许为空。",
                                    "FieldmappingEditPlugin_04", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        entitynumber = ((DynamicObject) model.getValue(FUNCTION)).getString("id");
                        break;
                    // 映射目标字段
                    case MAP_TARGETFIELD:
                        if (null == model.getValue(PARAMS_JSON)
                                || model.getValue(PARAMS_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("请求参数报文示例不允许为空。",
                                    "FieldmappingEditPlugin_16", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(PARAMS_JSON).toString());
                        break;
                    // 取值方式(源字段)、取值方式(源字段)(二开)
                    case MAP_SOURCEFIELD:
                    case MAP_SOURCEFIELDEXT:
                        if (null == model.getValue(FUNCTION)) {
                            view.showTipNotification(ResManager.loadKDString("星瀚对接功能不允许为空。",
                                    "FieldmappingEditPlugin_04", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        entitynumber = ((DynamicObject) model.getValue(FUNCTION)).getString("id");
                        break;
                    // 可忽略异常
                    case EXFIELD:
                        if (null == model.getValue(DATA_JSON)
                                || model.getValue(DATA_JSON).toString().isEmpty()) {
                            view.showTipNotification(ResManager.loadKDString("返回数据报文示例不允许为空。",
                                    "FieldmappingEditPlugin_03", "fi-er-formplugin", new Object[0]));
                            return;
                        }
                        nodesJson = JsonHelper.initJSON(model.getValue(DATA_JSON).toString());
                        break;
                    default:
                        break;
                }
                // A key not listed for the port type, such as the filter field under push, still
                // opens the picker with both nodesJson and entitynumber null.
                showSelectFieldForm(nodesJson, sourceCtrlKey, entitynumber, includeBDRefProp);
                break;
            default:
                break;
        }
    }
    
    /**
     * 表单：选择字段
     *
     * @param nodesJson
     * @param sourceCtrlKey
     * @param entitynumber
     */
    private void showSelectFieldForm(String nodesJson, String sourceCtrlKey, String entitynumber,
            Boolean includeBDRefProp) {
        // The callback id is the control key, which closedCallBack later uses to decide where the
        // selected path goes.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_selectfield");
        showParameter.getCustomParams().put("treenodes", nodesJson);
        showParameter.getCustomParams().put("entitynumber", entitynumber);
        showParameter.getCustomParams().put("treeBuildOption.IncludeBDRefProp", includeBDRefProp);
        // Primary-key fields are always offered, whatever the caller passed for base-data
        // references.
        showParameter.setCustomParam("treeBuildOption.IncludePKField", true);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        String propName = e.getProperty().getName();
        // Only the first change is read, so any further rows in the change set are ignored.
        ChangeData[] ChangeSet = e.getChangeSet();
        Object propValue = ChangeSet[0].getNewValue();
        Object oldValue = ChangeSet[0].getOldValue();
        int rowIndex = ChangeSet[0].getRowIndex();
        switch (propName) {
            case PORT_TYPE:
                // Null values are cached as empty strings because the page cache stores text;
                // confirmCallBack reads the new value for visibility and restores the old one on
                // cancel.
                pageCache.put("newporttype", propValue == null ? "" : propValue.toString());
                pageCache.put("oldporttype", oldValue == null ? "" : oldValue.toString());
                String message = ResManager
                        .loadKDString("将清除查询条件、数据过滤、字段映射、可忽略的异常四个信息块的内容，请确认是否切换。",
                                "FieldmappingEditPlugin_01", "fi-er-formplugin", new Object[0]);
                // The change is already in the model at this point; the confirm's callback id
                // PORT_TYPE routes the answer to confirmCallBack, which either keeps it and clears
                // the entries or reverts it.
                view.showConfirm(message, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                        new ConfirmCallBackListener(PORT_TYPE));
                break;
            case FUNCTION:
                // Drops the cached entity type so the next getBillMainType call loads the metadata
                // of the newly chosen function.
                this.billMainType = null;
                break;
            case "mapprimarykey":
                // Checking one row clears the flag on every other row, keeping at most one key
                // row. Example: rows 0 to 2, check row 1, so rows 0 and 2 are set to false. Those
                // resets come back here with false and do nothing, so there is no recursion.
                if ((boolean) propValue) {
                    DynamicObjectCollection fieldmapentry = model.getEntryEntity("fieldmapentry");
                    if (null != fieldmapentry && !fieldmapentry.isEmpty()) {
                        for (int i = 0; i < fieldmapentry.size(); i++) {
                            if (i != rowIndex) {
                                model.setValue("mapprimarykey", false, i);
                            }
                        }
                    }
                }
            default:
                break;
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        // Reacts to form operations after they have run, keyed by operation key rather than by
        // control key.
        String objectId = eventArgs.getOperateKey();
        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        switch (objectId) {
            case VIEW_QUERY:
                openViewJson("queryentry", "queryfield", "queryvalue", "querystatus");
                break;
            case VIEW_MAP:
                if (null == model.getValue(PORT_TYPE)) {
                    view.showTipNotification(ResManager.loadKDString("接口方式不允许为空。",
                            "FieldmappingEditPlugin_02", "fi-er-formplugin", new Object[0]));
                    return;
                }
                // Pull previews mapping rows with the source field as key and empty values; push
                // uses the target field as key and the row's source field text as value.
                if (PULL.equals(model.getValue(PORT_TYPE))) {
                    openViewJson("fieldmapentry", "mapsourcefield", null, "mapstatus");
                }
                if (PUSH.equals(model.getValue(PORT_TYPE))) {
                    openViewJson("fieldmapentry", "maptargetfield", MAP_SOURCEFIELD, "mapstatus");
                }
                break;
            case DOTEST:
                // The full data entity of the current record is handed to the configured method
                // under the key "fieldmap".
                DynamicObject fieldmapping = model.getDataEntity(true);
                Map<String, Object> params = new HashMap<>();
                params.put("fieldmap", fieldmapping);
                final String classforname = fieldmapping.getString("classforname");
                // The class field must hold "className#methodName"; without a '#' there is nothing
                // to split, so the test stops with a message.
                if (null == classforname || !classforname.contains("#")) {
                    this.getView().showMessage(
                            ResManager.loadKDString("请填写插件或插件格式不正确。",
                                    "FieldmappingEditPlugin_13", "fi-er-business",
                                    new Object[0]));
                    return;
                }
                // The test call runs once on a background pool, so this handler returns at once
                // and the success message below is shown before the call has finished.
                ThreadPools.executeOnce("savetriplog", new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Class<?> clazz = Class
                                    .forName(classforname.substring(0, classforname.lastIndexOf("#")));
                            Object instance = clazz.newInstance();
                            Method method = clazz.getMethod(
                                    classforname.substring(classforname.lastIndexOf("#") + 1), new Class[]{Map.class});
                            method.invoke(instance, params);
                        } catch (Exception e) {
                            FieldmappingEditPlugin.logger
                                    .error(String.format("商旅集成,当前服务商:[%1$s] 接口请求失败:%2$s。",
                                            fieldmapping.getDynamicObject("server").getString("name"),
                                            ThrowableHelper.toString(e)));
                        }
                    }
                });
                this.getView().showMessage(
                        ResManager.loadKDString("操作成功，请根据商旅集成日志确认最终结果。",
                                "TripSyncPullSelPlugin_0", "fi-er-business", new Object[0]));
                break;
            default:
                break;
        }
    }
    
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        // Runs after every row deletion in any entry; the switch that follows has no per-entry
        // handling.
        CommonServiceHelper.getBillCostOrgShowType(this.getView());
        switch (entryName) {
            case "":
                break;
            default:
                break;
        }
    }
    
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        super.beforeDeleteRow(e);
        // All four entries follow one rule: if any selected row carries its preset flag, the whole
        // deletion is cancelled, and a tip may appear once for each flagged row.
        int[] selectedRowIndex = e.getRowIndexs();
        String entityName = e.getEntryProp().getName();
        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        switch (entityName) {
            case "queryentry":
                for (int rowIndex : selectedRowIndex) {
                    // A null flag counts as not preset; only an explicit true blocks the delete.
                    if (null != model.getValue("queryisdefault", rowIndex) && (boolean) model
                            .getValue("queryisdefault", rowIndex)) {
                        view.showTipNotification(
                                ResManager.loadKDString("系统预置数据，不允许删除。",
                                        "FieldmappingEditPlugin_08", "fi-er-formplugin",
                                        new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            case "filterentry":
                for (int rowIndex : selectedRowIndex) {
                    if (null != model.getValue("filterisdefault", rowIndex) && (boolean) model
                            .getValue("filterisdefault", rowIndex)) {
                        view.showTipNotification(
                                ResManager.loadKDString("系统预置数据，不允许删除。",
                                        "FieldmappingEditPlugin_08", "fi-er-formplugin",
                                        new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            case "fieldmapentry":
                for (int rowIndex : selectedRowIndex) {
                    if (null != model.getValue("mapisdefault", rowIndex)
                            && (boolean) model.getValue("mapisdefault", rowIndex)) {
                        view.showTipNotification(
                                ResManager.loadKDString("系统预置数据，不允许删除。",
                                        "FieldmappingEditPlugin_08", "fi-er-formplugin",
                                        new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            case "ignoreexentry":
                for (int rowIndex : selectedRowIndex) {
                    if (null != model.getValue("exisdefault", rowIndex)
                            && (boolean) model.getValue("exisdefault", rowIndex)) {
                        view.showTipNotification(
                                ResManager.loadKDString("系统预置数据，不允许删除。",
                                        "FieldmappingEditPlugin_08", "fi-er-formplugin",
                                        new Object[0]));
                        e.setCancel(true);
                    }
                }
                break;
            default:
                break;
        }
    }
    
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        IDataModel model = this.getView().getModel();
        IFormView view = this.getView();
        String backId = messageBoxClosedEvent.getCallBackId();
        switch (backId) {
            case PORT_TYPE:
                // On confirmation the visibility follows the cached new port type, and all four
                // entries are emptied because their content was built for the old type.
                if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                    Object porttype = pageCache.get("newporttype");
                    porttypeVisible(view, porttype);
                    model.deleteEntryData("queryentry");
                    model.deleteEntryData("filterentry");
                    model.deleteEntryData("fieldmapentry");
                    model.deleteEntryData("ignoreexentry");
                } else {
                    // On cancel the old port type is put back between beginInit and endInit so the
                    // restore counts as initialization rather than a user edit, then updateView
                    // refreshes the control on the page.
                    model.beginInit();
                    this.getModel().setValue(PORT_TYPE, pageCache.get("oldporttype"));
                    model.endInit();
                    this.getView().updateView(PORT_TYPE);
                }
            default:
                break;
        }
    }
    
    /**
     * Static so it depends only on the view and value passed in. A null value, or any value other
     * than "pull" or "push", leaves visibility as it is.
     */
    public static void porttypeVisible(IFormView view, Object porttype) {
        if (null == porttype) {
            return;
        }
        if (PUSH.equals(porttype.toString())) {
            // Push hides the query preview and the filter entry panel and shows the exception
            // panel and mapping preview; pull shows both previews and the filter panel and hides
            // the exception panel.
            view.setVisible(Boolean.FALSE, new String[]{VIEW_QUERY, "filterentryad"});
            view.setVisible(Boolean.TRUE, new String[]{"ignoreexad", VIEW_MAP});
        }
        if (PULL.equals(porttype.toString())) {
            view.setVisible(Boolean.TRUE, new String[]{VIEW_QUERY, VIEW_MAP, "filterentryad"});
            view.setVisible(Boolean.FALSE, new String[]{"ignoreexad"});
        }
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        switch (operateKey) {
            // An operation keyed "porttype" raises the same confirm as a field change, with the
            // same callback id, so confirmCallBack handles both paths alike.
            case "porttype":
                String message = ResManager
                        .loadKDString("将清除查询条件、数据过滤、字段映射、可忽略的异常四个信息块的内容，请确认是否切换。",
                                "FieldmappingEditPlugin_01", "fi-er-formplugin", new Object[0]);
                this.getView().showConfirm(message, MessageBoxOptions.OKCancel,
                        ConfirmTypes.Default, new ConfirmCallBackListener(PORT_TYPE));
                break;
            case "newfilter":
                DynamicObjectCollection filterentry = this.getModel().getEntryEntity("filterentry");
                // 数据过滤暂时最多支持3个条件
                if (filterentry.size() >= 3) {
                    this.getView().showTipNotification(ResManager
                            .loadKDString("数据过滤暂时只支持3个条件。",
                                    "FieldmappingEditPlugin_19", "fi-er-formplugin",
                                    new Object[0]));
                    args.setCancel(true);
                }
            default:
                break;
        }
    }
    
    /**
     * Returns null while no function is chosen; once loaded, the entity type is reused until
     * propertyChanged resets it for a new function.
     */
    public MainEntityType getBillMainType() {
        if (this.billMainType == null) {
            DynamicObject tgtEntityNumber = (DynamicObject) this.getModel().getValue(FUNCTION);
            if (null != tgtEntityNumber) {
                this.billMainType = EntityMetadataCache
                        .getDataEntityType(tgtEntityNumber.getString("id"));
            }
        }
        return this.billMainType;
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        IDataModel model = this.getView().getModel();
        Object returnData = event.getReturnData();
        String data;
        // A picker closed without a choice returns null, which becomes an empty string; both
        // receive methods then skip blank text and leave the row untouched.
        if (null == returnData) {
            returnData = "";
        }
        // The same callback key is written differently per port type: receiveCondition stores the
        // raw text, while receiveSelectField also stores a caption when a description field is
        // passed.
        String porttype = model.getValue(PORT_TYPE).toString();
        switch (actionId) {
            // 查询条件
            case QUERY_FIELD:
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "queryentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField((String) returnData, "queryentry", actionId, "querydesc");
                }
                break;
            // 可忽略异常
            case EXFIELD:
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "ignoreexentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField((String) returnData, "ignoreexentry", actionId, null);
                }
                break;
            // 数据过滤
            case FILTER_FIELD:
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "filterentry", actionId);
                }
                break;
            // 映射目标字段
            case MAP_TARGETFIELD:
                if (PULL.equals(porttype)) {
                    receiveSelectField((String) returnData, "fieldmapentry", actionId,
                            "maptargetfielddesc");
                }
                if (PUSH.equals(porttype)) {
                    receiveCondition((String) returnData, "fieldmapentry", actionId);
                }
                break;
            // 取值方式(源字段)
            case MAP_SOURCEFIELD:
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "fieldmapentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField((String) returnData, "fieldmapentry", actionId, "mapdesc");
                }
                break;
            // 取值方式(源字段)(二开)
            case MAP_SOURCEFIELDEXT:
                if (PULL.equals(porttype)) {
                    receiveCondition((String) returnData, "fieldmapentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField((String) returnData, "fieldmapentry", actionId, null);
                }
                break;
            case MAP_DESIGN:
            case MAP_DESIGNEXT:
                data = "";
                if (null != returnData && !returnData.toString().isEmpty()) {
                    // The designer result is reserialized and reparsed only to pull out its
                    // "expression" string; a blank result leaves data empty, so nothing is
                    // written.
                    data = JSON.parseObject(JSON.toJSONString(returnData)).getString("expression");
                }
                if (PULL.equals(porttype)) {
                    receiveCondition(data, "fieldmapentry", actionId);
                }
                if (PUSH.equals(porttype)) {
                    receiveSelectField(data, "fieldmapentry", actionId, null);
                }
            default:
                break;
        }
    }
    
    private void receiveSelectField(String returnPropName, String entityKey, String sourceCtrlKey,
            String descFldKey) {
        if (!StringUtils.isBlank(returnPropName)) {
            // The caption is built from the text after the last '.', so "entry.org.name" uses
            // "name", while a path with no dot is used whole because lastIndexOf gives -1 and the
            // substring starts at 0.
            String fieldCaption = EntityParseHelper.buildPropFullCaption(this.getBillMainType(),
                    returnPropName.substring(returnPropName.lastIndexOf(".") + 1));
            // A blank entry key writes to header fields; otherwise the value and caption go to the
            // current row of that entry, the row the user clicked in.
            if (StringUtils.isBlank(entityKey)) {
                if (null != sourceCtrlKey) {
                    this.getModel().setValue(sourceCtrlKey, returnPropName);
                }
                if (null != descFldKey) {
                    this.getModel().setValue(descFldKey, fieldCaption);
                }
            } else {
                int row = this.getModel().getEntryCurrentRowIndex(entityKey);
                if (null != sourceCtrlKey) {
                    this.getModel().setValue(sourceCtrlKey, returnPropName, row);
                }
                if (null != descFldKey) {
                    this.getModel().setValue(descFldKey, fieldCaption, row);
                }
            }
        }
    }
    
    /**
     * Stores the chosen path or expression text as it is, with no caption; blank input is ignored
     * so a cancelled picker keeps the existing value.
     */
    private void receiveCondition(String filedkey, String entryEntityKey, String conditionFldKey) {
        if (StringUtils.isNotBlank(filedkey)) {
            if (StringUtils.isBlank(entryEntityKey)) {
                if (!StringUtils.isBlank(conditionFldKey)) {
                    this.getModel().setValue(conditionFldKey, filedkey);
                }
            } else {
                int row = this.getModel().getEntryCurrentRowIndex(entryEntityKey);
                if (!StringUtils.isBlank(conditionFldKey)) {
                    this.getModel().setValue(conditionFldKey, filedkey, row);
                }
            }
        }
    }
    
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // The server F7 always opens a list form, so the cast to ListShowParameter holds for this
        // control, and setShowApproved(false) is applied to it before the list appears.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent
                .getFormShowParameter();
        showParameter.setShowApproved(false);
    }
    
}
