/*
 * Runs invoice checks on a reimbursement bill at submission. Bills with no company are skipped,
 * and each check adds its failures as error messages. In order, it checks the cloud-image print
 * template, then whether every expense entry carries an invoice number, then unbound invoices when
 * configured. If invoice item entries exist, it also checks amounts, gated by a company parameter,
 * and buyer name and tax number against the cost company.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.image.ImageServiceHelper;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.business.utils.ReimburseControlUtils;
import kd.fi.er.business.utils.SystemParamterUtil;

import org.apache.commons.lang3.StringUtils;

public class ReimSubmitCheckInvoiceValidator extends AbstractValidator {
    private static final Log log = LogFactory.getLog(ReimSubmitCheckInvoiceValidator.class);

    @Override
    public void validate() {

        ExtendedDataEntity[] dataEntities = getDataEntities();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObject company = bill.getDynamicObject("company");
            // A bill without a company gets none of the checks below, not even the
            // configuration-independent ones.
            if (company == null) {
                continue;
            }
            Long companyId = (Long) company.getPkValue();
            //云影像模板校验
           chechInvoiceImageTemp(bill, dataEntity);
            // 校验有票无票
           checkNoInvoice(bill, dataEntity);
            //校验费用明细和发票分录的关联关系
            if(ErStdConfig.getInvoiceMustWithExpense()) {
                // Each string returned by the unbind check becomes its own error message.
                List<String> results = InvoiceUtils.checkUnbindInvoice(bill, dataEntity);
                for (String result : results) {
                    addErrorMessage(dataEntity, result);
                }
            }
            //有填写发票分录，才进行如下检查
            DynamicObjectCollection invoiceItemEntryDOs = bill.getDynamicObjectCollection("invoiceitementry");
            // This check reads `invoiceitementry`, a different collection from the `invoiceentry`
            // used by the image-template check.
            if (!invoiceItemEntryDOs.isEmpty()) {
                Boolean mustCheck = SystemParamterUtil.isAmountOverInvoice(companyId);
                // The amount check runs only when the company parameter returns false; true skips
                // it.
                if (!mustCheck) {
                    List<String> results = InvoiceUtils.checkAmount(bill, InvoiceUtils.BillEntityType.DailyReimburse);
                    for (String result : results) {
                        addErrorMessage(dataEntity, result);
                    }
                }
                DynamicObject invoicOrgDO = bill.getDynamicObject("costcompany");
                // The buyer check uses the cost company's key, not the applicant company used
                // elsewhere.
                List<String> results = InvoiceUtils.checkBuyerNameAndTaxNo(bill, ErCommonUtils.getPk(invoicOrgDO), false);
                for (String result : results){
                    addErrorMessage(dataEntity,result);
                }
            }
        }
    }

    /**
     * Returns early when there is no company, invoices are not required for the company, the bill
     * is flagged for later invoice supplement, or the header is marked as having no invoice.
     * Otherwise it flags each remaining expense entry whose invoice number is blank.
     */
    private void checkNoInvoice(DynamicObject bill, ExtendedDataEntity dataEntity){
        DynamicObject company = bill.getDynamicObject("company");
        if (company == null) {
            return ;
        }
        Long companyId = (Long) company.getPkValue();
        Boolean invoiceIsMust = ReimburseControlUtils.invoiceIsMust(companyId);
        if(!invoiceIsMust) {
            return ;
        }
        boolean supplementinvoice = bill.getBoolean("needsuppleinvoice");
        if(supplementinvoice) {
            return ;
        }
        Boolean billHeadNoInvocie = bill.getBoolean("noinvoice");
        if(billHeadNoInvocie) {
            return ;
        }
        Long invoiceCurrency = SystemParamterUtil.getInvoiceEntryCurrency(companyId);
        DynamicObjectCollection expenseEntrys = bill.getDynamicObjectCollection("expenseentryentity");
        int length = expenseEntrys.size();
        for (int entryIndex = 0; entryIndex < length; entryIndex++) {
            DynamicObject expenseEntry = expenseEntrys.get(entryIndex);
            //费用金额为0，可以不挂发票
            BigDecimal expeAmount = expenseEntry.getBigDecimal("expenseamount");
            // `compareTo` treats 0.00 as zero, where `equals` would not, so entries with any scale
            // of zero are skipped.
            if(expeAmount.compareTo(BigDecimal.ZERO)==0) {
                continue;
            }
            DynamicObject expense = expenseEntry.getDynamicObject("expenseitem");
            if (expense == null) {
                continue;
            }
            // Only entries in the company's invoice-entry currency are checked; `Objects.equals`
            // also matches when both sides are null.
            if (Objects.equals(invoiceCurrency, ErCommonUtils.getPk(expenseEntry.getDynamicObject("entrycurrency")))) {
                // The property lookup guards the `getBoolean` call, because some expense item
                // types may lack a `noinvoice` field.
                boolean bool = expense.getDynamicObjectType().getProperty("noinvoice") != null;
                if (bool) {
                    Boolean noinvoice = expense.getBoolean("noinvoice");
                    if (noinvoice) {
                       continue;
                    }
                }
                String invoiceno_entry = expenseEntry.getString("invoiceno_entry");
                if(StringUtils.isBlank(invoiceno_entry)) {
                    String fmt = ResManager.loadKDString("第%s行费用明细分录需要导入发票或关联发票。", "ReimSubmitCheckInvoiceValidator_1", "fi-er-opplugin", new Object[0]);
                    // Reports a 1-based row, so the third entry appears as row 3.
                    addErrorMessage(dataEntity, String.format(fmt, entryIndex + 1));
                }
            }
        }

    }

    /**
     * Returns without error when `invoiceentry` is empty or there is no company. When the company
     * parameter is on, an error is added if no print template is configured for this bill entity
     * and company.
     */
    private void chechInvoiceImageTemp(DynamicObject bill, ExtendedDataEntity dataEntity){
        DynamicObjectCollection invoiceEntrys = bill.getDynamicObjectCollection("invoiceentry");
        if (invoiceEntrys.size() <= 0) {
            log.info("发票分录没有发票，不进行校验");
            return;
        }
        DynamicObject company = bill.getDynamicObject("company");
        String mainEntityId = bill.getDataEntityType().getName();
        // The initial 0 is never used, because a null company returns before `companyId` is read.
        Long companyId = 0L;
        if (company == null) {
            log.info("申请人公司为空，不进行校验");
            return;
        } else {
            companyId = (Long) company.getPkValue();
        }
        boolean isImageTemp = SystemParamterUtil.isMapInvoiceCloudImage(companyId);
        if (isImageTemp) {
            String configedPrintTemplateFormId = ImageServiceHelper.getConfigedPrintTplFormNumber(bill, mainEntityId, companyId);
            if (StringUtils.isBlank(configedPrintTemplateFormId)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("未设置单据影像模板，请联系管理员设置！", "ReimSubmitCheckInvoiceValidator_2", "fi-er-opplugin", new Object[0]));
            }
        } else {
            log.info("没有集成发票云影像，不进行校验");
        }
    }
}
