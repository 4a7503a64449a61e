/*
 * Chooses the quick-reimbursement service for a configuration by its client type. Mobile configs
 * load an enabled er_reimservicepg record for the source form, bill group and mobile client type,
 * then create the class it names by reflection, falling back to DefaultQuickReimService. PC
 * configs get null. Both public overloads share the same branching and error handling; the
 * DynamicObject overload first converts its input with InvoiceCloudUtil.buildQuickConfigBo. Any
 * exception raised while choosing is logged and shown on the calling view, and null is returned,
 * so callers must handle null.
 */
package kd.fi.er.business.invoicecloud.invoicepackage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.model.PackageConstant;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.AbstractQuickReimburseService;
import kd.fi.er.business.invoicecloud.invoicepackage.quickreimservice.DefaultQuickReimService;
import kd.fi.er.common.model.invoice.QuickConfigBo;
import kd.fi.er.common.utils.InvoiceCloudUtil;

import org.apache.commons.lang3.StringUtils;

/***
 * @description : 一键报销服务工厂
 */
public class QuickReimServiceFactory {
    private static final Log log = LogFactory.getLog(QuickReimServiceFactory.class);


    /***
     * @param quickConfig 一键报销配置
     * @param view 调用一键报销的页面
     * @return 一键报销服务
     */
    public AbstractQuickReimburseService getQuickReimburseService(QuickConfigBo quickConfig, IFormView view) {
        // A client type that matches neither constant skips both branches and returns null without
        // any notification.
        try {
            // 移动端
            if (PackageConstant.CLIENT_TYPE_MOB.equals(quickConfig.getOperation().getClientType())) {
                return getQuickReimburseServiceMob(quickConfig);
            } else if (PackageConstant.CLIENT_TYPE_PC.equals(quickConfig.getOperation().getClientType())) {
                return getQuickReimburseServicePc(quickConfig);
            }

        } catch (Exception e) {
            // The message comes from a resource key; the exception text is appended for the user,
            // while the full stack trace goes only to the log.
            String error = ResManager.loadKDString("【一键报销】获取报销流程服务异常:", "QuickReimServiceFactory_0", "fi-er-business");
            log.error(error, e);
            view.showErrorNotification(error + e.getMessage());
        }
        return null;
    }



    /**
     * Makes the same choice as the QuickConfigBo overload, but buildQuickConfigBo runs outside the
     * try, so a failure there reaches the caller instead of being reported on the view.
     */
    public AbstractQuickReimburseService getQuickReimburseService(DynamicObject quickConfig, IFormView view) {
        QuickConfigBo config = InvoiceCloudUtil.buildQuickConfigBo(quickConfig);
        try {
            // 移动端
            if (PackageConstant.CLIENT_TYPE_MOB.equals(config.getOperation().getClientType())) {
                return getQuickReimburseServiceMob(config);
            } else if (PackageConstant.CLIENT_TYPE_PC.equals(config.getOperation().getClientType())) {
                return getQuickReimburseServicePc(config);
            }

        } catch (Exception e) {
            String error = ResManager.loadKDString("【一键报销】获取报销流程服务异常:", "QuickReimServiceFactory_0","fi-er-business");
            log.error(error, e);
            view.showErrorNotification(error + e.getMessage());
        }
        return null;
    }


    /**
     * PC端暂不提供服务，返回null
     *
     *
     * @param config 一键报销配置
     * @return 一键报销服务
     */
    private AbstractQuickReimburseService getQuickReimburseServicePc(QuickConfigBo config) {
        // Because this returns null, every PC request gets null from the public overloads.
        return null;
    }

    /**
     * @param config 一键报销配置
     * @return 一键报销服务
     */
    private AbstractQuickReimburseService getQuickReimburseServiceMob(QuickConfigBo config) throws Exception {

        // All four filters must match: only enabled rows for this source form, bill group and the
        // mobile client type are loaded.
        QFilter formId = new QFilter("formid", "=", config.getSrcFormId());
        QFilter billType = new QFilter("billgroup", "=", config.getGroup());
        QFilter clientType = new QFilter("clienttype", "=", PackageConstant.CLIENT_TYPE_MOB);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObject serviceConfig = BusinessDataServiceHelper.loadSingle(
                "er_reimservicepg", "id,number,name,clienttype,classname", new QFilter[]{formId, clientType, billType, enable});
        // 按配置的类名实例化服务，未配置时使用默认服务
        if (serviceConfig != null) {
            String classname = serviceConfig.getString("classname");
            if (StringUtils.isNotEmpty(classname)) {
                // A missing class, or one without an accessible no-argument constructor, throws
                // here. A class that is not an AbstractQuickReimburseService fails the cast. Each
                // of these reaches the public method's catch.
                Class serviceClass = Class.forName(classname);
                AbstractQuickReimburseService service = (AbstractQuickReimburseService) serviceClass.newInstance();
                if (service != null) {
                    // The configuration is attached before returning, so the created service works
                    // with the same config it was chosen for.
                    service.setConfig(config);
                    return service;
                }
            }
        }
        // This point is reached when no record matches or the record's classname is empty.
        log.info("【一键报销】移动端未加载到流程服务。" + config.getNumber());
        AbstractQuickReimburseService service = new DefaultQuickReimService();
        service.setConfig(config);
        return service;
    }


}
