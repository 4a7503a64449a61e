/*
 * Recalculates tax rate and tax amount on the trip item rows of a mobile child page, using
 * invoices held on the parent view's bill, and opens the linked invoice-cloud invoices when a
 * row's invoice number link is tapped. A change of travelcostcompany on the first trip entry maps
 * the parent's invoice heads to trip rows through InvoiceUtils. It then writes each mapped row's
 * rate and amount through refreshItemTaxAndTaxAmount. The hyperlink path looks up serial numbers
 * on the parent bill and passes them to ShowInvoiceCloudPageUtil. Both paths read the parent
 * view's model, so this page is expected to be opened from a parent form.
 */
package kd.fi.er.formplugin.invoicecloud.v2.mob;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.invoicecloud.ItemFrom;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.KingdeeInvoiceCloudConfig;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.InvoiceOffsetUtils;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.formplugin.invoicecloud.usecase.ShowInvoiceCloudPageUtil;

import org.apache.commons.lang3.StringUtils;

public class ImportInvoiceForTripReimGridSecondMob extends AbstractFormPlugin implements HyperLinkClickListener {


	/**
	 * Records the serial numbers found for a tapped invoice link.
	 */
	private static final Log logger = LogFactory.getLog(ImportInvoiceForTripReimGridSecondMob.class);

	/**
	 * Keys of the entries read here; all but the trip entry are read from the parent bill, not
	 * from this page's model.
	 */
	private static final String TRIP_ITEM_ENTRY = "entryentity";

	private static final String INVOICE_AND_EXPENSE_ENTRY = "invoiceandexpense";

	private static final String INVOICE_ITEM_ENTRY = "invoiceitementry";
	private static final String INVOICE_HEAD_ENTRY = "invoiceentry";

	@Override
	public void afterBindData(EventObject e) {
		// The check callback is registered again on every data bind of this page.
		ShowInvoiceCloudPageUtil.registCheckback(this);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Only the first change in the change set is read, for both the new value and the row
		// index.
		Object newValue = e.getChangeSet()[0].getNewValue();
		IDataModel model = this.getModel();

		if(StringUtils.equals(name, "travelcostcompany")) {
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			int tripEntryCount = model.getEntryRowCount("entryentity");

			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			Object customIndex = customParams.get("index");
			// 是第一分录：传入的 index 为 0，或未传入 index 时分录仅一行且行号等于0
			boolean isFirstTripEntry = Objects.equals(customIndex, 0) || (customIndex==null &&tripEntryCount == 1 && rowIndex == 0);
			DynamicObject newCostCompanyDO = (DynamicObject) newValue;
			if (newValue == null) {
				return;
			}
			if (newValue != null && isFirstTripEntry) {
				Map<Long, Set<Long>> itemMapInvoice = Maps.newHashMap();
				// The mapping reads the parent bill, so it runs only when a parent view exists and
				// its model defines the invoice item entry.
				if (this.getView().getParentView()!=null && this.getView().getParentView().getModel().getProperty(INVOICE_ITEM_ENTRY) != null) {
					// The result is keyed by trip item entry pk, each with a set of invoice head
					// entry ids; refreshItemTaxAndTaxAmount looks rows up by pk and filters
					// invoice items by invoiceheadentryid.
					itemMapInvoice = InvoiceUtils.autoMapInvoiceMappingInfo(this.getView().getParentView().getModel().getDataEntity(true));
					if(!itemMapInvoice.isEmpty()) {
						// The flag is taken from the newly chosen cost company, not from the
						// parent's costcompany.
						boolean isImportNonDeductionTaxAmout = KingdeeInvoiceCloudConfig.isNonOffsetImportTaxAmout((Long)newCostCompanyDO.getPkValue());
						DynamicObjectCollection coll = this.getModel().getEntryEntity("entryentity");
						for (int i = 0; i < coll.size(); i++) {
							// Every trip row is refreshed, with 0 passed as the parent index and i
							// as the row index.
							refreshItemTaxAndTaxAmount(coll.get(i), itemMapInvoice, isImportNonDeductionTaxAmout, 0, i);
						}
					}
				}
			}
		}
	}

	@Override
	public void registerListener(EventObject e) {
		// The same key gets a plain click listener, and the card entry gets a hyperlink listener
		// so row taps reach hyperLinkClick.
		this.addClickListeners(new String[]{"invoiceno_entry"});
		CardEntry entryEnity = this.getControl("entryentity");
		entryEnity.addHyperClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();

		if (source instanceof Control) {
			Control ctl = (Control) source;
			if (StringUtils.equals(ctl.getKey(), "invoiceno_entry")) {
			}
		}

	}

	private Long getInvoiceOrgId() {
		// The organisation comes from the parent bill's costcompany, not this page's
		// travelcostcompany.
		DynamicObject costCompanyDO = (DynamicObject) this.getView().getParentView().getModel().getValue("costcompany");
		return ErCommonUtils.getPk(costCompanyDO);
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		String fieldName = event.getFieldName();
		if (StringUtils.equals(fieldName, "invoiceno_entry")) {
			int rowIndex = event.getRowIndex();

			DynamicObject dataEntity = this.getModel().getDataEntity(true);
			DynamicObjectCollection tripItemEntities = dataEntity.getDynamicObjectCollection(TRIP_ITEM_ENTRY);
			// The event row index picks the trip row, and its pk is the id matched against the
			// parent's links; a pk of 0 gives nothing to match, so the tap is ignored.
			Long tripItemEntryId = (Long) tripItemEntities.get(rowIndex).getPkValue();
			if (Objects.equals(tripItemEntryId, 0L)) {
				return;
			}
			IDataModel pModel = this.getView().getParentView().getModel();
			Set<String> serialNos = getSerialNoByTripItemId(pModel.getDataEntity(true), tripItemEntryId);
			logger.info("点击发票超链接，serialno: " + serialNos);
			if (serialNos.isEmpty()) {
				return;
			}

			// Config is resolved for the parent's cost company and handed over with the parent
			// model to show the list.
			InvoiceCloudCfgBO config = KingdeeInvoiceCloudConfig.getConfig(ErCommonUtils.getPk(getInvoiceOrgId()));
			ShowInvoiceCloudPageUtil.showInvoiceListInMiniProgram(this, config, serialNos, pModel);

		}
	}

	/**
	 * Unions head ids linked through invoice item rows (itementryid) and through
	 * invoice-and-expense rows (expenseentryid), then keeps only invoice-cloud heads with
	 * non-blank serials. Example: trip row 7, item row 7→head 11, relation row 7→head 12; head 11
	 * is from the invoice cloud with serial "A", head 12 is not, so the result is {"A"}.
	 */
	private Set<String> getSerialNoByTripItemId(DynamicObject dataEntity, Long tripItemEntryId) {
		if (Objects.equals(tripItemEntryId, 0L)) {
			return Collections.emptySet();
		}
		DynamicObjectCollection invoiceItemEntrys = dataEntity.getDynamicObjectCollection(INVOICE_ITEM_ENTRY);
		Set<Long> invoiceHeadEntryIdsFromDetail = invoiceItemEntrys.stream()
				.filter(entry -> Objects.equals(tripItemEntryId, entry.getLong("itementryid")))
				.map(entry -> entry.getLong("invoiceheadentryid"))
				.collect(Collectors.toSet());
		DynamicObjectCollection invoiceAndExpenseEntrys = dataEntity.getDynamicObjectCollection(INVOICE_AND_EXPENSE_ENTRY);
		Set<Long> invoiceHeadEntryIdsFromRelation = invoiceAndExpenseEntrys.stream()
				.filter(entry -> Objects.equals(tripItemEntryId, entry.getLong("expenseentryid")))
				.map(entry -> entry.getLong("invoiceentryid"))
				.collect(Collectors.toSet());

		DynamicObjectCollection invoiceHeadEntrys = dataEntity.getDynamicObjectCollection(INVOICE_HEAD_ENTRY);
		return invoiceHeadEntrys.stream()
				.filter(entry -> StringUtils.equals(entry.getString("invoicefrom"), ItemFrom.InvoiceCloud.getValue()))
				.filter(entry -> invoiceHeadEntryIdsFromDetail.contains(entry.getPkValue()) || invoiceHeadEntryIdsFromRelation.contains(entry.getPkValue()))
				.map(entry -> entry.getString("serialno"))
				.filter(serialNo -> StringUtils.isNotBlank(serialNo))
				.collect(Collectors.toSet());
	}

	/**
	 * Writes the rate and amount of one trip row from the invoice heads mapped to its pk. Rows
	 * absent from the map, and null rows, keep their current values.
	 */
	private void refreshItemTaxAndTaxAmount(DynamicObject item, Map<Long, Set<Long>> itemMapInvoice, boolean isImportNonDeductionTaxAmout, int parentIndex, int itemIndex) {
		if(item == null) {
			return;
		}
		Set<Long> invoiceHeadIds = itemMapInvoice.get(item.getPkValue());
		if(invoiceHeadIds==null) {
			return;
		}
		IDataModel model = this.getModel();
		IDataModel pModel = this.getView().getParentView().getModel();
		DynamicObject pBill = pModel.getDataEntity(true);

//		所有发票累计的混合税额
		BigDecimal invoiceTaxAmout = pBill.getDynamicObjectCollection("invoiceitementry")
				.stream()
				.filter(v -> invoiceHeadIds.contains(v.get("invoiceheadentryid")))
				.map(v -> v.getBigDecimal("invoiceitemtaxamout"))
				.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

//		税率, 如果不止一个，则取0
		BigDecimal taxRate = BigDecimal.ZERO;
		// Rates come only from the items returned by getOffsetInvoiceItem, while the total above
		// sums every item of the mapped heads.
		Set<BigDecimal> taxRates = InvoiceOffsetUtils.getOffsetInvoiceItem(pBill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds)
				.map(v -> v.getBigDecimal("invoiceitemtaxrate"))
				.collect(Collectors.toSet());
		if(taxRates.size() == 1) {
			taxRate = taxRates.iterator().next();
		}

//		不允许导入不可抵扣税额时，要考虑抵扣的部分金额
		if(!isImportNonDeductionTaxAmout) {

			// 可抵扣税额
			BigDecimal reInvoiceTaxAmount =  InvoiceOffsetUtils.getOffsetInvoiceItem(pBill.getDynamicObjectCollection("invoiceitementry"), invoiceHeadIds)
					.map(v -> v.getBigDecimal("invoiceitemtaxamout"))	// 各个发票累计的可抵扣税额
					.reduce(BigDecimal::add).orElse(BigDecimal.ZERO);

			// 如果可抵扣税额和混合税额一致且不为0，说明全可以抵扣，税率为发票上的税率
			// 否则无法判定，税率要置为0
			if(invoiceTaxAmout.compareTo(reInvoiceTaxAmount) != 0 || reInvoiceTaxAmount.compareTo(BigDecimal.ZERO) == 0) {
				// Example: mixed total 13 and deductible 13 keeps the single rate; a deductible of
				// 10 sets the rate to 0.
				taxRate = BigDecimal.ZERO;
			}

			// From here the written amount is the deductible sum, so the example above writes 10.
			invoiceTaxAmout = reInvoiceTaxAmount;
		}

		// The stored rate is a fraction and the field takes a percentage, e.g. 0.13 becomes 13.
		model.setValue("taxrate", taxRate.multiply(BigDecimal.valueOf(100)), itemIndex, parentIndex);
		model.setValue("taxamount", invoiceTaxAmout, itemIndex, parentIndex);
	}

}
