/*
 * Checks imported payee rows and then hands the remaining rows to the standard batch import save.
 * Each row is validated first; a row that fails is logged, counted as failed and removed from the
 * list. Rows whose payeraccountname is empty then get it from outpayer or from the payer's name.
 * Two instance fields keep state across rows in one run: the set of payer ids that already have a
 * default row, and the cached account-currency system parameter.
 */
package kd.fi.er.opplugin.daily.web.importplugin;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 收款信息批量导入插件
 */
public class ErPayeerImportDataPlugin extends BatchImportPlugin {


    @Override
    protected void importData() throws Throwable {
        super.importData();
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {

        Iterator<ImportBillData> iterator = rowdatas.iterator();
        while (iterator.hasNext()){
            ImportBillData data = iterator.next();
            // Validation runs first so that a rejected row is logged with its own start index;
            // removing it only changes the list passed to super.save.
            String errorMsg = validate(data);
            if(StringUtils.isNotBlank(errorMsg)){
                logger.log(data.getStartIndex(),errorMsg);
                logger.fail();
                iterator.remove();
            }


            JSONObject jsonObject = data.getData();
            //收款人字段为空时按收款人信息补全
            if(jsonObject != null && StringUtils.isEmpty(jsonObject.getString("payeraccountname"))){
                if(!Boolean.TRUE.equals(jsonObject.getBoolean("isemployee")) && StringUtils.isNotEmpty(jsonObject.getString("outpayer"))){
                    jsonObject.put("payeraccountname",jsonObject.get("outpayer"));
                }else if(Boolean.TRUE.equals(jsonObject.getBoolean("isemployee")) && jsonObject.getJSONObject("payer") != null &&
                StringUtils.isNotEmpty(jsonObject.getJSONObject("payer").getString("name"))){
                    jsonObject.put("payeraccountname",jsonObject.getJSONObject("payer").getString("name"));
                }
            }
        }
       return super.save(rowdatas, logger);
    }


    /**
     * Returns the first error found in a fixed order (duplicate default, default on a
     * non-employee, missing currency), or null when the row passes; the save loop treats a blank
     * result as success.
     */
    private String validate(ImportBillData data){
        //判断收款人是否重复
        if(hasDefaultPayee(data)){
            return ResManager.loadKDString("收款人已经存在默认的收款信息，不能再设置。", "BankCardManagementPlugin_0", "fi-er-formplugin", new Object[0]);
        }

        JSONObject jsonObject = data.getData();
        if (Boolean.TRUE.equals(jsonObject.getBoolean("isdefault")) && !Boolean.TRUE.equals(jsonObject.getBoolean("isemployee"))) {
            return ResManager.loadKDString("非职员的收款信息不能设置成默认。", "PayerList_4", "fi-er-formplugin", new Object[0]);
        }

        /**
         * 收款分录是否取账户币别值为是时，对币别必填校验
         */
        if(isgetaccountcurrency == null){
            Long currentUserID = CommonServiceHelper.getCurrentUserID();
            Long createOrgId = CommonServiceHelper.getCompanyIdByUserId(currentUserID);
            if(createOrgId == null){
                createOrgId = UserServiceHelper.getUserMainOrgId(currentUserID);
                if(createOrgId.floatValue() == 0f){
                    createOrgId = RequestContext.get().getOrgId();
                }
            }
            isgetaccountcurrency = SystemParamterUtil.isgetaccountcurrency(createOrgId);
        }
        // When the parameter is "1", each row must supply a currency, for example a row with
        // currency absent is rejected.
        if ("1".equals(isgetaccountcurrency) && jsonObject.get("currency") == null ){
            return ResManager.loadKDString("收款分录是否取账户币别值为是，请输入“币别”。", "PayeeSaveOp_0",
                    "fi-er-opplugin", new Object[0]);
        }
        return null;
    }

    /**
     * Ids of employee payers that already have a default row in this import run, so a second
     * default row for the same id is rejected.
     */
    private Set<Long> hasDefautPayer = Sets.newHashSetWithExpectedSize(4);
    /**
     * Holds the cached system parameter; null means it has not been loaded yet.
     */
    private String isgetaccountcurrency = null;

    //判断收款人是否已经有默认的收款信息
    private boolean hasDefaultPayee(ImportBillData data){
        JSONObject jsonObject = data.getData();
        if (Boolean.TRUE.equals(jsonObject.getBoolean("isdefault")) && Boolean.TRUE.equals(jsonObject.getBoolean("isemployee"))) {
            JSONObject payerInfo = jsonObject.getJSONObject("payer");
            if(payerInfo != null){
                String importprop = payerInfo.getString("importprop");
                String importValue = payerInfo.getString(importprop);
                // importprop names the bos_user property that the template used to identify the
                // payer, and the value is read from the payer object under that same key.
                DynamicObject payer = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[]{new QFilter(importprop, "=", importValue) });
                if(payer != null){
                    Long payerId = payer.getLong("id");
                    // The id is added before the stored-default check, so it is recorded even when
                    // the database already holds another default account for this payer.
                    if(!hasDefautPayer.add(payerId)){
                        return true;
                    }
                    List<DynamicObject> otherDefaultAccountByPayerID = PayeeServiceHelper.getOtherDefaultAccountByPayerID(payerId, 0, false);
                    if(!otherDefaultAccountByPayerID.isEmpty()){
                        return true;
                    }
                }

            }


        }
        return false;
    }



}
