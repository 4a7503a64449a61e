/*
 * Creates an image number (imageno) for expense bills through the platform image service. On
 * submit, numbers are set inside the transaction on the entities being submitted. After save, the
 * bills are reloaded by id, numbered, and saved a second time only if at least one number was
 * created. getImageNo builds an ImageInfo per bill, picks the org from a configurable field and
 * sets the scan flag by bill type. For some bill types it may also require a print template, and
 * any image service failure aborts the operation with a business error.
 */
package kd.fi.er.opplugin.daily.web;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.image.pojo.ImageInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.invoicecloud.util.HeadInvoiceStatusUtil;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.OperateUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

/**
 * 为单据生成影像编码
 * 
 */
public class CreateImageOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(CreateImageOp.class);

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // The explicit keys cover what getImageNo reads: company, creator, billno, needimagescan
        // and the entry collections.
        final List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("imageno");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
        fieldKeys.add("company");
        fieldKeys.add("billno");
        fieldKeys.add("is_all_einvoice");
        fieldKeys.add("noinvoice");
        fieldKeys.add("needimagescan");
        fieldKeys.add("expenseentryentity");// 申请单，报销单
        fieldKeys.add("tripentry");// 出差报销单
        fieldKeys.add("entryentity");// 对公申请单、询价单（引用申请单后，占用）
        fieldKeys.add("invoiceentry");// 报销单
        fieldKeys.add("invoicetype");// 报销单
        fieldKeys.add("expenseitem");

        fieldKeys.add("expenseitem.noinvoice");

        fieldKeys.add("needimagescan");
        fieldKeys.add("itemfrom");
        fieldKeys.add("invoicefrom");
        // 申请单，报销单
        fieldKeys.add("expenseitem.noinvoice");
        fieldKeys.add("settlementtype");
        OperateUtils.addAllFields(e, this.billEntityType, this.operateMeta);

    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // On submit, the numbers go onto the entities the transaction is processing, so no
        // separate save is issued here, unlike the save path below.
        final String operationKey = e.getOperationKey();
        if ("submit".equals(operationKey)) {
            final DynamicObject[] dataEntities = e.getDataEntities();
            getImageNo(dataEntities);
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operateKey = e.getOperationKey();
        if ("save".equals(operateKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            boolean flag = false;
            List<Long> ids = new ArrayList<>(dataEntities.length);
            for (DynamicObject dataEntity : dataEntities) {
                ids.add(dataEntity.getLong("id"));
            }
            // Reloads the saved bills by id with this operation's entity type and replaces the
            // array for the rest of this method.
            dataEntities = BusinessDataServiceHelper.load(ids.toArray(), this.billEntityType);
            flag = getImageNo(dataEntities);
            // flag is true when at least one bill got a number. If every bill lacks a company,
            // nothing is numbered and no second save runs.
            if (flag) {
                SaveServiceHelper.save(dataEntities);
            }

        }
    }

    /**
     * Returns true if any bill was numbered. A failure on one bill throws and ends the loop, so
     * the bills after it are not processed.
     */
    private boolean getImageNo(final DynamicObject[] dataEntities) {
        boolean flag = false;
        for (final DynamicObject dataEntity : dataEntities) {
            final DynamicObject applyCompany = dataEntity.getDynamicObject("company");
            // Bills without a company are skipped: they get no imageno and do not set flag.
            if (applyCompany == null) {
                continue;
            }
            final DynamicObject creator = dataEntity.getDynamicObject("creator");
            final ImageInfo imageInfo = new ImageInfo();
            imageInfo.setBillId(dataEntity.getPkValue().toString());
            imageInfo.setBillNo(dataEntity.getString("billno"));
            // creator is dereferenced without a check, so each bill with a company must have a
            // creator.
            imageInfo.setCreator(creator.getPkValue().toString());
            imageInfo.setBilltype(dataEntity.getDynamicObjectType().getName());
            // 获取所属组织字段
            String companyField = ErStdConfig.get("imageInfo.company");
            // ErStdConfig names the field that supplies the image org. If the bill type has that
            // property, its value is used; otherwise the company is.
            boolean fieldExist = dataEntity.getDynamicObjectType().getProperty(companyField) != null;
            DynamicObject com = fieldExist ? dataEntity.getDynamicObject(companyField) : applyCompany;
            // 设置组织
            Long applyCompanyId = (Long) applyCompany.getPkValue();
            // Falls back to the company id when the configured field exists but is empty. For
            // example, an unset configured org on a bill with company 1001 gives org 1001.
            Long companyId = (com != null) ? (Long) com.getPkValue() : applyCompanyId;
            imageInfo.setOrgId(companyId.toString());

            final String entityName = dataEntity.getDataEntityType().getName();
            // For reimbursement bills, HeadInvoiceStatusUtil.needScanSetting runs on the bill
            // before needimagescan is copied into imageInfo.
            if (ErEntityTypeUtils.isTripReimburseBill(entityName)
                || ErEntityTypeUtils.isDailyReimburseBill(entityName)
                || ErEntityTypeUtils.isPublicReimburseBill(entityName)) {
                HeadInvoiceStatusUtil.needScanSetting(dataEntity);
                imageInfo.setImageScan(dataEntity.getString("needimagescan"));
            } else if (isBillShouldCheckTemplate(entityName)) {
                // The other listed bill types set needimagescan here: '2' when
                // isMapInvoiceCloudImage and isPaperlessReport both hold for the company,
                // otherwise '1'.
                boolean mapInvoiceCloudImage = SystemParamterUtil.isMapInvoiceCloudImage(applyCompanyId);
                if (mapInvoiceCloudImage && SystemParamterUtil.isPaperlessReport(applyCompanyId)){
                    dataEntity.set("needimagescan", '2');// 关联发票云，且无纸化报销则不需配影像模板，也不需要扫描
                }else{
                    dataEntity.set("needimagescan", '1');
                }
                imageInfo.setImageScan(dataEntity.getString("needimagescan"));
                // Submit is detected from the operation metadata's type, case-insensitively, not
                // from the operation key.
                String type = (String) this.operateMeta.get("type");
                boolean isSubmit = "submit".equalsIgnoreCase(type);
                boolean isNeedImage = SystemParamterUtil.isApplyBillNeedImage(applyCompanyId);
                // When image mapping is on, apply bills need images and this is a submit, a
                // missing print template stops the whole operation.
                if (mapInvoiceCloudImage && isNeedImage && isSubmit) {
                    String mainEntityId = dataEntity.getDataEntityType().getName();
                    String configedPrintTplFormNumber =
                        ImageServiceHelper.getConfigedPrintTplFormNumber(dataEntity, mainEntityId, applyCompanyId);
                    if (StringUtils.isEmpty(configedPrintTplFormNumber)) {
                        throw new KDBizException(
                            ResManager.loadKDString("请联系系统管理员配置单据影像模板。", "CreateImageOp_1", "fi-er-opplugin"));
                    }
                }
            }
            try {
                // Fully qualified because the imported ImageServiceHelper is a different class.
                final String imageNum = kd.bos.servicehelper.image.ImageServiceHelper.createImageInfo(imageInfo);
                dataEntity.set("imageno", imageNum);
                logger.info("推送发票影像数据前创建影像编码成功：" + imageNum);
                flag = true;
            } catch (final Exception e) {
                logger.info("推送发票影像数据前创建影像编码失败,异常类型:" + e + "，堆栈最上层:" + e.getStackTrace()[0]);
                // Any service failure becomes one generic business error; the cause is kept only
                // in the log line above.
                throw new kd.bos.exception.KDBizException(
                    ResManager.loadKDString("创建影像编码失败，请检查影像系统配置。", "CreateImageOp_0", "fi-er-opplugin"));
            }

        }
        return flag;
    }

    /**
     * Bill types outside this list and the three reimbursement types keep needimagescan as loaded
     * but still get an image number.
     */
    private boolean isBillShouldCheckTemplate(final String entityName) {
        return ErEntityTypeUtils.isDailyLoanBill(entityName) || ErEntityTypeUtils.isDailyApplyBill(entityName)
            || ErEntityTypeUtils.isPrePayBill(entityName) || ErEntityTypeUtils.isApplyProjectBill(entityName)
            || ErEntityTypeUtils.isCostEstimateBill(entityName) || ErEntityTypeUtils.isWithholdingBill(entityName)
            || ErEntityTypeUtils.isContractBill(entityName) || ErEntityTypeUtils.isTripReqBill(entityName)
            || ErEntityTypeUtils.isDailyVehicleBill(entityName) || ErEntityTypeUtils.isApplyPayBill(entityName)
            || ErEntityTypeUtils.isShareBill(entityName) || ErEntityTypeUtils.isRepaymentBill(entityName);
    }

    /**
     * Returns the company only when the entity type declares a company property; otherwise returns
     * null.
     */
    protected DynamicObject getApplyCompany(final DynamicObject dataEntity) {
        if (dataEntity.getDataEntityType().getProperties().containsKey("company")) {
            return dataEntity.getDynamicObject("company");
        }
        return null;
    }

}
