/*
 * Form plugin for a trip-supplier settings record that, on save, rebuilds that supplier's trip
 * service with the custom plugin classes listed in the record's entry rows. On a new record it
 * pre-fills the supplier number from a custom show parameter. Before the save operation runs,
 * savePlugin maps the supplier number to a service class name and collects the enabled rows
 * through getPluginMap. It then creates a fresh instance of that service with the map and passes
 * it to the service's own updateService method by reflection. Any failure is rethrown as a
 * KDBizException with a localized message.
 */
package kd.fi.er.formplugin.trip.base;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.trip.service.factory.TripServiceFactory;
import kd.fi.er.business.trip.service.iservice.ITripService;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripClassUtil;

import org.apache.commons.lang3.StringUtils;

public class ErBizInfoPluginSetEdit extends AbstractBasePlugIn {

    private static Log logger = LogFactory.getLog(ErBizInfoPluginSetEdit.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IDataModel model = this.getModel();
        BillShowParameter billShowParameter = (BillShowParameter) this.getView().getFormShowParameter();
        //从自定义参数中获取服务商编码
        String number = (String)billShowParameter.getCustomParam("number");
        // The number is filled in only when the new record has none and the parameter is
        // non-blank, so an existing value is never overwritten.
        if (model.getValue("number") == null && StringUtils.isNotBlank(number)) {
            // The changed flag is saved before setValue and restored after it, so the pre-fill
            // alone does not leave the form marked as modified.
            Boolean changeFlag = model.getDataChanged();
            model.setValue("number", number);
            model.setDataChanged(changeFlag);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate)args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation triggers the rebuild, and an exception thrown from savePlugin
        // propagates out of this handler.
        if ("save".equals(operateKey)) {
            this.savePlugin();
        }

    }

    public void savePlugin() {
        // 获得扩展插件 个性化设置
        Map<String, String> pluginMap = this.getPluginMap();
        //服务商
        String serverNumber = (String)this.getModel().getValue("number");//服务商编码
        //反射获取服务商实例
        String tripServiceClazz="";
        // The match ignores case, so a number of "didi" matches the DIDI constant and selects
        // "DiDiTripService". Any number outside the five constants, null included, reaches the
        // else branch and throws before any service is looked up.
        if(Supplier.XIECHENG.name().equalsIgnoreCase(serverNumber)){
            tripServiceClazz = "CTripService";
        }else if(Supplier.ZHONGXING.name().equalsIgnoreCase(serverNumber)){
            tripServiceClazz = "ETripService";
        }else if(Supplier.CHAILVYIHAO.name().equalsIgnoreCase(serverNumber)){
            tripServiceClazz = "TTripService";
        }else if(Supplier.DIDI.name().equalsIgnoreCase(serverNumber)){
            tripServiceClazz = "DiDiTripService";
        }else if(Supplier.MEITUAN.name().equalsIgnoreCase(serverNumber)){
            tripServiceClazz = "MeiTuanTripService";
        }else {
            throw new KDBizException(ResManager.loadKDString("暂不支持该服务商设置扩展插件。","ErBizInfoPluginSetEdit_3",
                    "fi-er-formplugin",new Object[0]));
        }

        // The factory's instance is used only for its runtime class. getNewInstance builds a new
        // object of that same class name with the plugin map.
        ITripService tripService = TripServiceFactory.getTripService(tripServiceClazz);
        Class clazz = tripService.getClass();
        try {
            tripService = (ITripService)TripClassUtil.getNewInstance(clazz.getName(),pluginMap);

            //重置tripService
            Method updateService = clazz.getDeclaredMethod("updateService", ITripService.class);
            // getDeclaredMethod finds updateService only when that exact class declares it, not
            // when it is inherited. setAccessible lets a non-public method be called, and the new
            // instance is passed as its own argument.
            updateService.setAccessible(true);
            updateService.invoke(tripService,tripService);

        } catch (NoSuchMethodException e) {
            // Each of the three reflection failures is logged, then rethrown with the localized
            // prefix followed by the exception's text.
            logger.error("服务商扩展插件设置失败:"+e);
            throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("服务商扩展插件设置失败:","ErBizInfoPluginSetEdit_0",
                    "fi-er-formplugin",new Object[0]), e));
        } catch (IllegalAccessException e) {
            logger.error("服务商扩展插件设置失败:"+e);
            throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("服务商扩展插件设置失败:","ErBizInfoPluginSetEdit_0",
                    "fi-er-formplugin",new Object[0]), e));
        } catch (InvocationTargetException e) {
            logger.error("服务商扩展插件设置失败:"+e);
            throw new KDBizException(String.format("%1$s%2$s", ResManager.loadKDString("服务商扩展插件设置失败:","ErBizInfoPluginSetEdit_0",
                    "fi-er-formplugin",new Object[0]), e));
        }
    }

    /**
     * Builds a function-to-classpath map from the entry rows. A row counts only when it is enabled
     * and both fields are non-blank. The classpath is trimmed but the function key is not, and a
     * repeated function keeps the last row: rows (pay, " a.B ", on) and (pay, "c.D", on) give
     * {pay=c.D}. A null or empty collection yields an empty map.
     */
    private Map<String,String> getPluginMap(){
        Map<String,String> pluginMap = new HashMap<>();

        DynamicObjectCollection pluginDetails = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");

        if(pluginDetails == null || pluginDetails.size() < 1){
            return pluginMap;
        }

        for(DynamicObject pluginDetail : pluginDetails){
            String function = pluginDetail.getString("function");
            String classpath = pluginDetail.getString("classpath");
            boolean enable = pluginDetail.getBoolean("enable");
            if(StringUtils.isNotBlank(function) && StringUtils.isNotBlank(classpath) && enable){
                pluginMap.put(function,classpath.trim());
            }
        }

        return  pluginMap;
    }

}
