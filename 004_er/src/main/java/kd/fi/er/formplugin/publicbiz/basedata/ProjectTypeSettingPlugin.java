/*
 * Lets a user maintain one shared set of related bill types for the project types whose ids arrive
 * in the form's "pkIds" custom parameter. Binding the data, the refresh button and closing the
 * bill type list each run initErProjectType and then initErProjectTypeRelBill, in that order. The
 * first loads the project types and puts the union of their related bills into the
 * "erprojecttyperelbill" field. The second reads that field to rebuild the "billtypeentry" grid.
 * Ticking "setrelate" on a grid row edits the field through propertyChanged, and the save button
 * writes the field's bills onto every selected project type.
 */
package kd.fi.er.formplugin.publicbiz.basedata;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 项目类型配置界面插件
 *
 */
public class ProjectTypeSettingPlugin extends AbstractFormPlugin {

    /**
     * 注册事件
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Toolbar items are routed to itemClick, where the save and refresh buttons are handled.
        addItemClickListeners("toolbarap");
        // Clicks on the "editbilltype" control are routed to click, which opens the bill type
        // list.
        addClickListeners("editbilltype");
    }

    /**
     * 事件处理
     *
     * @param evt 事件对象
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Saving gives every selected project type the same related-bill set taken from the form,
        // so a relation that only one type had is lost unless it is still in the shared field.
        if ("bar_save".equals(evt.getItemKey())) {
            //保存修改关联单据概念
            DynamicObjectCollection erprojecttype = (DynamicObjectCollection) this.getModel()
                    .getValue("erprojecttype");
            // The ids of the project types chosen in the "erprojecttype" field become the filter
            // for the load below.
            List<Long> erprojecttypeids = erprojecttype.stream()
                    .map(typeRow -> ((Long) ((DynamicObject) typeRow.get("fbasedataid")).getPkValue()))
                    .collect(Collectors.toList());
            DynamicObjectCollection currRelBills = (DynamicObjectCollection) this.getModel()
                    .getValue("erprojecttyperelbill");
            // Only id and relbill are loaded, which is all that is rewritten before saving.
            DynamicObject[] projectTypes = BusinessDataServiceHelper.load("er_projecttype",
                    "id,relbill",
                    new QFilter[]{new QFilter("id", "in", erprojecttypeids)});
            // 遍历项目类型，赋值重写关联单据概念
            for (DynamicObject projectType : projectTypes) {
                DynamicObjectCollection dbRelBills = projectType
                        .getDynamicObjectCollection(
                                "relbill");
                // Clearing first makes the stored relation equal the form exactly: a type holding
                // bills A and B, saved while the field holds B and C, ends up with B and C.
                dbRelBills.clear();
                for (DynamicObject currRelBill : currRelBills) {
                    DynamicObject currRelBillId = (DynamicObject) currRelBill.get("fbasedataid");
                    // Each new row is created from the relbill collection's own element type, so
                    // it matches the multi-value subentity; both the object and its "_id" key are
                    // filled.
                    DynamicObject dynamicObject = dbRelBills
                            .getDynamicObjectType()
                            .createInstance();
                    dynamicObject.set("fbasedataid", currRelBillId);
                    dynamicObject.set("fbasedataid_id", currRelBillId.getPkValue());
                    dbRelBills.add(dynamicObject);
                }
                projectType.set("relbill", dbRelBills);
            }
            // All project types are saved in a single call once every relation has been rewritten.
            SaveServiceHelper.save(projectTypes);
            this.getView()
                    .showSuccessNotification(ResManager.loadKDString("保存成功。",
                            "ProjectTypeSettingPlugin_0", "fi-er-formplugin", new Object[0]));
        } else if ("bar_refresh".equals(evt.getItemKey())) {
            // 重新初始化项目类型及其关联的单据概念
            this.initErProjectType();
            this.initErProjectTypeRelBill();
        }
    }

    /**
     * 事件处理
     *
     * @param evt 事件对象
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The clicked control's key chooses the action; keys other than "editbilltype" do nothing.
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case "editbilltype":
                this.openEditBillType();
                break;
            default:
                break;
        }

    }

    /**
     * 打开编辑单据概念界面
     */
    private void openEditBillType() {
        // 实例化列表展示参数对象
        FormShowParameter formShowParameter = new ListShowParameter();
        ((ListShowParameter) formShowParameter).setBillFormId("er_billtype");
        ((ListShowParameter) formShowParameter).setFormId("bos_list");
        ((ListShowParameter) formShowParameter).setLookUp(false);
        ((ListShowParameter) formShowParameter).setListFilterParameter(null);
        // The bill type list opens as a new tab inside the main page's "_submaintab_" area.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.getOpenStyle().setTargetKey("_submaintab_");
        formShowParameter.setCaption(ResManager.loadKDString("费用单据类型",
                "ProjectTypeSettingPlugin_1", "fi-er-formplugin", new Object[0]));
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // 设置返回方法
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "actionIdErProjectTypeSetting"));
        formShowParameter.setShowTitle(true);
        // 呈现对应单据列表
        this.getView().showForm(formShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // 单据类型列表关闭回调，重新初始化
        if ("actionIdErProjectTypeSetting".equalsIgnoreCase(closedCallBackEvent.getActionId())) {
            this.initErProjectType();
            this.initErProjectTypeRelBill();
        }
    }

    /**
     * 初始化界面
     *
     * @param e 绑定事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The order matters, because initErProjectTypeRelBill ticks grid rows from the field that
        // initErProjectType fills.
        this.initErProjectType();
        this.initErProjectTypeRelBill();
        // The model values set during initialisation are pushed to the client for both fields.
        this.getView().updateView("erprojecttype");
        this.getView().updateView("erprojecttyperelbill");
    }

    /**
     * 初始化项目类型及其关联单据概念至界面数据模型
     */
    private void initErProjectType() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The caller is expected to pass the project type ids as a list under "pkIds"; they feed
        // both the query filter and the "erprojecttype" field.
        List<Object> projectTypeIds = (List<Object>) formShowParameter.getCustomParam("pkIds");
        DynamicObject[] projectTypes = BusinessDataServiceHelper
                .load("er_projecttype",
                        "id,name,number,relbill,relbill.id",
                        new QFilter[]{new QFilter("id", "in", projectTypeIds)});
        // A set merges relations shared by several types: if types P1 and P2 both relate bill X, X
        // is put in the field only once.
        Set<Object> relBillPkIds = new HashSet<>(16);
        if (projectTypes != null) {
            for (DynamicObject projectType : projectTypes) {
                DynamicObjectCollection relbills = (DynamicObjectCollection) projectType.get("relbill");
                Set<Long> relbillids = relbills.stream()
                        .map(relBill -> ((Long) ((DynamicObject) relBill.get("fbasedataid")).getPkValue()))
                        .collect(Collectors.toSet());
                relBillPkIds.addAll(relbillids);
            }
        }
        // Both multi-value fields are filled from arrays of primary keys.
        this.getModel().setValue("erprojecttype", projectTypeIds.toArray());
        this.getModel().setValue("erprojecttyperelbill", relBillPkIds.toArray());
    }

    /**
     * 初始化项目类型分录单据类型列表至界面数据模型
     */
    private void initErProjectTypeRelBill() {
        // Only enabled bill types become grid rows.
        DynamicObjectCollection billTypes = QueryServiceHelper.query("er_billtype",
                "id",
                (new QFilter("enable", "=", Boolean.TRUE)).toArray());
        // Existing rows are removed first so that a refresh rebuilds the grid instead of appending
        // duplicate rows.
        this.getModel().deleteEntryData("billtypeentry");
        DynamicObjectCollection relbills = (DynamicObjectCollection) this.getModel()
                .getValue("erprojecttyperelbill");
        List<Long> relbillids = relbills.stream()
                .map(relBill -> ((Long) ((DynamicObject) relBill.get("fbasedataid")).getPkValue()))
                .collect(Collectors.toList());
        // Values set between beginInit and endInit count as initialisation, so ticking "setrelate"
        // here does not run propertyChanged and change the field again.
        this.getModel().beginInit();
        for (DynamicObject billType : billTypes) {
            int rowIndex = this.getModel().createNewEntryRow("billtypeentry");
            this.getModel().setValue("billtypenumber", billType.get("id"), rowIndex);
            this.getModel().setValue("billtypename", billType.get("id"), rowIndex);
            // A row is ticked when its bill type id is among the related bill ids read from the
            // field.
            if (relbillids.contains(billType.get("id"))) {
                this.getModel().setValue("setrelate", Boolean.TRUE, rowIndex);
            }
        }
        this.getModel().endInit();
        EntryGrid entry = (EntryGrid) this.getControl("billtypeentry");
        // The grid returns to its first page because its rows have just been rebuilt.
        entry.setPageIndex(1);
        // 更新前端视图
        this.getView().updateView("billtypeentry");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        // Only the first entry of the change set is used.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        switch (propName) {
            case "setrelate":
                // The changed row is taken from the change data itself, whichever row is focused.
                int billtypeentryindex = changeData.getRowIndex();
                // The grid row whose "setrelate" flag changed supplies the bill type to add or
                // remove.
                DynamicObject billtypeentry = model.getEntryRowEntity("billtypeentry", billtypeentryindex);
                DynamicObjectCollection relbills = (DynamicObjectCollection) this.getModel()
                        .getValue("erprojecttyperelbill");
                // Because this is a set, ticking a bill that is already related or unticking one
                // that is absent leaves it unchanged.
                Set<Long> relbillids = relbills.stream()
                        .map(relBill -> ((Long) ((DynamicObject) relBill.get("fbasedataid")).getPkValue()))
                        .collect(Collectors.toSet());
                Long currbilltypeid = (Long) billtypeentry.get("billtypenumber.id");
                if (Boolean.TRUE.equals(newValue)) {
                    relbillids.add(currbilltypeid);
                } else {
                    relbillids.remove(currbilltypeid);
                }
                // Starting from {A, B}, ticking C gives {A, B, C} and unticking A gives {B}; the
                // new set is stored only when the save button is pressed.
                model.setValue("erprojecttyperelbill", relbillids.toArray());
                break;
            default:
                break;
        }

    }
}
