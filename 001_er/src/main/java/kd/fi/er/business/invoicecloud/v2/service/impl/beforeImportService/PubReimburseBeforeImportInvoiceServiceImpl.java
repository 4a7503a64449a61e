/*
 * Before invoices are imported into a public reimbursement bill that is not a red-offset bill,
 * this step tries to match the invoices' seller to a supplier. It then either fills the payee or
 * leaves the supplier id in the page cache. Matching only runs when three conditions hold: the
 * detailtype field exists, the supplier-filter parameter is off or the detail type is
 * biztype_other, and the payer type is bd_supplier.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.beforeImportService;

import java.util.HashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.pub.PublicBillUtil;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.common.model.invoice.InvoiceVO;

import org.apache.commons.lang3.StringUtils;

public class PubReimburseBeforeImportInvoiceServiceImpl extends BeforeImportInvoiceService{

    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext) {
        super(invoiceContext);
    }

    /**
     * The view must come through this constructor, because process reads this.view and the
     * one-argument constructor leaves it unset.
     */
    public PubReimburseBeforeImportInvoiceServiceImpl(InvoiceContext invoiceContext, IFormView view) {
        this(invoiceContext);
        this.view = view;
    }

    @Override
    public void process() {
        if (StringUtils.equals("er_publicreimbursebill", this.view.getEntityId())) {
            IDataModel model = this.view.getModel();
            Boolean isRedoffset = (Boolean)model.getValue("isredoffset");//true为红冲单
            // The value is unboxed here, and true marks a red-offset bill, which is skipped.
            if (!isRedoffset) {
                BeforeMatchSupplier(invoiceContext.getInvoiceVOs());
            }
        }
    }

    /**
     * 发票匹配往来单位供应商
     */
    private void BeforeMatchSupplier(List<InvoiceVO> invoiceVOs) {
        IDataModel model = view.getModel();
        Long company = ErCommonUtils.getPk(view.getModel().getValue("company"));
        Boolean isFilterSup = SystemParamterUtil.getIsPublicUpFilterBySupplier(company);
        if(model.getProperty("detailtype") ==null) {
            return;//无明细类型字段，则不匹配
        }
        if (isFilterSup && !"biztype_other".equals(model.getValue("detailtype"))) {
            return;//非其他类型且启用往来单位过滤，则不匹配
        }
        if (!StringUtils.equals("bd_supplier",model.getValue("billpayertype").toString())) {
            return;//收款人类型'供应商'以外，则不匹配
        }
        // Distinct non-null seller names are collected, and matching goes on only when there is
        // exactly one. Two invoices from the same seller give one name and go on; two sellers, or
        // no named seller, stop here.
        HashSet<String> insertCompnames = new HashSet<>();
        for (InvoiceVO invoiceVO : invoiceVOs) {
            if (invoiceVO.getSalerName()!= null) {
                insertCompnames.add(invoiceVO.getSalerName());
            }
        }
        if (insertCompnames.size() != 1) {
            return;
        }
        String insertCompname = insertCompnames.iterator().next();
        DynamicObject supplier = PublicBillUtil.getSupplier(model, insertCompname);
        if (supplier == null){
            return;
        }
        DynamicObject billpayerid = (DynamicObject)model.getValue("billpayerid");

        // An empty payee is filled with the matched supplier's id, and nothing is cached.
        if (billpayerid == null) {
            model.setValue("billpayerid", supplier.get("id"));
            return;
        }
        //过滤移动平台
        if ((this.view instanceof IMobileView)) {
            return;
        }
        //发票供应商与收款人一致
        String billpayerName = billpayerid.getLocaleString("name").toString();
        if (StringUtils.equals(billpayerName,insertCompname)) {
            return;
        }
        // The payee is already set and its name differs from the seller, so the model is left
        // unchanged. Only the supplier id is stored under insertcompnameid for other code to act
        // on.
        view.getPageCache().put("insertcompnameid", supplier.get("id").toString());
    }
}
