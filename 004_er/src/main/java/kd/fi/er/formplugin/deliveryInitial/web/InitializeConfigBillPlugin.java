/*
 * Form plugin for an initialization configuration item. A change to entitymeta is handed with the
 * view to ErInitializeUtils.handleConfigCodeByBaseDataEntity. The entitymeta F7 gets a listener
 * that adds no filter, and a save is cancelled when another record of the same form already points
 * at the chosen entitymeta.
 */
package kd.fi.er.formplugin.deliveryInitial.web;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.utils.ErInitializeUtils;
import kd.fi.er.formplugin.deliveryInitial.listener.BeforeBaseDataF7SelectListener;

/**
 * 交付案例定制化配置 - 初始化配置项单据
 */
public class InitializeConfigBillPlugin extends AbstractFormPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only the first change-set entry is read. Its new value is passed on as is, which can be
        // null when the field is cleared.
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch(key){
            case "entitymeta" :
                ErInitializeUtils.handleConfigCodeByBaseDataEntity(getView(), (DynamicObject) newValue);
                break;
            default:break;
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit entityCtrl = getControl("entitymeta");
        // The control may be absent from the layout, so the listener is added only when the
        // control is found.
        if(entityCtrl != null) {
            entityCtrl.addBeforeF7SelectListener(new BeforeBaseDataF7SelectListener());
        }
    }

    /**
     * Blocks a save when another record already uses the same entitymeta. The check is skipped
     * when entitymeta is empty.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        Object source = e.getSource();
        if(source instanceof Save){
            DynamicObject meta = (DynamicObject) getModel().getValue("entitymeta");
            if(meta == null){
                return;
            }
            QFilter f = new QFilter("entitymeta", "=", meta.getPkValue());
            // Excludes the record being saved by its own pk, so re-saving an existing item does
            // not match itself. The query runs against this form's own entity.
            f.and(new QFilter("id", "!=", getModel().getDataEntity().getPkValue()));
            DynamicObjectCollection exists = QueryServiceHelper.query(getModel().getDataEntityType().getName(), "id", new QFilter[]{f});
            if(exists != null && exists.size() > 0){
                this.getView().showTipNotification(ResManager.loadKDString("初始化配置项目已存在，请重新选择。", "InitializeConfigBillPlugin_0", "fi-er-formplugin", new Object[0]));
                e.setCancel(true);
            }
        }
    }
}
