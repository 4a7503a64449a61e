/*
 * Turns invoice-cloud configuration records into parameter objects for the service.
 * buildQuickConfigBo copies a quick-config record's header, group and business item, then queries
 * er_invoicepginfo for default plugins of that group and item to fill the nested operation
 * settings. getInvoicePlugin loads one enabled plugin for a bill type, client kind and click sign
 * and converts it through buildOperationConfigBo, returning null when nothing matches.
 */
package kd.fi.er.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.common.model.invoice.OperationConfigBo;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public class InvoiceCloudUtil {
    /**
     * 生成发票云服务参数对象
     * @param quickConfig 快速配置
     * @return 发票云服务参数对象
     */
    public static QuickConfigBo buildQuickConfigBo(DynamicObject quickConfig) {
        QuickConfigBo config = new QuickConfigBo();
        // Both references must be set; a null group or business item fails at getPkValue below.
        DynamicObject group = quickConfig.getDynamicObject("group");
        DynamicObject bizItem = quickConfig.getDynamicObject("bizitem");
        // Matches plugin rows with the same bill group and business item that are flagged default;
        // more than one row may match.
        QFilter qFilter = new QFilter("billgroup", "=", group.getPkValue());
        qFilter.and("bizitem", "=", bizItem.getPkValue());
        qFilter.and("isdefault", "=", true);
        DynamicObjectCollection pgInfoCollection = QueryServiceHelper.query(
            "er_invoicepginfo", "id,number,bizitem,billgroup,isdefault,clienttype,pluginpath", new QFilter[] {qFilter});
        // These casts assume the primary keys are Long values.
        config.setId((Long) quickConfig.getPkValue());
        config.setName(quickConfig.getLocaleString("formtitle").getLocaleValue());
        config.setNumber(quickConfig.getString("number"));
        // The group's number is used as the source form id.
        config.setSrcFormId(group.getString("number"));
        config.setCreateOrgId((Long)quickConfig.getDynamicObject("createorg").getPkValue());
        config.setReimburseType(quickConfig.getString("reimbursetype"));
        config.setMenuImg(quickConfig.getString("picturefield"));
        config.setGroup((Long) group.getPkValue());
        config.setBizItem((Long) bizItem.getPkValue());
        // With no default plugin the operation part keeps whatever QuickConfigBo gave it.
        if (!pgInfoCollection.isEmpty()) {
            // 对应的第一个插件
            DynamicObject invoicePlugin = pgInfoCollection.get(0);
            config.getOperation().setId((Long) invoicePlugin.getPkValue());
            config.getOperation().setNumber(invoicePlugin.getString("number"));
            // Each plugin row holds billgroup and bizitem as plain IDs.
            config.getOperation().setBillGroup(invoicePlugin.getLong("billgroup"));
            config.getOperation().setBizItem(invoicePlugin.getLong("bizitem"));
            config.getOperation().setDefault(invoicePlugin.getBoolean("isdefault"));
            config.getOperation().setClientType(invoicePlugin.getString("clienttype"));
            config.getOperation().setPluginPath(invoicePlugin.getString("pluginpath"));
        }
        return config;
    }

    /**
     * 生成操作配置参数对象
     * @param quickConfig 插件信息
     * @return OperationConfigBo 操作配置参数对象
     */
    public static OperationConfigBo buildOperationConfigBo(DynamicObject quickConfig) {
        // Reads only the plugin row's own fields; no group or business item is copied here, unlike
        // the plugin part of buildQuickConfigBo.
        OperationConfigBo op = new OperationConfigBo();
        op.setId((Long) quickConfig.getPkValue());
        op.setNumber(quickConfig.getString("number"));
        op.setName(quickConfig.getString("name"));
        op.setBillType(quickConfig.getString("billtype"));
        op.setClientType(quickConfig.getString("clienttype"));
        op.setClickSign(quickConfig.getString("clicksign"));
        op.setPluginPath(quickConfig.getString("pluginpath"));
        return op;
    }

    /**
     * 获取发票云操作配置
     * @param billEntityId 单据标识
     * @param isPc 是否pc端
     * @param clickSign 点击标志
     * @return 操作配置参数对象，未找到启用的插件时返回null
     */
    public static OperationConfigBo getInvoicePlugin(String billEntityId, boolean isPc, String clickSign) {
        QFilter filter = new QFilter("billtype", "=", billEntityId);
        // PC clients are stored as "1" and all others as "0".
        filter.and("clienttype", "=", isPc ? "1" : "0");
        filter.and("clicksign", "=", clickSign);
        // Disabled rows are skipped; enabled ones carry "1".
        filter.and("enable", "=", "1");
        DynamicObject pluginDyObject = BusinessDataServiceHelper.loadSingle("er_invoicepginfo",
            new QFilter[] {filter});
        // 没取到插件
        if (pluginDyObject == null) {
            return null;
        }
        return buildOperationConfigBo(pluginDyObject);
    }
}
