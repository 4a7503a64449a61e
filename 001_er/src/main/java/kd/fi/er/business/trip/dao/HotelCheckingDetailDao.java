/*
 * Hotel settlement detail handler that fills in two hooks of AbstractCheckingDetailDao.
 * calcCheckingTaxAndRate fills orderamounttax and orderdeductrate only for XIECHENG rows. It also
 * requires every invoice setting to have operation type "1" and the XIECHENG business info record
 * to have billingandtax "1"; the price billing type then chooses zero tax or a rate-based split.
 * handleIndividrualData copies the linked application form, the booker, the traveler with
 * accounting org, and the order status and sort from existData onto the row.
 */
package kd.fi.er.business.trip.dao;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.HotelCheckingBillDetailModel;
import kd.fi.er.business.trip.supplier.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * 酒店结算单详情表单Dao类
 */
public class HotelCheckingDetailDao extends AbstractCheckingDetailDao{

	@Override
	protected void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, List<Map<String, String>> invoiceSetByOperation) {
		if (checkingBillModel == null || checkingDynamic == null) {
			return;
		}
		//目前只考虑携程
		if(!Supplier.XIECHENG.name().equals(checkingBillModel.getServer())){
			return;
		}
		//存在操作类型不为1的发票设置时，直接返回
		boolean invalidOperation = invoiceSetByOperation.stream().anyMatch(obj -> StringUtils.isEmpty(obj.get("operationtype")) || !obj.get("operationtype").equals("1"));
		if(invalidOperation){
			return;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", new QFilter[] {new QFilter("number", "=",Supplier.XIECHENG.name())});
		String billingAndTax = dynamicObject.getString("billingandtax");
		if(StringUtils.isEmpty(billingAndTax) || "0".equals(billingAndTax)){
			return;
		}
		// Any other non-empty value leaves both fields untouched.
		if("1".equals(billingAndTax)){
			int priceBillingType = checkingDynamic.getInt("pricebillingtype");
			switch (priceBillingType){
				case 1:
				case 9999:
					//无抵扣税额
					checkingDynamic.set("orderamounttax", BigDecimal.ZERO);
					checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
					break;
				case 2:
					List<Map<String, String>> specialInvoiceList = invoiceSetByOperation.stream().
									filter(invoiceSet -> StringUtils.equalsAny(invoiceSet.get("invoicetype"), "1","6") &&
											Serviceitem.TICKET.equals(Serviceitem.getItem(invoiceSet.get("serviceitem")))).collect(Collectors.toList());
					//没有符合的专票设置时，抵扣税额为0
					if(CollectionUtils.isEmpty(specialInvoiceList)){
						checkingDynamic.set("orderamounttax", BigDecimal.ZERO);
						checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
						break;
					}
					//取第一条专票设置的抵扣税率
					Map<String, String> invoiceSet = specialInvoiceList.get(0);
					// A setting without deductrate counts as 0, which skips the calculation below.
					BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
					// When the rate is zero or negative, control falls through to default, so both
					// fields keep their existing values.
					if (BigDecimal.ZERO.compareTo(deductrate) < 0 ){
						BigDecimal totalAmount = checkingDynamic.getBigDecimal("totalamount");
						totalAmount = totalAmount == null ? BigDecimal.ZERO : totalAmount;
						BigDecimal serviceFee = checkingDynamic.getBigDecimal("servicefee");
						serviceFee = serviceFee == null ? BigDecimal.ZERO : serviceFee;
						//存在担保金额字段时，计税金额需扣除担保金额
						BigDecimal assuranceamount = BigDecimal.ZERO;
						if(checkingDynamic.getDynamicObjectType().getProperties().containsKey("assuranceamount")){
							assuranceamount = checkingDynamic.getBigDecimal("assuranceamount");
						}
						// Taxable base is totalamount minus servicefee and, only when the entity
						// has that property, minus assuranceamount.
						BigDecimal amount = totalAmount.subtract(serviceFee).subtract(assuranceamount);
						// Tax is taken out of a tax-inclusive amount as amount × rate / (1 +
						// rate), rounded half-up to 2 places, and the rate is stored as a
						// percentage. Example: amount 1100 and rate 0.06 give 66 / 1.06 = 62.26,
						// with a stored rate of 6.00.
						checkingDynamic.set("orderamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate),2,RoundingMode.HALF_UP));
						checkingDynamic.set("orderdeductrate", deductrate.multiply(new BigDecimal(100)));
						break;
					}
				default:
			}
		}
	}

	@Override
	protected void handleIndividrualData(AbstractCheckingBillDetailModel checkingModel, DynamicObject checkingDynamic) {
		HotelCheckingBillDetailModel model = (HotelCheckingBillDetailModel) checkingModel;
		String oabillnum = model.getOaBillNum();
        DynamicObject reqBillDynamicObject = existData.getReqbillMapping().get(oabillnum);
        DynamicObject dailyApplyBillDynamicObject = existData.getDailyApplybillMapping().get(oabillnum);
        // Both lookups use the same number; if it matches in both maps, the daily application form
        // id wins because it is set last.
        if (null != reqBillDynamicObject) checkingDynamic.set("oabillformid", "er_tripreqbill");
        if (null != dailyApplyBillDynamicObject) checkingDynamic.set("oabillformid", "er_dailyapplybill");
		DynamicObject sourceUser = existData.getUserMapping().get(model.getSourceBookedId());
		if(sourceUser != null) {
			checkingDynamic.set("sourcebookedid", sourceUser.getPkValue());
		}
		DynamicObject travelUser = existData.getTravelerMapping().get(model.getSourcetravelerid());
		// The traveler map is tried first, then the user map with the same id.
		if(travelUser == null) {
			travelUser = existData.getUserMapping().get(model.getSourcetravelerid());
		}
		if(travelUser != null) {
			checkingDynamic.set("sourcetravelerid", travelUser.getPkValue());
			handleAccountOrg(travelUser, checkingDynamic);
		}
		checkingDynamic.set("orderstatus", model.getOrderStatus().getKey());
		checkingDynamic.set("ordersort", model.getOrderSort().getKey());
	}


}
