/*
 * Loads an invoice cloud import plugin when a toolbar or "supplementinvoice" item is clicked. The
 * plugin is chosen by bill type, device type and the clicked item key. The bill type is normalised
 * to the first entity id of its EntityTypeEnum, so variant forms share one configuration. The
 * configured class is created by reflection and stored in the plugin field.
 */
package kd.fi.er.formplugin.invoicecloud.v2;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.IMobileView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.common.EntityTypeEnum;
import kd.fi.er.common.model.invoice.OperationConfigBo;
import kd.fi.er.common.utils.InvoiceCloudUtil;

/**
 * 功    能: 按单据类型和操作加载发票云导入插件
 */
public class ImportInvoicePluginSupplier extends AbstractBillPlugIn {

    private static final Log log = LogFactory.getLog(ImportInvoicePluginSupplier.class);

    /**
     * Holds the plugin created by the most recent itemClick that found a configuration; if loading
     * fails, the previous value remains.
     */
    private AbstractImportInvoicePlugin plugin;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //监听工具栏和补录电票按钮的点击事件
        addItemClickListeners(new String[]{"toolbarap", "supplementinvoice"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        //是否为PC端
        boolean isPc = !(this.getView() instanceof IMobileView);
        String billType = this.getView().getEntityId();
        EntityTypeEnum entityType = ErEntityTypeUtils.getEntityType(billType);
        // Entity ids with no enum mapping are used unchanged for the lookup.
        if (entityType != null) {
            billType = entityType.getEntityIds()[0];
        }
        OperationConfigBo invoicePlugin = InvoiceCloudUtil.getInvoicePlugin(billType, isPc, itemKey);
        log.info("【发票云】单据类型：" + billType + "，操作" + itemKey + "加载到插件信息" + invoicePlugin);
        // A null configuration means nothing is configured for this item, so no plugin is loaded.
        if (invoicePlugin != null) {
            try {
                Class invoicePluginClass = Class.forName(invoicePlugin.getPluginPath());
                // The configured class must have a no-argument constructor and be a subtype of
                // AbstractImportInvoicePlugin, or the cast fails.
                this.plugin = (AbstractImportInvoicePlugin)invoicePluginClass.newInstance();
                if (plugin != null) {
                    if (plugin.isNewPlugin()) {
                        log.info("【发票云】触发插件绑定：" + plugin.getClass().getName());
                    }
                }
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                //ignore the exception
            }
        }
    }


}
