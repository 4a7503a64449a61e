/*
 * Maintains a reimbursement-type setting record bound to a bill type chosen in "group", with an
 * entry grid of bill fields that can be hidden or locked by a condition, plus a picture. The bill
 * type's main entity is looked up lazily and kept in billMainType; it supplies the reimbursetype
 * combo items, the field-type checks and the must-input check on hiding. Clicks open modal child
 * forms (field picker, rule editor, picture selector), and closedCallBack routes each result by
 * its action id back into the current entry row. Rule-editor filters are turned into a boolean
 * script by translateFilterToJs, and long condition values are cut to 255 characters on screen
 * while the full text is kept in a matching "_tag" field.
 */
package kd.fi.er.formplugin.paramsetting;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IFieldHandle;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.url.UrlService;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleUtil;
import kd.fi.er.common.ShowPageUtils;
import kd.fi.er.common.enums.BillSettingControlFieldEnum;
import kd.fi.er.formplugin.invoicecloud.mergerule.CompareTypeEnum;
import kd.fi.er.formplugin.invoicecloud.mergerule.ShowUserDefineFilterCustomParaBO;
import kd.fi.er.formplugin.invoicecloud.mergerule.UserDefineFilterReturnBO;
import kd.fi.er.model.FormModel;

public class ReimburseTypeSetting extends AbstractFormPlugin {
    private static final String FIELDNAME = "fieldname";
    private static final String FIELDNUMBER = "fieldnumber";
    private static final String LOCKCONDITION = "lockcondition";
    /**
     * Filled on the first getBillMainType call that finds a bill type number, then reused by every
     * later call in this plugin instance.
     */
    private MainEntityType billMainType = null;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All three keys are dispatched in click().
        addClickListeners(new String[]{FIELDNAME, LOCKCONDITION, "imageap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The controlfield of the chosen bill setting decides which control becomes required:
        // STANDARD_TYPE makes bizitem required, REIMBURSE_TYPE makes the reimbursetype combo
        // required, and any other value or an empty group leaves both optional.
        DynamicObject entityNumber = (DynamicObject) getModel().getValue("group");
        if (entityNumber != null && BillSettingControlFieldEnum.STANDARD_TYPE.getValue().equals(entityNumber.getString("controlfield"))) {
            BasedataEdit bizitem = getControl("bizitem");
            bizitem.setMustInput(true);
        } else if (entityNumber != null && BillSettingControlFieldEnum.REIMBURSE_TYPE.getValue().equals(entityNumber.getString("controlfield"))) {
            ComboEdit bizitem = getControl("reimbursetype");
            bizitem.setMustInput(true);
        }

    }

    /**
     * Copies the combo items declared on the bill entity's reimbursetype property into the form's
     * combo, so the offered options match the selected bill type; it returns without change when
     * the entity, the property or the control is missing.
     */
    private void setReimburseTypeCombo() {
        if (getBillMainType() != null) {
            ComboProp property = (ComboProp) getBillMainType().getProperty("reimbursetype");
            ComboEdit comboEdit = (ComboEdit) getControl("reimbursetype");
            if (property == null || comboEdit == null) {
                return;
            }
            List<ValueMapItem> valueItems = property.getComboItems();
            List<ComboItem> comboItems = Lists.newArrayListWithExpectedSize(valueItems.size());
            for (ValueMapItem item : valueItems) {
                ComboItem comboitem = new ComboItem();
                comboitem.setCaption(item.getName());
                comboitem.setValue(item.getValue());
                // Visibility is carried over so items hidden in metadata stay hidden here.
                comboitem.setItemVisible(item.isItemVisible());
                comboItems.add(comboitem);
            }
            comboEdit.setComboItems(comboItems);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Rebuilt on each bind because the options depend on the bill type held in the loaded
        // data.
        setReimburseTypeCombo();
        String val = (String) getModel().getValue("picturefield");
        setImageUrl(val);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change-set row is examined. When a row's hidden flag turns true, the
        // row's fieldnumber is mapped through getRealFieldName and looked up in the bill entity; a
        // field or basedata property marked must-input in metadata cannot be hidden.
        if ("hidden".equals(e.getProperty().getName()) && Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue()) && getBillMainType() != null) {
            String fieldkey = (String) getModel().getValue(FIELDNUMBER, e.getChangeSet()[0].getRowIndex());
            IDataEntityProperty iDataEntityProperty = getBillMainType().getAllFields().get(BillSettingRuleUtil.getRealFieldName(fieldkey));
            if ((iDataEntityProperty instanceof FieldProp && ((FieldProp) iDataEntityProperty).isMustInput()) ||
                    (iDataEntityProperty instanceof BasedataProp && ((BasedataProp) iDataEntityProperty).isMustInput())) {
                getView().showTipNotification(ResManager.loadKDString("元数据上已设置必录的字段，不支持隐藏。",
                        "ReimburseTypeSetting_2", "fi-er-formplugin", new Object[0]));
                // Reverting to false does not re-enter this branch, which only acts on a true
                // value.
                getModel().setValue("hidden", false, e.getChangeSet()[0].getRowIndex());
            }
        } else if (LOCKCONDITION.equals(e.getProperty().getName()) && StringUtils.isBlank(e.getChangeSet()[0].getNewValue())) {
            // Clearing the visible condition text blanks the stored json and expression of the
            // same row, so no hidden condition outlives its description.
            getModel().setValue("lockconditionjson", "", e.getChangeSet()[0].getRowIndex());
            getModel().setValue("lockconditionexpr", "", e.getChangeSet()[0].getRowIndex());
        } else if ("bizitem".equals(e.getProperty().getName())) {
            // Picking a business item copies its number into the header reimbursetype; clearing
            // bizitem leaves reimbursetype unchanged.
            DynamicObject dynamicObject = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (dynamicObject != null) {
                String num = dynamicObject.getString("number");
                getModel().setValue("reimbursetype", num);
            }
        }
        // 锁定条件和页面显示的是一套 同时写入隐藏条件字段以达空间满足不截断的需求
        if ("lockconditionjson".equals(e.getProperty().getName()) || "lockconditionexpr".equals(e.getProperty().getName())) {
            // The changed field is cut to 255 characters by subStr and the full value goes to its
            // "_tag" twin; for example a 300-character json stays 255 long in lockconditionjson
            // and 300 long in lockconditionjson_tag.
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            String val = (String) e.getChangeSet()[0].getNewValue();
            subStr(e.getProperty().getName(), val, rowIndex);
            getModel().setValue(e.getProperty().getName() + "_tag", val, rowIndex);
        }
    }

    /**
     * Acts only on values longer than 255 characters; null, empty or shorter values are left as
     * set. The truncating write runs between beginInit and endInit, the model's init mode, so it
     * is not treated as a fresh user change.
     */
    private void subStr(String property, String val, int i) {
        if(StringUtils.isNotEmpty(val) && val.length() >255){
            getModel().beginInit();
            getModel().setValue(property, val.substring(0,255), i);
            getModel().endInit();
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        // Without a bill type in "group" there is no entity to pick from, so nothing opens.
        if (FIELDNAME.equals(key)) {
            DynamicObject entityNumber = (DynamicObject) getModel().getValue("group");
            if (entityNumber != null) {
                showSelectFieldForm(FIELDNAME, entityNumber.getString("number"));
            }
        } else if (LOCKCONDITION.equals(key)) {
            showEditRulePage();
        } else if ("imageap".equals(((Control) evt.getSource()).getKey())) {
            // The picture selector gets the bizappid this form itself received, and its result
            // returns under the action id "ide_pictureselector".
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("ide_pictureselector");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setParentFormId(this.getView().getEntityId());
            showParameter.setHasRight(true);
            // 获取应用id
            String bizappid = (String) this.getView().getFormShowParameter().getCustomParam("bizappid");
            showParameter.setCustomParam("bizappid", bizappid);
            CloseCallBack closeCallBack = new CloseCallBack(this, "ide_pictureselector");
            showParameter.setCloseCallBack(closeCallBack);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Opens the rule editor for the current entry row with the entity name, the row's previously
     * saved condition and the fields it may use; it returns silently when no bill entity is known
     * or the row has no field number yet.
     */
    private void showEditRulePage() {
        String entityName = getBillMainType() == null ? null : getBillMainType().getName();
        if (StringUtils.isBlank(entityName)) {
            return;
        }
        final MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);

        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
        String fieldnumber = (String) getModel().getValue("fieldnumber", rowIndex);
        if (StringUtils.isBlank(fieldnumber)) {
            return;
        }
        List<String> fields = getFields(entityType, fieldnumber);
        Map<String, Object> customParam = new HashMap<>();
        ShowUserDefineFilterCustomParaBO param = new ShowUserDefineFilterCustomParaBO();
        param.setEntityName(entityName);
        // Reads the "_tag" copy because lockconditionjson may be cut to 255 characters and would
        // no longer be a complete filter.
        param.setFilterValue((String) getModel().getValue("lockconditionjson_tag", rowIndex));
        param.setFields(fields);
        customParam.put("showUserDefineFilterCustomParaBO", JSON.toJSONString(param));
        FormModel formModel = new FormModel("er_userdefinerule", "", "14", true, customParam);
        CloseCallBack callBack = new CloseCallBack(this, LOCKCONDITION);
        ShowPageUtils.showPage(formModel, this, callBack);
    }

    /**
     * Returns the entity's header field keys, plus the field keys of an entry when the part of
     * fieldnumber before the first dot names an entry property. For example "someentry.amount"
     * adds someentry's fields, while a header key with no dot splits to itself, is not an
     * EntryProp, and yields header fields only.
     */
    private List<String> getFields(MainEntityType entityType, String fieldnumber) {
        List<String> fields = Lists.newArrayListWithExpectedSize(128);
        fields.addAll(entityType.getFields().keySet());
        String entryName = fieldnumber.split("\\.")[0];
        DynamicProperty property = entityType.getProperty(entryName);
        if (property instanceof EntryProp) {
            fields.addAll(entityType.getAllEntities().get(entryName).getFields().keySet());
        }
        return fields;
    }

    private void showSelectFieldForm(String sourceCtrlKey, String entitynumber) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("er_selectfield");
        showParameter.getCustomParams().put("entitynumber", entitynumber);
        showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The picker tree leaves out referenced basedata properties and primary key fields.
        showParameter.setCustomParam("treeBuildOption.IncludeBDRefProp", false);
        showParameter.setCustomParam("treeBuildOption.IncludePKField", false);
        getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Results are routed by the action id given to each CloseCallBack. A picked field is
        // rejected with a tip when any row already holds it (notExist) or when it is neither an
        // entry nor a field (checkFieldType); otherwise it fills the current row.
        if (FIELDNAME.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                //设置所选字段编码
                String fieldnumber = returnData.toString();
                //校验是否存在
                if (notExist(fieldnumber)) {
                    String type = checkFieldType(fieldnumber);
                    if (type != null) {
                        int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                        getModel().setValue(FIELDNUMBER, fieldnumber, rowIndex);
                        getModel().setValue("fieldtype", type, rowIndex);

                        String returnPropName = returnData.toString();
                        // The caption is built from the segment after the last dot, for example
                        // "amount" from "someentry.amount".
                        String fieldCaption = EntityParseHelper.buildPropFullCaption(getBillMainType(),
                                returnPropName.substring(returnPropName.lastIndexOf(".") + 1));
                        getModel().setValue(FIELDNAME, fieldCaption, rowIndex);
                        // 表体时,清空自定义名称
                        if ("entry".equals(type)) {
                            // A whole entry chosen as the row's target gets its custom name
                            // cleared.
                            getModel().setValue("diyname", null, rowIndex);
                        }
                    }
                }
            }
        } else if (LOCKCONDITION.equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData != null) {
                int rowIndex = getModel().getEntryCurrentRowIndex("entryentity");
                // The returned JSON carries the filter json and its readable description; when
                // translation reports an error the row is left untouched.
                final UserDefineFilterReturnBO returnBO = JSON.parseObject(returnData.toString(), UserDefineFilterReturnBO.class);
                FilterCondition filterCondition = SerializationUtils.fromJsonString(returnBO.getFilterConJson(), FilterCondition.class);
                OutValue<String> errorMsg = new OutValue();
                String js = translateFilterToJs(errorMsg, filterCondition);
                if (StringUtils.isNotEmpty(errorMsg.get())) {
                    getView().showErrorNotification(errorMsg.get());
                    return;
                }
                // Written before the json, and this write runs through propertyChanged, which
                // keeps the full expression in lockconditionexpr_tag.
                getModel().setValue("lockconditionexpr", js, rowIndex);

                // 判断用户数条件是不是空，是空字符串的话，文本框也给个空
                if (filterCondition.getFilterRow().isEmpty() || StringUtils.isBlank(js)) {
                    getModel().setValue(LOCKCONDITION, "", rowIndex);
                    getModel().setValue("lockconditionjson", "", rowIndex);
                } else {
                    getModel().setValue(LOCKCONDITION, returnBO.getDesc(), rowIndex);
                    getModel().setValue("lockconditionjson", returnBO.getFilterConJson(), rowIndex);
                }
            }
        } else if ("ide_pictureselector".equals(closedCallBackEvent.getActionId())) {
            // The selector returns a map whose "value" is the picture path, stored and then shown.
            Map map = (Map) closedCallBackEvent.getReturnData();
            if (map != null) {
                String val = (String) map.get("value");
                getModel().setValue("picturefield", val);
                setImageUrl(val);
            }
        }
    }

    /**
     * Does nothing for a null or empty path. A trailing "/" is stripped from the domain context
     * URL and the path is appended as is, so the path supplies its own leading separator.
     */
    private void setImageUrl(String val) {
        if (StringUtils.isNotEmpty(val)) {
            Image image = getControl("imageap");
            if (image == null) {
                return;
            }
            String rootUrl = UrlService.getDomainContextUrl();
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }
            image.setUrl(rootUrl + val);
        }
    }

    /**
     * Returns "entry" for an entry property and "field" for any other field handle; every other
     * case, including an unknown bill entity, shows a tip and returns null.
     */
    private String checkFieldType(String fieldnumber) {
        if (getBillMainType() != null) {
            String propertyName = BillSettingRuleUtil.getRealFieldName(fieldnumber);
            IDataEntityProperty property = getBillMainType().getAllFields().get(propertyName);
            if (property instanceof EntryProp) {
                return "entry";
            } else if (property instanceof IFieldHandle) {
                return "field";
            }
        }
        getView().showTipNotification(ResManager.loadKDString("该字段不支持选择", "ReimburseTypeSetting_4", "fi-er-formplugin", new Object[0]));
        return null;
    }

    private boolean notExist(String fieldnumber) {
        // Scans every row, including the current one, so re-picking the field a row already holds
        // is also rejected.
        int entryRowCount = getModel().getEntryRowCount("entryentity");
        for (int rowIndex = 0; rowIndex < entryRowCount; rowIndex++) {
            if (fieldnumber.equals(getModel().getValue(FIELDNUMBER, rowIndex))) {
                getView().showTipNotification(ResManager.loadKDString("字段已存在",
                        "ReimburseTypeSetting_3", "fi-er-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    // 获取所选单据类型对应的主实体
    public MainEntityType getBillMainType() {
        // Stays null while "group" is empty or has a blank number, so callers check for null and a
        // later call retries the lookup.
        if (billMainType == null) {
            DynamicObject entityNumber = (DynamicObject) getModel().getValue("group");
            if (entityNumber != null) {
                String tgtEntityNumber = entityNumber.getString("number");
                if (StringUtils.isNotBlank(tgtEntityNumber)) {
                    billMainType = EntityMetadataCache.getDataEntityType(tgtEntityNumber);
                }
            }
        }
        return this.billMainType;
    }

    /**
     * Builds the script row by row as left bracket, the compare type's script, right bracket, a
     * space and the logic symbol. An unsupported compare type sets errorMsg, empties the buffer
     * and stops, so the result is "". Compare types that are neither unsupported nor known to
     * CompareTypeEnum are skipped without output.
     */
    public static String translateFilterToJs(OutValue errorMsg, FilterCondition filterCondition) {
        StringBuilder jsExpressSb = new StringBuilder();

        List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
        for (SimpleFilterRow filterRow : filterRows) {
            String compareType = filterRow.getCompareType();
            // 如果包含不支持的比较类型（本周、本月、本季度等相对日期），给出提示并清空已生成的表达式
            if (CompareTypeEnum.isNotSupportType(compareType)) {
                errorMsg.set(ResManager.loadKDString("不能包括“本周、上周、下周、本月、上月、下月、过去三个月、未来三个月、本季度、上季度、下季度”，请重新设置。",
                        "ReimburseTypeSetting_1", "fi-er-formplugin", new Object[0]));
                jsExpressSb.setLength(0);
                break;
            }
            if (CompareTypeEnum.containById(compareType)) {
                String varName = filterRow.getFieldName();
                String value = "";
                List<FilterValue> values = filterRow.getValue();
                // One value is quoted alone; several are quoted and joined by commas, for example
                // 'A','B'; an empty list takes the join path and gives "".
                if (values.size() == 1) {
                    value = "'" + values.get(0).getValue().toString() + "'";
                } else {
                    value = values.stream().map(val -> {
                                return "'" + val.getValue().toString() + "'";
                            }
                    ).collect(Collectors.joining(","));
                }
                CompareTypeEnum compare = CompareTypeEnum.of(compareType);
                String js = compare.getJs(varName, value);
                String logic = filterRow.getLogic();
                // Logic "1" gives "||" and anything else gives "&& "; with the space before it
                // each row ends in " ||" or " && ".
                String logicSymbol = logic.equals("1") ? "||" : "&& ";
                // 左括号
                jsExpressSb.append(filterRow.getLeftBracket());
                // 比较式
                jsExpressSb.append(js);
                // 右括号
                jsExpressSb.append(filterRow.getRightBracket());
                // 逻辑符号
                jsExpressSb.append(" ");
                jsExpressSb.append(logicSymbol);
            }
        }
        String jsExpress = "";
        if (jsExpressSb.length() > 0) {
            // Drops the last three characters: " ||" disappears whole, while " && " leaves one
            // space, so two AND rows a and b give "(a) && (b) " when their brackets are "(" and
            // ")".
            jsExpress = jsExpressSb.substring(0, jsExpressSb.length() - 3);
        }
        return jsExpress;
    }

}
