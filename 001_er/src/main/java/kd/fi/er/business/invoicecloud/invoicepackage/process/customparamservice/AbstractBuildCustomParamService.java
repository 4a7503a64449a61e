/*
 * First stage shared by the custom-parameter services. It copies the selected-invoice info from
 * the current form's custom parameters into the context's build parameter, then adds the number of
 * the configured business item under bizitem.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.process.customparamservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.er.business.invoicecloud.invoicepackage.model.PackageConstant;
import kd.fi.er.business.invoicecloud.invoicepackage.model.QuickReimContext;
import kd.fi.er.business.invoicecloud.invoicepackage.process.AbstractProcessService;
import kd.fi.er.business.invoicecloud.transf.bo.SelectedInvoiceInfoBO;
import kd.fi.er.common.model.invoice.QuickConfigBo;

public abstract class AbstractBuildCustomParamService extends AbstractProcessService {
    public AbstractBuildCustomParamService(QuickReimContext context, QuickConfigBo quickConfig) {
        super(context, quickConfig);
    }

    @Override
    public void execute() {
        FormShowParameter parameter = context.getPlugin().getView().getFormShowParameter();
        Object customParam = parameter.getCustomParam(PackageConstant.SELECTED_INVOICE_INFO_BO);
        // Parsing and then re-serializing puts the value into SelectedInvoiceInfoBO's JSON shape.
        // The custom parameter must be present, since toString is called on it directly.
        SelectedInvoiceInfoBO selectedInvoiceInfoBO = JSONObject.parseObject(customParam.toString(), SelectedInvoiceInfoBO.class);
        context.getBuildParam().putCustomParam(PackageConstant.SELECTED_INVOICE_INFO_BO, JSON.toJSONString(selectedInvoiceInfoBO));

        Long bizItemId = quickConfig.getBizItem();
        QFilter filter = new QFilter("id","=", bizItemId);
        // The record is read from cache. If no er_standard_type record matches, bizitem is still
        // written, with an empty string as its value.
        DynamicObject setting = BusinessDataServiceHelper.loadSingleFromCache("er_standard_type","id,number", new QFilter[]{filter});
        String bizItemNumber = "";
        if (setting != null){
            bizItemNumber = setting.getString("number");
        }
        context.getBuildParam().putCustomParam("bizitem", bizItemNumber);
    }
}
