/*
 * Tracks, through the form's page cache, whether a form was opened by the invoice envelope import.
 * A form counts as opened that way when its PACKAGE_SIGN show parameter names the plugin's class.
 * needDoImportInvoice and setPackageSign set the PACKAGE_IMPORT flag together with the clicked
 * envelope key, checkPackageSign tests the flag and clearPackageSign removes both. Two further
 * helpers copy envelope show parameters into the data model and build quick-reimbursement data
 * from prefixed custom parameters.
 */
package kd.fi.er.business.invoicecloud.util;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 发票信封工具类
 */
public class InvoicePackageUtil {

    private static final Log logger = LogFactory.getLog(InvoicePackageUtil.class);

    public static boolean needDoImportInvoice(AbstractFormPlugin plugin){
        // Returns true only on the first call for a page: it sets the flag, so later calls return
        // false until clearPackageSign removes it.
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        //sign不为空，说明已启动自动导入发票
        if(StringUtils.isEmpty(sign) && isFromPackageImport(plugin)){
            //打上标签，说明是通过信封方式进入的
            setPackageSign(plugin);
            return true;
        }
        return false;
    }

    /**
     * 判断是否发票信封导入
     */
    public static boolean isFromPackageImport(AbstractFormPlugin plugin){
        // PACKAGE_SIGN must equal, ignoring case, the fully qualified runtime class name of the
        // plugin, so a subclass plugin needs its own name. A missing or empty parameter gives
        // false.
        IFormView formView = plugin.getView();
        String pluginSign = (String)formView.getFormShowParameter().getCustomParam("PACKAGE_SIGN");
        String className = plugin.getClass().getName();
        if(StringUtils.isNotEmpty(pluginSign) && StringUtils.equalsIgnoreCase(pluginSign,className)){
            return true;
        }
        return false;
    }

    public static void setPackageSign(AbstractFormPlugin plugin){
        // Re-checks the parameter, so the method does nothing on a form not opened from an
        // envelope. PACKAGE_CLICK_SIGN may be absent, and then a null key is stored.
        if(isFromPackageImport(plugin)){
            //标识点击到打开发票信封的某一具体张的标识
            String pageKey = (String)plugin.getView().getFormShowParameter().getCustomParam("PACKAGE_CLICK_SIGN");
            //标识来自发票信封导入
            plugin.getView().getPageCache().put("PACKAGE_IMPORT","PACKAGE_IMPORT");
            //某一张发票信封标识保存
            plugin.getView().getPageCache().put("package_clickKey",pageKey);
        }
    }

    /**
     *  判断是否发票信封导入
     */
    public static boolean checkPackageSign(AbstractFormPlugin plugin){
        // Only a non-empty PACKAGE_IMPORT value counts as set.
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        if(StringUtils.isEmpty(sign)){
            return false;
        }
        return true;
    }

    public static void clearPackageSign(AbstractFormPlugin plugin){
        // Both keys are removed only when the flag is present; a package_clickKey stored without
        // the flag stays.
        String sign = plugin.getPageCache().get("PACKAGE_IMPORT");
        if(StringUtils.isNotEmpty(sign)){
            plugin.getPageCache().remove("PACKAGE_IMPORT");
            plugin.getPageCache().remove("package_clickKey");
        }
    }

    /**
     *  由发票信封触发的新建，则根据【发票信封】点击数据关键字段值填充对应数据
     */
    public static void initPackageFormData(AbstractFormPlugin plugin){
        // Each of the five package_* parameters must be a JSONObject carrying an id. A missing
        // parameter makes getLong throw a NullPointerException before the later fields are set.
        IFormView view = plugin.getView();
        FormShowParameter showParameter = view.getFormShowParameter();
        JSONObject applier = (JSONObject)showParameter.getCustomParam("package_applier");
        JSONObject org = (JSONObject)showParameter.getCustomParam("package_org");
        JSONObject company = (JSONObject)showParameter.getCustomParam("package_company");
        JSONObject costCompany = (JSONObject)showParameter.getCustomParam("package_costCompany");
        JSONObject currency = (JSONObject)showParameter.getCustomParam("package_currency");

        IDataModel model = view.getModel();
        model.setValue("applier",applier.getLong("id"));
        // The org id is written to both costdept and org.
        model.setValue("costdept",org.getLong("id"));
        model.setValue("org",org.getLong("id"));
        model.setValue("company",company.getLong("id"));
        model.setValue("costcompany",costCompany.getLong("id"));
        model.setValue("currency",currency.getLong("id"));
    }

    /**
     * 构造快速报销新数据
     */
    public static Map<String,Object> createNewData(Map<String,Object> customParams){
        // Keeps only keys starting with quickreim_ and strips that text, so quickreim_amount
        // becomes amount. replace removes every occurrence, so quickreim_a_quickreim_b becomes
        // a_b. An empty map gives an empty map.
        Map<String, Object> newData = new HashMap<>();
        for(Map.Entry<String,Object> objectEntry:customParams.entrySet()){
            String key = objectEntry.getKey();
            if(key.startsWith("quickreim_")){
                String newKey = key.replace("quickreim_", "");
                newData.put(newKey,objectEntry.getValue());
            }
        }
        return newData;
    }
}
