/*
 * Fills a form's invoice header entry and invoice item entry from the business objects held in the
 * invoice context. process merges the existing header rows with the new header objects into one
 * sorted list. It inserts a row for each new object at its sorted position, renumbers seq, then
 * batch-creates one item row per item object. Each row writer copies only the fields the model
 * defines and then calls an optional after-create extension; any exception from that extension is
 * logged and swallowed. When the model has an offset total property, the offset amounts of all
 * header rows are summed into it.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.createInvoiceService;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.provider.service.IAfterCreateInvoiceEntryService;
import kd.fi.er.business.invoicecloud.provider.service.factory.InvoiceServiceFactory;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.InvoiceFrom;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceEntryBO;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;

import org.apache.commons.lang3.StringUtils;

/**
 * Concrete writer bound to one data model; process is the entry point and calls the head and item
 * writers, which are overrides of the base class hooks.
 */
public class CreateInvoiceEntryServiceImpl extends CreateInvoiceServiceI {
	private static final Log log = LogFactory.getLog(CreateInvoiceEntryServiceImpl.class);
    /**
     * Target form model; every row creation, setValue and getProperty check goes through it.
     */
    private IDataModel dataModel;
    private final String INVOICE_ENTRY = "invoiceentry";
    private final String INVOICE_ITEM = "invoiceitementry";
    /**
     * True only when both the organisation offset setting and the non-deduction tax import setting
     * are on. createInvoiceHeadEntry reads it to write tax fields even for invoices that are not
     * offset.
     */
    private boolean isImportNonDeductionTaxAmount;

    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel) {
        super(invoiceContext);
        this.dataModel = dataModel;
        this.isImportNonDeductionTaxAmount =
                invoiceContext.getInvoiceConfig().isOrgOffset()
                        && invoiceContext.getInvoiceConfig().isImportNonDeductionTaxAmout();
    }

    /**
     * The isOrgOffset argument is ignored; the flag is derived from the invoice config exactly as
     * in the two-argument constructor.
     */
    @Deprecated
    public CreateInvoiceEntryServiceImpl(InvoiceContext invoiceContext, IDataModel dataModel, boolean isOrgOffset) {
    	this(invoiceContext, dataModel);
    }

    @Override
    public void process() {
        List<InvoiceEntryBO> invoiceEntryBOs = invoiceContext.getInvoiceEntryBOs();
        // With no header objects, the method returns before touching the model, so no header rows,
        // no item rows and no offset total are written, even if item objects exist.
        if (invoiceEntryBOs.size() <= 0) {
        	log.info("未导入任何发票");
            return;
        }
        
        // Clears the cached invoice relations before any row is written.
        initRelation();
        
        //根据上传序号、票据创建时间、开票日期、发票号码排序
        DynamicObjectCollection invoiceCollection = this.dataModel.getEntryEntity(INVOICE_ENTRY);
        // The result mixes existing DynamicObject rows and new InvoiceEntryBO objects in final
        // order; createEntryRowForBos uses positions in this list as insert indexes.
        List<Object> sortList = sortInvoiceEntity(invoiceCollection, invoiceEntryBOs);
        
        //对于已存在的发票分录，若需在其前插入的话则需动态插行
        createEntryRowForBos(invoiceCollection, invoiceEntryBOs, sortList);
        
        //重新设置seq
        resetInvoiceEntitySeq(dataModel.getEntryEntity(INVOICE_ENTRY));
        
        // 创建发票明细分录
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = this.invoiceContext.getInvoiceItemEntryBOs();
        // One item row per item object; rowIndexes[i] is the row created for object i, so the
        // pairing depends on the batch returning indexes in the same order.
        int size = invoiceItemEntryBOs.size();
        int[] rowIndexes = this.dataModel.batchCreateNewEntryRow(INVOICE_ITEM, size);
        for (int i = 0; i < size; i++) {
        	createInvoiceItemEntry(invoiceItemEntryBOs.get(i), rowIndexes[i]);
        }

        //增值发票抵扣金额
        if (this.dataModel.getProperty("invoiceoffsetamount") != null) {
            // Sums offsetamount over every header row, old and new, read from the live data
            // entity. For example, rows holding 10.00 and 3.50 give 13.50, and an empty collection
            // yields zero through orElse.
            BigDecimal invoiceOffsetAmount = dataModel.getDataEntity(true).getDynamicObjectCollection(INVOICE_ENTRY).stream()
                    .map(v -> v.getBigDecimal("offsetamount"))
                    .reduce((a1, a2) -> a1.add(a2))
                    .orElse(BigDecimal.ZERO);
            dataModel.setValue("invoiceOffsetAmount", invoiceOffsetAmount);
        }
    }

    @Override
    protected void createInvoiceHeadEntry(InvoiceEntryBO invoiceEntryBO, int rowIndex) {
    	log.info("【导入发票】CreateInvoiceEntryServiceImpl 发票信息: " + invoiceEntryBO);
        DynamicObject dataEntity = this.dataModel.getDataEntity(true);
        DynamicObject invoiceEntryDO = dataEntity.getDynamicObjectCollection(INVOICE_ENTRY).get(rowIndex);
        // The row id is set to the object's entry id; item rows later store that same id in
        // invoiceheadentryid, which links each item to its header row.
        invoiceEntryDO.set("id", invoiceEntryBO.getEntryId());
        
        this.dataModel.setValue("invoicetype", invoiceEntryBO.getInvoiceType(), rowIndex);
        this.dataModel.setValue("invoicecode", invoiceEntryBO.getInvoiceCode(), rowIndex);
        this.dataModel.setValue("invoiceno", invoiceEntryBO.getInvoiceNo(), rowIndex);
        this.dataModel.setValue("invoicedate", invoiceEntryBO.getInvoiceDate(), rowIndex);
        this.dataModel.setValue("totalamount", invoiceEntryBO.getTotalAmount(), rowIndex);
        this.dataModel.setValue("passengername", invoiceEntryBO.getPassengerName(), rowIndex);
        // Tax fields are written when the config flag is on or when this invoice itself is offset;
        // otherwise they keep their defaults.
        if (this.isImportNonDeductionTaxAmount || invoiceEntryBO.getIsOffset()) {
            // The rate is stored as a percentage, so a rate of 0.13 is written as 13.00.
            this.dataModel.setValue("taxrate_invoice", invoiceEntryBO.getTaxRate().multiply(BigDecimal.valueOf(100L)), rowIndex);
            this.dataModel.setValue("taxamount_invoice", invoiceEntryBO.getTaxAmount(), rowIndex);
            this.dataModel.setValue("offset_invoice", invoiceEntryBO.getIsOffset(), rowIndex);
            this.dataModel.setValue("offsetamount", invoiceEntryBO.getOffsetAmount(), rowIndex);
            this.dataModel.setValue("inoutamount", invoiceEntryBO.getInOutAmount(), rowIndex);
            this.dataModel.setValue("alltaxrate", invoiceEntryBO.getAllTaxRate(), rowIndex);
        }
        
        this.dataModel.setValue("validatemessage", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getValidateMessage()), rowIndex);
        this.dataModel.setValue("buyerorgname", invoiceEntryBO.getBuyerOrgName(), rowIndex);
        this.dataModel.setValue("makeoutcompname", invoiceEntryBO.getMakeOutCompanyName(), rowIndex);
        // Each header row counts as one invoice.
        this.dataModel.setValue("count", 1, rowIndex);
        this.dataModel.setValue("remark_invoice", invoiceEntryBO.getRemarkInvoice(), rowIndex);
        this.dataModel.setValue("frominvoicecloud", invoiceEntryBO.getIsFromInvoiceCloud(), rowIndex);
        this.dataModel.setValue("serialno", invoiceEntryBO.getSerialNo(), rowIndex);
        this.dataModel.setValue("invoiceairportconstfee", invoiceEntryBO.getAirportConstructionFee(), rowIndex);
        // The source is always set to the invoice cloud value, whatever the object carries.
        this.dataModel.setValue("invoicefrom", InvoiceFrom.InvoiceCloud.getValue(), rowIndex);
        
        // compareTo is used so that 0.00 also counts as zero; a zero-total invoice is never marked
        // as mapped to an expense, whatever its flag says.
        if(invoiceEntryBO.getTotalAmount().compareTo(BigDecimal.ZERO) == 0){
            this.dataModel.setValue("ismapexpense", "0", rowIndex);
        } else{
            this.dataModel.setValue("ismapexpense", invoiceEntryBO.isMapExpenseItem() ? "1" : "0", rowIndex);
        }
        //发票起点城市
        if ( this.dataModel.getProperty("invoicefromcity") != null  ){
        	// Here and below, each optional field is written only when the model defines that
        	// property, so forms without it just skip the value.
        	this.dataModel.setValue("invoicefromcity", invoiceEntryBO.getFrom(), rowIndex);
        }
        //发票终点城市
        if ( this.dataModel.getProperty("invoicetocity") != null  ){
        	this.dataModel.setValue("invoicetocity", invoiceEntryBO.getTo(), rowIndex);
        }
        //查验状态
        if( this.dataModel.getProperty("ie_validatest") != null ){
        	this.dataModel.setValue("ie_validatest", invoiceEntryBO.getCheckStatus(), rowIndex);
        }
        //出发城市
        if ( this.dataModel.getProperty("istartcity") != null  ){
        	this.dataModel.setValue("istartcity", invoiceEntryBO.getStartCity(), rowIndex);
        }
        //目的城市
        if ( this.dataModel.getProperty("idestcity") != null  ){
        	this.dataModel.setValue("idestcity", invoiceEntryBO.getDestCity(), rowIndex);
        }
        //出发省
        if ( this.dataModel.getProperty("istartprovince") != null  ){
        	this.dataModel.setValue("istartprovince", invoiceEntryBO.getStartProvince(), rowIndex);
        }
        //目的省
        if ( this.dataModel.getProperty("idestprovince") != null  ){
        	this.dataModel.setValue("idestprovince", invoiceEntryBO.getDestProvince(), rowIndex);
        }
        //座位等级
        if ( this.dataModel.getProperty("seatgrade") != null  ){
        	this.dataModel.setValue("seatgrade", invoiceEntryBO.getSeatGrade(), rowIndex);
        }
        //托运单号
        if ( this.dataModel.getProperty("transportnote") != null  ){
        	this.dataModel.setValue("transportnote", invoiceEntryBO.getTransportNote(), rowIndex);
        }
        if ( this.dataModel.getProperty("invoicenotaxamount") != null  ){
        	this.dataModel.setValue("invoicenotaxamount", invoiceEntryBO.getInvoiceNoTaxAmount(), rowIndex);
        }
        if ( this.dataModel.getProperty("invoiceischange") != null  ){
        	this.dataModel.setValue("invoiceischange", invoiceEntryBO.getInvoiceIsChange(), rowIndex);
        }
        //发票购买方纳税人识别号
        if( this.dataModel.getProperty("buyertaxno") != null ){
            this.dataModel.setValue("buyertaxno", invoiceEntryBO.getBuyerTaxNo(), rowIndex);
        }
        //发票销售方纳税人识别号
        if( this.dataModel.getProperty("salertaxno_h") != null ){
            this.dataModel.setValue("salertaxno_h", invoiceEntryBO.getSalerTaxNo(), rowIndex);
        }
        //规格型号、单位、数量、单价
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceEntryBO.getInvoiceItemEntryBOs();
        // Only the first item's spec model, unit, quantity and unit price are copied to the header
        // row; any further items are written only as item rows.
        if(!invoiceItemEntryBOs.isEmpty()){
            InvoiceItemEntryBO invoiceItemEntryBO = invoiceItemEntryBOs.get(0);
            String[] fields = {"specModel", "unit", "num", "unitPrice"};
            Object[] values = {invoiceItemEntryBO.getSpecModel(), invoiceItemEntryBO.getUnit(), invoiceItemEntryBO.getNum(), invoiceItemEntryBO.getUnitPrice()};
            for(int i = 0; i < fields.length; i++){
                // The header field name is the item field name with the suffix _h, so "unit" is
                // written to "unit_h".
                String field = fields[i] + "_h";
                if( this.dataModel.getProperty(field) != null ){
                    this.dataModel.setValue(field, values[i], rowIndex);
                }
            }
        }

        if ( this.dataModel.getProperty("ticketchanges") != null  ){
        	this.dataModel.setValue("ticketchanges", invoiceEntryBO.getTicketChanges(), rowIndex);
        }
        // sequencenuminfo is written only when both properties exist and the sequence number is
        // exactly "1"; StringUtils.equals returns false for a null number instead of throwing.
        if ( this.dataModel.getProperty("sequencenum") != null  ){
            this.dataModel.setValue("sequencenum", invoiceEntryBO.getSequenceNum(), rowIndex);
            //核验结果是否有序号信息
            if( this.dataModel.getProperty("sequencenuminfo") != null
                    && StringUtils.equals(invoiceEntryBO.getSequenceNum(),  "1")){
                this.dataModel.setValue("sequencenuminfo", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getSequenceNumInfo()),  rowIndex);
            }
        }

        //航班列车号
        if( this.dataModel.getProperty("flighttrainnums") != null ){
            this.dataModel.setValue("flighttrainnums", invoiceEntryBO.getFlightTrainNums(), rowIndex);
        }
        //是否补录
        if( this.dataModel.getProperty("issupplement") != null ){
            // Booleans for this form are stored as the strings "1" and "0", in the same way as
            // ismapexpense.
            this.dataModel.setValue("issupplement", invoiceEntryBO.isSupplement() ? "1" : "0", rowIndex);
        }
        //票据创建时间
        if( this.dataModel.getProperty("billcreatetime") != null ){
            this.dataModel.setValue("billcreatetime", invoiceEntryBO.getBillCreateTime(), rowIndex);
        }
        //事前通验购买方名称
        if( this.dataModel.getProperty("passverifybuyername") != null ){
            this.dataModel.setValue("passverifybuyername", invoiceEntryBO.getPassVerifyBuyerName(), rowIndex);
        }
        //事前通验购买方纳税人识别号
        if( this.dataModel.getProperty("passverifybuyertaxno") != null ){
            this.dataModel.setValue("passverifybuyertaxno", invoiceEntryBO.getPassVerifyBuyerTaxNo(),  rowIndex);
        }
        //发票属主标志
        if( this.dataModel.getProperty("personalinvoice") != null ){
            this.dataModel.setValue("personalinvoice", invoiceEntryBO.getPersonalInvoice(), rowIndex);
        }
        //票面金额币种
        if( this.dataModel.getProperty("invoicecurrency") != null ){
            this.dataModel.setValue("invoicecurrency", invoiceEntryBO.getInvoiceCurrencyId(), rowIndex);
        }
        //小票商品名
        if( this.dataModel.getProperty("invoicegoodsname") != null ){
            this.dataModel.setValue("invoicegoodsname", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceGoodsName()),  rowIndex);
        }
        //小票税率
        if( this.dataModel.getProperty("invoicealltaxcode") != null ){
            this.dataModel.setValue("invoicealltaxcode", InvoiceUtils.getLimitedValidateMessage(invoiceEntryBO.getInvoiceAllTaxCode()),  rowIndex);
        }
        //保险人证件号码
        if( this.dataModel.getProperty("customeridnumber") != null ){
            this.dataModel.setValue("customeridnumber", invoiceEntryBO.getCustomerIDNumber(), rowIndex);
        }
        //电子客票机建费
        if( this.dataModel.getProperty("airconstfee") != null ){
            this.dataModel.setValue("airconstfee", invoiceEntryBO.getAirConstFee(), rowIndex);
        }
        //其他税额合计
        if( this.dataModel.getProperty("othertotaltaxamount") != null ){
            this.dataModel.setValue("othertotaltaxamount", invoiceEntryBO.getOtherTotalTaxAmount(), rowIndex);
        }
        //保险费
        if( this.dataModel.getProperty("insurancepremium") != null ){
            this.dataModel.setValue("insurancepremium", invoiceEntryBO.getInsurancePremium(), rowIndex);
        }
        //是否为红字发票
        if( this.dataModel.getProperty("isred") != null ){
            this.dataModel.setValue("isred", invoiceEntryBO.getRed(), rowIndex);
        }
        //uber.region
        if( this.dataModel.getProperty("region") != null ){
            this.dataModel.setValue("region", invoiceEntryBO.getRegion(), rowIndex);
        }
        //xbrl发票
        if( this.dataModel.getProperty("isxbrl") != null ){
            this.dataModel.setValue("isxbrl", invoiceEntryBO.isXbrl(), rowIndex);
        }
        //上传序号
        if( this.dataModel.getProperty("uploadSeq") != null ){
            this.dataModel.setValue("uploadSeq", invoiceEntryBO.getUploadSeq(), rowIndex);
        }
        //开始时间
        if ( this.dataModel.getProperty("invoicestartdate") != null ){
            this.dataModel.setValue("invoicestartdate",invoiceEntryBO.getStartDate(), rowIndex);
        }
        //结束时间
        if ( this.dataModel.getProperty("invoiceenddate") != null ){
            this.dataModel.setValue("invoiceenddate",invoiceEntryBO.getEndDate(), rowIndex);
        }
        //城市
        if ( this.dataModel.getProperty("invoicecity") != null ){
            this.dataModel.setValue("invoicecity",invoiceEntryBO.getCity(), rowIndex);
        }
        //空中般运时间
        if ( this.dataModel.getProperty("invoiceairtime") != null ){
            this.dataModel.setValue("invoiceairtime",invoiceEntryBO.getAirTime(), rowIndex);
        }
        //燃油附加费
        if ( this.dataModel.getProperty("invoicefuelsurcharge") != null ){
            this.dataModel.setValue("invoicefuelsurcharge",invoiceEntryBO.getFuelSurcharge(), rowIndex);
        }
        //购买方地址、电话
        if ( this.dataModel.getProperty("invoicebuyeraddressphone") != null ){
            this.dataModel.setValue("invoicebuyeraddressphone",invoiceEntryBO.getBuyerAddressPhone(), rowIndex);
        }
		//签注
		if ( this.dataModel.getProperty("endorsement") != null ){
			this.dataModel.setValue("endorsement",invoiceEntryBO.getEndorsement(), rowIndex);
		}
        //执行插入发票集合新增行后处理逻辑服务
        try{
        	// The extension is looked up on every call, and null means none is registered. Any
        	// exception is logged and swallowed, so a failing extension does not stop the
        	// remaining rows from being written.
        	IAfterCreateInvoiceEntryService afterCreateInvoiceEntryService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceEntryService.class);
        	if(afterCreateInvoiceEntryService !=null ){
        		afterCreateInvoiceEntryService.afterInvoiceHeadEntry(this.dataModel,invoiceEntryBO);
        	}
        }catch(Exception e){
        	log.error(e);
        }
    }

    @Override
    protected void createInvoiceItemEntry(InvoiceItemEntryBO invoiceItemEntryBO, int rowIndex) {
        DynamicObject dataEntity = dataModel.getDataEntity(true);
        //插入的发票明细
        DynamicObject invoiceItemEntryDO = dataEntity.getDynamicObjectCollection(INVOICE_ITEM).get(rowIndex);
        invoiceItemEntryDO.set("id", invoiceItemEntryBO.getEntryId());

        Long itemEntryId;
        // An item with no linked expense entry gets 0 as its itementryid.
        if (invoiceItemEntryBO.getExpenseEntryBO() == null) {
            itemEntryId = 0L;
        } else {
            itemEntryId = invoiceItemEntryBO.getExpenseEntryBO().getEntryId();
        }
        // This is the parent header object's entry id, the same value createInvoiceHeadEntry wrote
        // as that header row's id.
        Long entryId = invoiceItemEntryBO.getInvoiceEntryBO().getEntryId();
        log.info("即将创建的发票明细分录行号是：" + rowIndex + ", itementryid：" + itemEntryId + ", invoiceheadentryid："
                + entryId);
        this.dataModel.setValue("itementryid", itemEntryId, rowIndex);
        this.dataModel.setValue("invoiceheadentryid", entryId, rowIndex);

        this.dataModel.setValue("unitprice", invoiceItemEntryBO.getUnitPrice(), rowIndex);
        this.dataModel.setValue("invoiceitemtaxrate", invoiceItemEntryBO.getTaxRate(), rowIndex);
        this.dataModel.setValue("unit", invoiceItemEntryBO.getUnit(), rowIndex);
        this.dataModel.setValue("excludeamount", invoiceItemEntryBO.getExcludedTaxAmount(), rowIndex);
        this.dataModel.setValue("specmodel", invoiceItemEntryBO.getSpecModel(), rowIndex);
        this.dataModel.setValue("invoiceitemtaxamout", invoiceItemEntryBO.getTaxAmount(), rowIndex);

        InvoiceEntryBO invoiceEntryBO = invoiceItemEntryBO.getInvoiceEntryBO();
        String invoiceType = invoiceEntryBO.getInvoiceType();
        // A blank or null goods code falls back to the parent invoice type.
        this.dataModel.setValue("goodscode", StringUtils.defaultIfBlank(invoiceItemEntryBO.getGoodsCode(), invoiceType), rowIndex);
        this.dataModel.setValue("num", invoiceItemEntryBO.getNum(), rowIndex);
        this.dataModel.setValue("goodsname", invoiceItemEntryBO.getGootsName(), rowIndex);
        this.dataModel.setValue("invoiceitemoffset", invoiceItemEntryBO.getIsOffset(), rowIndex);
            this.dataModel.setValue("salerTaxNo", invoiceEntryBO.getSalerTaxNo(), rowIndex);
        //抵扣规则
        this.dataModel.setValue("invoicecloudoffset", invoiceItemEntryBO.getInvoiceCloudOffset(), rowIndex);

        // Logs the whole row as JSON after all fields are set.
        log.info("发票明细分录行号:" + rowIndex + ", 数据dyo是:"
                + SerializationUtils.toJsonString(invoiceItemEntryDO));
        //执行插入发票明细集合新增行后处理逻辑服务
        try{
        	IAfterCreateInvoiceEntryService afterCreateInvoiceEntryService = InvoiceServiceFactory.getSingletonService(IAfterCreateInvoiceEntryService.class);
        	// The row index is stored on the object before the extension runs, so the extension
        	// can locate the row; it is stored even when no extension is registered.
        	invoiceItemEntryBO.setRowIndex(rowIndex);
        	if(afterCreateInvoiceEntryService !=null){
        		 afterCreateInvoiceEntryService.afterInvoiceItemEntry(this.dataModel,invoiceItemEntryBO);
        	}
        }catch(Exception e){
        	log.error(e);
        }
    }

    //排序规则：依次按上传序号、票据创建时间、开票日期、发票号码升序，空值排在最后
    public List<Object> sortInvoiceEntity(DynamicObjectCollection invoiceColl
            , List<InvoiceEntryBO> invoiceEntryBOs) {
    	// Existing rows go in first and new objects after them. ArrayList sorting is stable, so
    	// when every key ties, an existing row stays ahead of a new object.
    	List<Object> sortList = Lists.newArrayListWithExpectedSize(invoiceColl.size() + invoiceEntryBOs.size());
    	sortList.addAll(invoiceColl);
    	sortList.addAll(invoiceEntryBOs);
        // Keys are compared in turn with nulls last. For example, an object with uploadSeq 1 sorts
        // before a row whose uploadSeq is null, and the next key is checked only on a tie.
        sortList.sort((Object u, Object v) -> {
            // The casts require uploadSeq to be a Long on both rows and objects, and the two date
            // keys to be Dates.
            Long uSeq = (Long)getFieldData(u, "uploadSeq");
            Long vSeq = (Long)getFieldData(v, "uploadSeq");
            int cmpResult = compare(uSeq, vSeq);
            if (cmpResult != 0) {
                return cmpResult;
            }

            Date uCreateTime = (Date)getFieldData(u, "billcreatetime");
            Date vCreateTime = (Date)getFieldData(v, "billcreatetime");
            cmpResult = compare(uCreateTime, vCreateTime);
            if (cmpResult != 0) {
                return cmpResult;
            }

            Date uInvoiceDate = (Date)getFieldData(u, "invoicedate");
            Date vInvoiceDate = (Date)getFieldData(v, "invoicedate");
            cmpResult = compare(uInvoiceDate, vInvoiceDate);
            if (cmpResult != 0) {
                return cmpResult;
            }

            //最后用发票号码排序
            String uInvoiceNo = getInvoiceNo(u);
            String vInvoiceNo = getInvoiceNo(v);
            return compare(uInvoiceNo, vInvoiceNo);
        });
        return sortList;
    }

    /**
     * Null-last comparison: compare(null, 5L) is 1, compare(5L, null) is -1, and two nulls give 0,
     * which passes the decision to the next key.
     */
    private int compare(Comparable a, Comparable b) {
        if (a != null && b != null) {
            return a.compareTo(b);
        }

        if( a == null && b != null ){
            return 1;
        } else if ( a != null && b == null ){
            return -1;
        }
        return 0;
    }

    private void createEntryRowForBos(DynamicObjectCollection invoiceColl, List<InvoiceEntryBO> invoiceEntryBOs, List<Object> sortList){
        // With no existing rows, all header rows are created in one batch and filled in sorted
        // order by a separate counter, because sortList then holds only objects.
        if( invoiceColl.isEmpty() ) {
        	int[] invoiceHeadRowIndexs = this.dataModel.batchCreateNewEntryRow(INVOICE_ENTRY, invoiceEntryBOs.size());
        	int i = 0;
            for (int index = 0; index < sortList.size(); index++) {
                Object entry = sortList.get(index);
                if( !(entry instanceof InvoiceEntryBO) ){
                    continue;
                }
                createInvoiceHeadEntry((InvoiceEntryBO) entry, invoiceHeadRowIndexs[i++]);
            }
        } else {
            for( int index=0; index < sortList.size(); index++ ){
                Object entry = sortList.get(index);
                if( !(entry instanceof InvoiceEntryBO) ){
                    continue;
                }

                // The list is walked in ascending order, so every element before index already
                // sits at its final row, and index is the correct insert position. For example,
                // rows A and C with a new B between them give the list [A, B, C], so B is inserted
                // at 1.
                int insertIndex = this.dataModel.insertEntryRow(INVOICE_ENTRY, index);
                createInvoiceHeadEntry((InvoiceEntryBO)entry, insertIndex);
            }
        }
    }

    //重新设置seq
    private void resetInvoiceEntitySeq(DynamicObjectCollection invoiceColl) {
    	// Inserts shift rows, so seq is rewritten from position as 1, 2, 3 and so on to match the
    	// sorted order.
    	for (int index = 0; index < invoiceColl.size(); index++) {
    		DynamicObject invoiceEntry = invoiceColl.get(index);
            invoiceEntry.set("seq", index + 1);
        }
	}

    /**
     * Rows are read by field name. Objects support only the three sort keys, and any other key
     * gives null. A source of any other type gives null, which the comparator sorts last.
     */
    private Object getFieldData(Object dateSource, String fieldName){
        Object data = null;
        if( dateSource instanceof DynamicObject ){
            data = ((DynamicObject)dateSource).get(fieldName);
        }

        if( dateSource instanceof InvoiceEntryBO ) {
            switch (fieldName) {
                case "uploadSeq":
                    data = ((InvoiceEntryBO) dateSource).getUploadSeq();
                    break;
                case "billcreatetime":
                    data = ((InvoiceEntryBO) dateSource).getBillCreateTime();
                    break;
                case "invoicedate":
                    data = ((InvoiceEntryBO) dateSource).getInvoiceDate();
                    break;
                default:
                    break;
            }
        }
        return data;
    }

    /**
     * Invoice number for either kind of entry; an unknown type gives null, which sorts last.
     */
    private String getInvoiceNo(Object dateSource){
        if( dateSource instanceof DynamicObject ){
            return ((DynamicObject)dateSource).getString("invoiceno");
        }

        if( dateSource instanceof InvoiceEntryBO ){
            return ((InvoiceEntryBO)dateSource).getInvoiceNo();
        }
        return null;
    }
}
