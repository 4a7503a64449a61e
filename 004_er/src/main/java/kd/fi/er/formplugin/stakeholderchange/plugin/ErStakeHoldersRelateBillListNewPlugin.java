/*
 * Runs a selection dialog that lists bills the current user may change and writes the chosen ones
 * back into the parent form's change detail entry. Custom parameters supply the bill entity, the
 * current user, the bill numbers to exclude, the parent row index and an update mode. When new
 * data is created, the entity is queried for matching bills and one grid row is filled per bill,
 * including owner data from the utility. On confirm, the selected rows are written into the
 * parent's current detail row or appended as new rows, the parent is refreshed and the dialog
 * closes.
 */
package kd.fi.er.formplugin.stakeholderchange.plugin;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.formplugin.stakeholderchange.util.ErStakeHolderChangeBillUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 选择关联单据并回填到变更明细的弹窗插件
 */
public class ErStakeHoldersRelateBillListNewPlugin extends AbstractFormPlugin implements ClickListener {

    private static final String CONFIRM_BTN = "btn_ok";

    private static final String BTN_CANCEL = "btn_cancel";

    /**
     * Key of the dialog's grid entry; afterBindData and afterCreateNewData use the same key as a
     * literal.
     */
    private static final String ENTRY_NAME = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        // Both buttons route to click, where their keys are compared with CONFIRM_BTN and
        // BTN_CANCEL.
        this.addClickListeners("btn_ok", "btn_cancel");
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        if (formShowParameter == null) {
            return;
        }
        Map<String, Object> ismul = new HashMap<>(1);
        // An update value of 0 makes the grid multi-select and 1 makes it single-select; a missing
        // parameter becomes -1, and that or any other value leaves ismul unset.
        int updateParam = formShowParameter.getCustomParam("update") == null ? -1 : (int) formShowParameter.getCustomParam("update");
        if (updateParam == 0) {
            ismul.put("ismul", true);
        } else if (updateParam == 1) {
            ismul.put("ismul", false);
        }
        this.getView().updateControlMetadata("entryentity", ismul);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // entryId holds a bill entity name, not a row id; it names the queried entity and is the
        // single key of the owner map.
        String entryId = customParams.get("entryId").toString();
        DynamicObjectCollection collection = this.getCollection();
        if (CollectionUtils.isEmpty(collection)) {
            return;
        }

        IDataModel model = this.getModel();
        // One grid row is created per fetched bill, so grid row i is filled from collection
        // element i.
        int[] rowIndexes = model.batchCreateNewEntryRow("entryentity", collection.size());
        // Every id goes under the single entryId key, for example {entity: [11, 12]}, and
        // dealProjectOwner turns this into owner collections keyed by bill id.
        Map<String, List<Long>> billEntryIdAndBillIdMap = Maps.newHashMapWithExpectedSize(16);
        for (int rowIndex : rowIndexes) {
            DynamicObject dynamicObject = collection.get(rowIndex);
            Object oribillid = dynamicObject.get("id");
            if (oribillid != null) {
                if (billEntryIdAndBillIdMap.containsKey(entryId)) {
                    List<Long> oriBillIds = billEntryIdAndBillIdMap.get(entryId);
                    oriBillIds.add(Long.parseLong(oribillid.toString()));
                } else {
                    List<Long> oriBillIds = Lists.newArrayListWithCapacity(16);
                    oriBillIds.add(Long.parseLong(oribillid.toString()));
                    billEntryIdAndBillIdMap.put(entryId, oriBillIds);
                }
            }
        }
        Map<Long, DynamicObjectCollection> resultMap = ErStakeHolderChangeBillUtil.dealProjectOwner(billEntryIdAndBillIdMap);

        for (int rowIndex : rowIndexes) {
            DynamicObject dynamicObject = collection.get(rowIndex);
            long id = dynamicObject.getLong("id");
            model.setValue("billno", dynamicObject.get("billno"), rowIndex);
            model.setValue("bizdate", dynamicObject.get("bizdate"), rowIndex);
            model.setValue("description", dynamicObject.get("description"), rowIndex);
            // Bills that have no entry in resultMap leave projectower unset on their row.
            if (resultMap.containsKey(id)) {
                model.setValue("projectower", resultMap.get(id), rowIndex);
            }
            model.setValue("id", dynamicObject.get("id"), rowIndex);
            model.setValue("applier", dynamicObject.get("applier"), rowIndex);
            model.setValue("projectname", dynamicObject.get("projectname"), rowIndex);
        }
    }

    /**
     * 获取目标单数据
     *
     * @return 可选择的单据数据
     */
    private DynamicObjectCollection getCollection() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        String entryId = customParams.get("entryId").toString();
        Object currentUserId = customParams.get("currentUserId");

        // The first query collects the ids of bills whose project owner field matches the current
        // user through the fbasedataid subfield, and these ids feed the id "in" clause below.
        DynamicObjectCollection load = QueryServiceHelper.query(entryId, "id,projectower,billstatus", new QFilter[]{new QFilter("projectower.fbasedataid", "=", currentUserId)});
        List<Object> ids = new ArrayList<>();
        if (load != null) {
            for (int i = 0; i < load.size(); i++) {
                ids.add(ErCommonUtils.getPk(load.get(i).get("id")));
            }
        }
        List<QFilter> qFilters = Lists.newArrayListWithCapacity(8);
        @SuppressWarnings("unchecked")
        List<Object> billNos = (List<Object>) formShowParameter.getCustomParam("billNos");
        // Bill numbers passed in billNos are left out of the list; when the parameter is null or
        // empty, no number filter is added.
        if (CollectionUtils.isNotEmpty(billNos)) {
            QFilter qFilter = new QFilter("billno", "not in", billNos);
            qFilters.add(qFilter);
        }
        List<String> billStatus = Lists.newArrayListWithCapacity(2);
        //排除状态为H、I的单据
        billStatus.add("H");
        billStatus.add("I");
        QFilter filter = new QFilter("creator", "=", currentUserId).or(new QFilter("applier", "=", currentUserId)).or(new QFilter("id", "in", ids)).and("billstatus", "not in", billStatus);
        qFilters.add(filter);
        // projectower is selected twice, the second time as projectname, and dealProjectOwner then
        // processes these rows for this entity before they are returned.
        DynamicObjectCollection billData = QueryServiceHelper.query(entryId, "id,billno,bizdate,description,projectower,applier,projectower as  projectname", qFilters.toArray(new QFilter[0]));
        ErStakeHolderChangeBillUtil.dealProjectOwner(billData, entryId);
        return billData;
    }

    @Override
    public void click(EventObject evt) {
        //确定，更改父单据上的数据
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        view.getFormShowParameter();
        IFormView parentView = view.getParentView();
        switch (key) {
            case CONFIRM_BTN: {
                // With no rows selected, the dialog closes without touching the parent.
                int[] selectRows = ((EntryGrid) this.getControl(ENTRY_NAME)).getSelectRows();
                if (selectRows == null || selectRows.length == 0) {
                    view.close();
                    return;
                }
                DynamicObjectCollection dynamicObjects = new DynamicObjectCollection();
                DynamicObjectCollection allData = model.getEntryEntity(ENTRY_NAME);
                // Selected grid rows are collected in the order the grid reports them.
                for (int i = 0; i < selectRows.length; i++) {
                    dynamicObjects.add(allData.get(selectRows[i]));
                }
                setParentData(dynamicObjects, parentView);
                // The changes made to the parent model are sent to the parent view before the
                // dialog closes.
                view.sendFormAction(parentView);
                view.close();
                break;
            }
            case BTN_CANCEL: {
                this.getView().close();
                break;
            }
            default:
                break;
        }

    }

    /**
     * 更新父单据的值
     *
     * @param dynamicObjectCollection 弹出界面的动态集合
     * @param parentView              父视图
     */
    private void setParentData(DynamicObjectCollection dynamicObjectCollection, IFormView parentView) {
        IDataModel model = parentView.getModel();
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        DynamicObjectCollection dynamicObjects = model.getEntryEntity("changeentryentity");
        // currentRowIndex is the parent detail row that opened the dialog.
        Integer currentRowIndex = (Integer) formShowParameter.getCustomParam("currentRowIndex");

        // update is unboxed directly here, so the parameter must be present, unlike in
        // afterBindData where a missing value becomes -1.
        int updateIndex = (int) formShowParameter.getCustomParam("update");
        String entryId = formShowParameter.getCustomParam("entryId").toString();

        DynamicObject currentRow = dynamicObjects.get(currentRowIndex);
        //选中行的对口人信息
        Map<String, List<Long>> billEntryIdAndBillIdMap = Maps.newHashMapWithExpectedSize(16);

        int size = dynamicObjectCollection.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            Object oribillid = dynamicObject.get("id");
            if (oribillid != null) {
                if (billEntryIdAndBillIdMap.containsKey(entryId)) {
                    List<Long> oriBillIds = billEntryIdAndBillIdMap.get(entryId);
                    oriBillIds.add(Long.parseLong(oribillid.toString()));
                } else {
                    List<Long> oriBillIds = Lists.newArrayListWithCapacity(16);
                    oriBillIds.add(Long.parseLong(oribillid.toString()));
                    billEntryIdAndBillIdMap.put(entryId, oriBillIds);
                }
            }
        }
        // Owner data for every selected bill, keyed by bill id, is used by both branches below.
        Map<Long, DynamicObjectCollection> resultMap = ErStakeHolderChangeBillUtil.dealProjectOwner(billEntryIdAndBillIdMap);

        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = dynamicObjectCollection.get(i);
            // The branch depends on whether the current parent row already holds an oribillid;
            // both branches write the projectname and stakeholderafter values.
            Object oriBillId = currentRow.get("oribillid");
            if (Objects.isNull(oriBillId) || StringUtils.isEmpty(oriBillId.toString())) {
                //当前行尚无原单主键
                Long pk = dynamicObject.getLong("id");
                // The owner collection is looked up by bill id, and dealUserName turns it into the
                // display name stored as the selected row's projectname.
                DynamicObjectCollection tmpDatas = resultMap.get(pk);
                String projectUserName = ErStakeHolderChangeBillUtil.dealUserName(tmpDatas);
                dynamicObject.set("projectname", projectUserName);
                //当前行已有原单号且不是编辑模式时，新增一行
                if (!Objects.isNull(currentRow.get("oribillno")) && !StringUtils.equals("", currentRow.getString("oribillno")) && updateIndex != 1) {
                    // A new row is appended only when the current row already has an oribillno and
                    // update is not 1; otherwise the selection is written into the current row.
                    int newRowIndex = model.createNewEntryRow("changeentryentity");
                    ErStakeHolderChangeBillUtil.setDataByIndex(model, newRowIndex, dynamicObject, entryId);
                    // A bill without owner data gets an empty string for stakeholderafter instead
                    // of a collection.
                    if (resultMap.containsKey(pk)) {
                        model.setValue("stakeholderafter", tmpDatas, newRowIndex);
                    } else {
                        model.setValue("stakeholderafter", "", newRowIndex);
                    }
                } else {
                    //在当前行设置值
                    ErStakeHolderChangeBillUtil.setDataByIndex(model, currentRowIndex, dynamicObject, entryId);
                    if (resultMap.containsKey(pk)) {
                        model.setValue("stakeholderafter", tmpDatas, currentRowIndex);
                    } else {
                        model.setValue("stakeholderafter", "", currentRowIndex);
                    }
                }
            } else {
                //当前行已有原单主键
                DynamicObjectCollection tmpDatas = resultMap.get(dynamicObject.getLong("id"));
                // Same display-name step as the other branch, applied to the owner data for this
                // bill id.
                String projectUserName = ErStakeHolderChangeBillUtil.dealUserName(tmpDatas);
                dynamicObject.set("projectname", projectUserName);
                if (!Objects.isNull(currentRow.get("oribillno")) && !StringUtils.equals("", currentRow.getString("oribillno")) && updateIndex != 1) {
                    //当前行已有原单号且不是编辑模式时，新增一行
                    int newRowIndex = model.createNewEntryRow("changeentryentity");
                    ErStakeHolderChangeBillUtil.setDataByIndex(model, newRowIndex, dynamicObject, entryId);
                    // A null or empty owner collection writes an empty string; otherwise the
                    // collection itself becomes stakeholderafter.
                    model.setValue("stakeholderafter", tmpDatas == null ? "" : tmpDatas.size() == 0 ? "" : tmpDatas, newRowIndex);
                } else {
                    //在当前行设置值
                    ErStakeHolderChangeBillUtil.setDataByIndex(model, currentRowIndex, dynamicObject, entryId);
                    model.setValue("stakeholderafter", tmpDatas == null ? "" : tmpDatas.size() == 0 ? "" : tmpDatas, currentRowIndex);
                }
            }
        }

    }
}
