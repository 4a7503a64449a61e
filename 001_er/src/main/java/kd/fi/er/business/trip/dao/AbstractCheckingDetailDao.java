/*
 * Builds or updates one settlement detail record per incoming checking-bill model and mirrors it
 * into a shared all-checking-bill record. generateData looks up the record by order number in the
 * existing-data cache injected through setExistDataModel. It copies invoice links from the
 * matching order, fills fields from the model, and works out input tax from the invoice settings.
 * It then sets currency and runs the subclass hook before resolving organisation fields from an
 * application bill or the booker. Subclasses supply the tax calculation and form-specific fields
 * through the two abstract methods, and setExistDataModel must be called before generateData.
 */
package kd.fi.er.business.trip.dao;

import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractCheckingBillDetailModel;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.CheckingBillExistDataModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.VehicleOrderModel;
import kd.fi.er.business.trip.supplier.Supplier;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripFieldSetValueUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 结算单数据处理-基类
 */
public abstract class AbstractCheckingDetailDao implements IDataHandleDao {

	private static final Log logger = LogFactory.getLog(AbstractCheckingDetailDao.class);

	/**
	 * DAO for the detail form named by the model's KDTripEntity annotation. It is created on the
	 * first generateData call and reused on later calls by this instance.
	 */
	private IErDao checingDetailDao = null;
	/**
	 * DAO for er_allcheckingbill. It is created lazily in handleAllCheckingBill and reused
	 * afterwards.
	 */
	private IErDao allCheckDao = null;

	/**
	 * Shared cache of already-loaded records keyed by order number. generateData and its helpers
	 * both read and add to its maps, so the same instance sees records created by earlier calls.
	 */
	protected CheckingBillExistDataModel existData;

	@Override
	public void setExistDataModel(ExistDataModel existData) {
		// The cast throws ClassCastException if any other ExistDataModel subtype is passed in.
		this.existData = (CheckingBillExistDataModel) existData;
	}

	/**
	 * Processes one model in a fixed order: find or create the record, return early for approved
	 * records, then fill fields, compute tax and set the period. After that it sets currency, runs
	 * the subclass hook, fills organisation fields, and finally copies into the all-checking bill.
	 * The copy runs last so it sees every value set before it.
	 */
	@Override
	public void generateData(IDataModel dataModel) throws TripException {

		AbstractCheckingBillDetailModel checkingBillModel = null;
		// Any model that is not an AbstractCheckingBillDetailModel goes to the else branch and
		// raises TripException.
		if (dataModel instanceof AbstractCheckingBillDetailModel) {
			checkingBillModel = (AbstractCheckingBillDetailModel) dataModel;

			Class<?> checkingModelClass = checkingBillModel.getClass();
			// The model class must carry KDTripEntity. Its name selects the DAO, fills formid and
			// drives the er_vehiclecheckingbill checks below.
			KDTripEntity entityName = checkingModelClass.getAnnotation(KDTripEntity.class);

			String orderNum = checkingBillModel.getOrderNum();

			if (checingDetailDao == null) {
				checingDetailDao = ErDaoFactory.getInstance(entityName.name());
			}
			// A new record is put into the cache at once, so a second model with the same order
			// number in this run updates that record instead of creating another.
			DynamicObject checkingDynamic = existData.checkingbillDetailMapping.get(orderNum);
			Date now = new Date();
			String userId = RequestContext.get().getUserId();
			if (checkingDynamic == null) {

				// Only new records get creator, create time, status "A" and hasinvoice "0".
				// Re-received records keep the values they already have.
				checkingDynamic = checingDetailDao.getEmptyDynamicObject();
				checkingDynamic.set("creator", userId);
				checkingDynamic.set("createtime", now);
				checkingDynamic.set("billstatus", "A");
				checkingDynamic.set("hasinvoice", "0");
				existData.checkingbillDetailMapping.put(orderNum, checkingDynamic);
				// 如果重新接收，则单据状态使用已接收中的单据状态的值；反之，如果对账单之前没有，那么单据状态设置值为未报销
				DynamicObject orderDetail = existData.orderDetailMapping.get(orderNum);
				// A blank or missing reimbursestatus on the order falls back to "A".
				if (orderDetail != null && !StringUtils.isBlank(orderDetail.getString("reimbursestatus"))) {
					checkingDynamic.set("reimbursestatus", orderDetail.getString("reimbursestatus"));
				} else {
					checkingDynamic.set("reimbursestatus", "A");
				}

				// 如果是新增的对账单，同时对应的订单已经下载过了电子发票，那么把电子发票的地址赋值给新结算单
				if (orderDetail != null) {
					// The order entity may lack some of these properties, so each copy is guarded
					// by containsProperty to avoid reading a field that does not exist.
					if (orderDetail.containsProperty("downloadlink")) {
						String downloadlink = orderDetail.getString("downloadlink");
						checkingDynamic.set("downloadlink", downloadlink);
					}
					if (orderDetail.containsProperty("kddownloadlink")) {
						String downloadlink = orderDetail.getString("kddownloadlink");
						checkingDynamic.set("kddownloadlink", downloadlink);
					}
					if (orderDetail.containsProperty("trainticketnum")) {
						String trainticketnum = orderDetail.getString("trainticketnum");
						checkingDynamic.set("trainticketnum", trainticketnum);
					}
				}

			} else {
				// 以前已经接收过了，重新接收时用订单上的电子发票地址和票号覆盖结算单上的值
				DynamicObject orderDetail = existData.orderDetailMapping.get(orderNum);
				// Same copies as for a new record, so re-receiving overwrites the links and ticket
				// number on the record with the order's current values.
				if (orderDetail != null) {
					if (orderDetail.containsProperty("downloadlink")) {
						String downloadlink = orderDetail.getString("downloadlink");
						checkingDynamic.set("downloadlink", downloadlink);
					}
					if (orderDetail.containsProperty("kddownloadlink")) {
						String kddownloadlink = orderDetail.getString("kddownloadlink");
						checkingDynamic.set("kddownloadlink", kddownloadlink);
					}
					if (orderDetail.containsProperty("trainticketnum")) {
						String trainticketnum = orderDetail.getString("trainticketnum");
						checkingDynamic.set("trainticketnum", trainticketnum);
					}
				}

			}

			// When this flag is false and billstatus is "C" (compared ignoring case), the method
			// returns here. Modifier, model fields, tax and the all-checking bill are then left
			// untouched.
			Boolean confirmed_data_modified = TripSyncConfigUtil.getBoolean("confirmed_data_modified");

			// 已审单据如果重新接收，不再更新其数据
			if (!confirmed_data_modified && "C".equalsIgnoreCase(checkingDynamic.getString("billstatus"))) {
				logger.info("商旅集成,结算单保存,已审核的结算单,不再重新接收,结算单编号:" + checkingDynamic.getString("ordernum"));
				return;
			}

			// Stamped only after the status check, so a skipped approved record keeps its previous
			// modifier and modify time.
			checkingDynamic.set("modifier", userId);
			checkingDynamic.set("modifytime", now);

			//使用反射对一些字段进行赋值，逻辑在TripFieldSetValueUtil中进行
			TripFieldSetValueUtil.getInstance().HandleAllClassField(checkingDynamic, checkingBillModel, checkingModelClass);

			// Each enum is optional, and a null one leaves the matching field with whatever value
			// it already had.
			AbstractOrderModel.ProductType productType = checkingBillModel.getProductType();
			if (productType != null) {
				checkingDynamic.set("producttype", productType.getKey());
			}
			AbstractOrderModel.OperationType operationType = checkingBillModel.getOperationType();
			if (operationType != null) {
				checkingDynamic.set("operationtype", operationType.getKey());
			}
			if (checkingBillModel.getOrderType() != null) {
				checkingDynamic.set("ordertype", checkingBillModel.getOrderType().getKey());
			}
			if (checkingBillModel.getOrderNatrue() != null) {
				checkingDynamic.set("isbusiness", checkingBillModel.getOrderNatrue().getKey());
			}
			checkingDynamic.set("formid", entityName.name());
			checkingDynamic.set("checkingbillnum", checkingBillModel.getCheckingbillnum());

			//结算单金额
			checkingDynamic.set("settlementamount", checkingBillModel.getTotalAmount());
			if (checkingBillModel.getHappendDate() != null) {
				// The period is the happen date as a four-digit year, a dot and a two-digit month.
				// It may be replaced further down by the bill period.
				checkingDynamic.set("period", new SimpleDateFormat("yyyy.MM").format(checkingBillModel.getHappendDate()));
			}

			// Starts as an empty map, so when operationType is null isdeductible is not touched.
			Map<String, String> invoiceSetMap = Maps.newHashMapWithExpectedSize(16);
			if (operationType != null) {
				invoiceSetMap = TripCommonUtil.getInvoiceInfoByOperation(checkingBillModel.getServer(), operationType.getKey());
			}
			// 是否抵扣进项税
			if (!invoiceSetMap.isEmpty()) {
				// Boolean.valueOf gives true only for "true" in any case. Any other text, or a
				// missing key, gives false.
				checkingDynamic.set("isdeductible", Boolean.valueOf(invoiceSetMap.get("isdeductible")));
			}
			logger.info("商旅集成,结算单保存,开票设置existData.invoiceSetting==" + existData.getInvoiceSetting());
			if (existData.getInvoiceSetting() != null && existData.getInvoiceSetting().size() > 0) {
				// 匹配开票抵扣税率
				Map<Object, List<Map<String, String>>> invoiceSetting = existData.getInvoiceSetting().stream().collect(Collectors.groupingBy(v -> v.get("operationtype")));
				List<Map<String, String>> invoiceSetByOperation = null;
				if (operationType != null) {
					invoiceSetByOperation = invoiceSetting.get(operationType.getKey());
				}
				// The first branch runs when settings exist for the operation type and either the
				// server is not CHAILVYIHAO or the price-and-tax-separated flag is off. The second
				// branch runs for CHAILVYIHAO with that flag on. Otherwise no tax fields are set
				// here.
				if (invoiceSetByOperation != null && 
						// 供应商不是CHAILVYIHAO，或者价税分离接收的配置没有开启，则走正常的税费处理逻辑
						(
								!Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer())||
								(Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer()) && !TripSyncConfigUtil.getBoolean("ttrip_Price&Tax_Separated"))
								) 
						) {
					for (Map<String, String> invoiceSet : invoiceSetByOperation) {
						// 抵扣税率
						BigDecimal deductrate = new BigDecimal(invoiceSet.getOrDefault("deductrate", "0"));
						// Rows with a zero or negative rate set no tax, though they are still
						// logged.
						if (BigDecimal.ZERO.compareTo(deductrate) < 0) {
							// 开票服务项
							Serviceitem serviceItem = Serviceitem.getItem(invoiceSet.get("serviceitem"));
							if (Serviceitem.TICKET.equals(serviceItem) || Serviceitem.ITINERARY.equals(serviceItem)) {
								// 行程单:行程费
								// 机票:机票费+燃油费
								BigDecimal amount = getAmount(checkingDynamic);
								// getAmount chooses the ticket base by operation type.
								logger.info("商旅集成,结算单保存,AbstractCheckingDetailDao amount:" + amount);
								if(!Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer())) {
									// Tax is taken out of a tax-inclusive amount: amount × rate ÷
									// (1 + rate), rounded half-up to 2 places. For example 106 at
									// 0.06 gives 6.36 ÷ 1.06 = 6.00. For CHAILVYIHAO this is
									// skipped and orderamounttax keeps its earlier value.
									checkingDynamic.set("orderamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));	
								}
								// This reads orderamounttax, which must be non-null at this point
								// for er_vehiclecheckingbill. A vehicle record with zero ticket
								// tax gets a zero rate instead of the configured one.
								if(entityName.name().equals("er_vehiclecheckingbill")&&
										checkingDynamic.getBigDecimal("orderamounttax").compareTo(BigDecimal.ZERO)==0) {
									checkingDynamic.set("orderdeductrate", BigDecimal.ZERO);
								}else {
									// The rate is stored as a percentage, so 0.06 becomes 6.00.
									checkingDynamic.set("orderdeductrate", deductrate.multiply(new BigDecimal(100)));
								}

							} else if (Serviceitem.SERVICE.equals(serviceItem)) {
								// 服务费
								BigDecimal amount = checkingDynamic.getBigDecimal("servicefee");
								
								// The same inclusive-tax formula applied to servicefee. For
								// example 53 at 0.06 gives 3.18 ÷ 1.06 = 3.00. servicefee must be
								// non-null here.
								checkingDynamic.set("serviceamounttax", amount.multiply(deductrate).divide(BigDecimal.ONE.add(deductrate), 2, RoundingMode.HALF_UP));
								checkingDynamic.set("servicedeductrate", deductrate.multiply(new BigDecimal(100)));
							}
						}
						// When several rows share a service item, the later row overwrites the tax
						// and rate set by the earlier one.
						logger.info(String.format("商旅集成,结算单保存,deductrate=%s", deductrate));

					}

					// The subclass hook runs after the defaults above, so it can replace any tax
					// or rate before the total is summed.
					calcCheckingTaxAndRate(checkingDynamic, checkingBillModel, invoiceSetByOperation);

					// The total is summed after the hook, so it reflects any values the hook
					// changed.
					Object totalTax = getTotalTax(checkingDynamic);
					//进项税额
					checkingDynamic.set("totaltax", totalTax);
					// 供应商是CHAILVYIHAO且价税分离接收的配置开启时，直接使用接收到的税额和税率，并按实际税额判定是否抵扣
				} else if (Supplier.CHAILVYIHAO.name().equals(checkingBillModel.getServer()) && TripSyncConfigUtil.getBoolean("ttrip_Price&Tax_Separated")) {
					// In this branch the received amounts are used as they arrive, with no
					// calculation from the invoice settings.
					checkingDynamic.set("orderamounttax", checkingBillModel.getServeOughtPayMoney());// 票务抵扣税额
					// The received fraction becomes a whole percentage, truncated toward zero:
					// 0.09 becomes 9 and 0.095 becomes 9. getReceiptMoneyTotal must be non-null.
					checkingDynamic.set("orderdeductrate", checkingBillModel.getReceiptMoneyTotal().multiply(new BigDecimal(100)).setScale(0, RoundingMode.DOWN));// 票务抵扣税率
					checkingDynamic.set("serviceamounttax", checkingBillModel.getServeReceiptMoney());// 服务费抵扣税额
					// Same conversion for the service fee rate, using getServeActualPayMoney.
					checkingDynamic.set("servicedeductrate",checkingBillModel.getServeActualPayMoney().multiply(new BigDecimal(100)).setScale(0, RoundingMode.DOWN));// 服务费抵扣税率
					Object totalTax = getTotalTax(checkingDynamic);
					//进项税额
					checkingDynamic.set("totaltax", totalTax);
					// Deductibility here follows the actual tax, so a total of exactly zero sets
					// isdeductible to false.
					if (totalTax instanceof BigDecimal && ((BigDecimal) totalTax).compareTo(BigDecimal.ZERO) > 0) {
						checkingDynamic.set("isdeductible", true);
					} else {
						checkingDynamic.set("isdeductible", false);
					}
				}
			}
			//CHAILVYIHAO供应商按配置使用账单期间作为对账单期间
			if(Supplier.CHAILVYIHAO.name().equalsIgnoreCase(checkingBillModel.getServer()) && TripSyncConfigUtil.getBoolean("ttrip_period_value")) {
				// With this flag on for CHAILVYIHAO (compared ignoring case), the period set from
				// the happen date is replaced by the bill period, which must then be non-null.
				checkingDynamic.set("period", new SimpleDateFormat("yyyy.MM").format(checkingBillModel.getBillPeriod()));
			}
			
			//按商旅供应商配置的对账币种设置币种
			handleOrderCurrency(checkingDynamic);

			//单个业务对象自己的属性处理
			handleIndividrualData(checkingBillModel, checkingDynamic);

			//处理部门、费用承担公司、承担部门
			handleReqbillRelectedField(checkingDynamic, checkingBillModel);

			//生成数据到全局对账单中
			handleAllCheckingBill(checkingDynamic, orderNum);

		} else {
			// Raised for any model that is not a checking-bill detail model.
			throw new TripException(ResManager.loadKDString("对账单类型错误", "AbstractCheckingDetailDao_0", "fi-er-business"));
		}

	}

	/** 计算结算单的(进项)税额和税率 */
	protected abstract void calcCheckingTaxAndRate(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel,
			List<Map<String, String>> invoiceSetByOperation);

	/**
	 * 处理申请人相关信息财务组织、核算主体、费用承担、费用承担部门
	 */
	private void handleReqbillRelectedField(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel) {

		// Every lookup below is skipped when oabillnum is null or blank.
		String oabillnum = checkingDynamic.getString("oabillnum");

		// 按申请单号匹配出差申请单
		DynamicObject reqObject = null;
		if (null != oabillnum && !oabillnum.trim().isEmpty()) {
			// The travel request map is tried first. A match fills the organisation fields from
			// that bill.
			reqObject = existData.getReqbillMapping().get(oabillnum);
			if (reqObject != null) {
				firstSetDept(checkingDynamic, checkingBillModel, reqObject);
			}
		}

		// 匹配不到出差申请单时，按申请单号匹配日常申请单
		DynamicObject dailyObject = null;
		if (null != oabillnum && !oabillnum.trim().isEmpty() && reqObject == null) {
			// Used only when no travel request matched. When the daily map has no entry,
			// firstSetDept receives null and takes the booker's department instead.
			dailyObject = existData.getDailyApplybillMapping().get(oabillnum);
			firstSetDept(checkingDynamic, checkingBillModel, dailyObject);
		}

		// 网约车结算单按申请单号匹配网约车申请单
		DynamicObject vehicleObject = null;
		if(checkingDynamic.getDataEntityType().getName().equals("er_vehiclecheckingbill") && null != oabillnum && !oabillnum.trim().isEmpty()) {
			// Runs whether or not an earlier bill matched, so for vehicle records it can overwrite
			// org and company set above, or fall back to the booker when there is no entry.
			vehicleObject = existData.getDailyVehicleBillMapping().get(oabillnum);
			firstSetDept(checkingDynamic, checkingBillModel, vehicleObject);
		}
		
		// 膳食结算单按申请单号匹配膳食申请单
		DynamicObject mealObject = null;
		if(checkingDynamic.getDataEntityType().getName().equals("er_mealcheckingbill") && null != oabillnum && !oabillnum.trim().isEmpty()) {
			// Same pattern for meal records, using the meal application map.
			mealObject = existData.getMealApplyBillMapping().get(oabillnum);
			firstSetDept(checkingDynamic, checkingBillModel, mealObject);
		}
		
		// 申请单必填(trip_sync_orderbill_isverify_mustinput)开启且找不到出差申请单时，不接收这条数据（网约车除外）
		if ((!TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput") && reqObject == null) && dailyObject == null && vehicleObject == null && mealObject == null) {

			// Reached when the must-input flag is off and no application bill matched. Without a
			// booker the method returns here, leaving the organisation fields as they are.
			if (checkingDynamic.get("sourcebookedid") == null) {
				logger.info("商旅集成,结算单没有出差申请单时,预订人为空.");
				return;
			} else {
				// 按预订人取部门
				logger.info("sourcebookedid = {}", checkingDynamic.get("sourcebookedid"));
				// Passing null makes firstSetDept resolve the department from sourcebookedid.
				firstSetDept(checkingDynamic, checkingBillModel, null);
			}
			
		} else if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput") && 
				!checkingDynamic.getDataEntityType().getName().equals("er_vehiclecheckingbill") && reqObject == null) {
			// When the must-input flag is on, the record is not a vehicle bill and no travel
			// request matched, the order is removed from both shared maps at this point.
			String orderNum = checkingBillModel.getOrderNum();
			existData.checkingbillDetailMapping.remove(orderNum);
			existData.allCheckingBillDynamicMapping.remove(orderNum);
		}

	}

	/**
	 *  分配了组织/部门
	 * @param checkingDynamic
	 * @param checkingBillModel
	 * @param dynamicObject 关联的申请单，为空时按预订人取组织
	 */
	private void firstSetDept(DynamicObject checkingDynamic, AbstractCheckingBillDetailModel checkingBillModel, DynamicObject dynamicObject) {

		// 先使用结算单模型传过来的部门、单位字段
		if (checkingBillModel.getSettledept() != null) {
			// Values from the model are applied first. The application-bill and booker paths below
			// only fill settledept and settlemain when these are still null.
			checkingDynamic.set("settledept", checkingBillModel.getSettledept());
		}
		if (checkingBillModel.getSettlemain() != null) {
			checkingDynamic.set("settlemain", checkingBillModel.getSettlemain());
		}

		//申请单不为空，就使用其中的组织
		if (null != dynamicObject) {
			// org and company are always taken from the application bill when one is given,
			// replacing any earlier values.
			checkingDynamic.set("org", dynamicObject.getDynamicObject("org"));//费用承担部门
			checkingDynamic.set("company", dynamicObject.getDynamicObject("company"));//费用承担公司
			// 结算单上没有值时，再使用申请单中的值
			if (checkingDynamic.get("settlemain") == null && null != dynamicObject) {
				// costcompany and costdept fill the accounting fields only when neither the model
				// nor an earlier step set them.
				checkingDynamic.set("settlemain", dynamicObject.get("costcompany"));// 核算主体
			}

			if (checkingDynamic.get("settledept") == null && null != dynamicObject) {
				checkingDynamic.set("settledept", dynamicObject.get("costdept"));// 费用承担部门
			}
		} else {
			//申请单为空，就使用预订人的组织和核算主体
			Long bookerId = null;

			// A basedata property may hold either a raw id or a loaded object, so the id is read
			// according to which one it holds.
			DynamicProperty bookerProp = checkingDynamic.getDynamicObjectType().getProperty("sourcebookedid");
			if (bookerProp instanceof BasedataProp) {
				if (checkingDynamic.get("sourcebookedid") instanceof Long) {
					bookerId = checkingDynamic.getLong("sourcebookedid");
				} else {
					bookerId = ErCommonUtils.getPk(checkingDynamic.getDynamicObject("sourcebookedid"));
				}
			} else {
				bookerId = checkingDynamic.getLong("sourcebookedid");
			}
			// A null booker id or unknown user gives no department, and the method returns without
			// setting org, company or the accounting fields.
			DynamicObject dept = getDept(bookerId);
			logger.info("商旅集成，订单费用承担部门 IS_MUST_SIGN dept：{}", dept);
			if (null == dept) {
				logger.info("商旅集成，订单费用承担部门为空");
				return;
			}
			checkingDynamic.set("org", dept);
			// 费用承担公司：根据 费用承担部门 组织 找相应的法人组织
			Map<String, Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(dept.getPkValue());
			if (null != companyfromOrg) {
				checkingDynamic.set("company", companyfromOrg.get("id"));
			}

			if (checkingDynamic.get("settledept") == null) {
				checkingDynamic.set("settledept", dept.getPkValue());
			}

			// The value is captured before the fallback below, so the write-back to the model
			// further down only happens when settlemain was already set before this step.
			Object settlemain = checkingDynamic.get("settlemain");
			if (settlemain == null) { // 核算主体
				// Derives the accounting organisation from the department id. The department
				// primary key must be a Long for this cast.
				Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long) (dept.getPkValue()), true);
				checkingDynamic.set("settlemain", accountId);
			}

			// XIECHENG供应商需要把已有的核算主体回写到结算单模型
			if (Supplier.XIECHENG.name().equalsIgnoreCase(checkingBillModel.getServer()) && settlemain != null) {
				// Writes the existing id back to the model as a string, whether it was stored as a
				// raw id or as a loaded object.
				if (settlemain instanceof Long) {
					checkingBillModel.setSettlemain(String.valueOf(settlemain));
				} else if (settlemain instanceof DynamicObject) {
					Long pk = ErCommonUtils.getPk(settlemain);
					if (pk != null) {
						checkingBillModel.setSettlemain(pk.toString());
					}
				}
			}

		}
	}

	/** 按操作类型，获取机票价格(机票价格、燃油费、保险费) */
	private BigDecimal getAmount(DynamicObject checkingDynamic) {

		// Null amounts count as zero.
		BigDecimal totalAmount = checkingDynamic.getBigDecimal("totalamount") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("totalamount");
		BigDecimal servicefee = checkingDynamic.getBigDecimal("servicefee") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("servicefee");
		BigDecimal assuranceamount = BigDecimal.ZERO;
		// assuranceamount is read only when the form has that property, so forms without it
		// subtract zero.
		if (checkingDynamic.getDynamicObjectType().getProperties().containsKey("assuranceamount")) {
			assuranceamount = checkingDynamic.getBigDecimal("assuranceamount");
		}
		// For "4": a total of 1000 with service fee 20, assurance 30 and airport tax 50 gives 900.
		// For "2": ticket 800 plus fuel 50 gives 850. For "6": ticket 800 minus personal fee 100
		// gives 700. Any other type gives total minus service fee minus assurance.
		if (checkingDynamic.get("operationtype").equals("4")) {
			BigDecimal airportprice = checkingDynamic.getBigDecimal("airportprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("airportprice");
			return totalAmount.subtract(servicefee).subtract(assuranceamount).subtract(airportprice);// 价格=总金额-服务费-保险费用-机场税费
		} else if (checkingDynamic.get("operationtype").equals("2")) {
			BigDecimal ticketprice = checkingDynamic.getBigDecimal("ticketprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("ticketprice");
			BigDecimal fuelprice = checkingDynamic.getBigDecimal("fuelprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("fuelprice");
			return ticketprice.add(fuelprice);// 价格=机票价格+机票燃油费
		} else if (checkingDynamic.get("operationtype").equals("6")) {
			BigDecimal ticketprice = checkingDynamic.getBigDecimal("ticketprice") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("ticketprice");
			BigDecimal personalfee = checkingDynamic.getBigDecimal("personalfee") == null ? BigDecimal.ZERO : checkingDynamic.getBigDecimal("personalfee");
			return ticketprice.subtract(personalfee);
		} else {
			return totalAmount.subtract(servicefee).subtract(assuranceamount);// 价格=总金额-服务费-保险费用
		}
	}

	/** 计算总的抵扣税额(进项税额) */
	private Object getTotalTax(DynamicObject orderDynamic) {

		// Either tax may be unset, and a null counts as zero in the sum.
		BigDecimal orderamounttax = orderDynamic.getBigDecimal("orderamounttax");// 票价抵扣税额
		BigDecimal serviceamounttax = orderDynamic.getBigDecimal("serviceamounttax");// 服务费抵扣税额
		if (orderamounttax == null) {
			orderamounttax = BigDecimal.ZERO;
		}
		if (serviceamounttax == null) {
			serviceamounttax = BigDecimal.ZERO;
		}
		return orderamounttax.add(serviceamounttax);
	}

	/** 业务对象自己的属性处理 */
	protected abstract void handleIndividrualData(AbstractCheckingBillDetailModel checkingBillModel, DynamicObject checkingDynamic);

	/** 生成数据到全局对账单中 */
	private void handleAllCheckingBill(DynamicObject checkingDetailDynamic, String orderNum) throws TripException {
		logger.info(String.format("商旅集成,结算单保存,orderNum:%s-->start", orderNum));
		if (allCheckDao == null) {
			allCheckDao = ErDaoFactory.getInstance("er_allcheckingbill");
		}

		// Reuses the all-checking record for this order when one exists. Otherwise a new empty one
		// is registered in the shared map.
		DynamicObject allCheckingbillDynamic = existData.allCheckingBillDynamicMapping.get(orderNum);

		if (allCheckingbillDynamic == null) {
			allCheckingbillDynamic = allCheckDao.getEmptyDynamicObject();

			existData.allCheckingBillDynamicMapping.put(orderNum, allCheckingbillDynamic);
		}

		DynamicObjectType dynamicObjectType = checkingDetailDynamic.getDynamicObjectType();
		String formID = dynamicObjectType.getName();

		// A record with no id, or id 0, takes the next preallocated id for its form. idIndexMap
		// must hold an index for formID, and idsMap's array must be long enough for that index.
		Long checkingDetailId = (Long) checkingDetailDynamic.getPkValue();
		if (checkingDetailId == null || checkingDetailId.longValue() == 0L) {
			// With index 0, the record takes idsMap[formID][0] and the stored index becomes 1, so
			// the next new record of the same form takes slot 1.
			int index = existData.idIndexMap.get(formID);

			Long id = existData.idsMap.get(formID)[index];

			existData.idIndexMap.put(formID, ++index);

			checkingDetailDynamic.set("id", id);
			checkingDetailId = id;
		}
		logger.info(String.format("商旅集成,结算单保存,checkingDetailId:%s-->in", checkingDetailId));

		DataEntityPropertyCollection orderProperties = dynamicObjectType.getProperties();
		DataEntityPropertyCollection allOrderProperties = allCheckingbillDynamic.getDynamicObjectType().getProperties();
		// Copies every detail property that also exists on the all-checking form. id is skipped so
		// the all-checking record keeps its own id.
		for (IDataEntityProperty orderProperty : orderProperties) {

			String orderPropName = orderProperty.getName();

			if ("id".equals(orderPropName) || allOrderProperties.get(orderPropName) == null) {
				continue;
			}

			Object tempValue = checkingDetailDynamic.get(orderPropName);
			allCheckingbillDynamic.set(orderPropName, tempValue);

		}
		// Records the source form and detail id so the all-checking row points back to the detail
		// record.
		allCheckingbillDynamic.set("checkingformid", formID);
		allCheckingbillDynamic.set("checkingid", checkingDetailId);
		logger.info(String.format("商旅集成,结算单保存,orderNum:%s-->end", orderNum));

	}

	private void handleOrderCurrency(DynamicObject orderDynamic) {
		String server = orderDynamic.getString("server");
		// The currency comes from the er_biz_info entry whose number matches the record's server,
		// loaded through the cache.
		DynamicObject erBizInfo = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "id, checkingcurrency", new QFilter("number", "=", server).toArray());
		// Falls back to id 1 when there is no such entry or its checkingcurrency has no primary
		// key.
		Long currencyId = erBizInfo == null ? Long.valueOf(1L) : ErCommonUtils.getPk(erBizInfo.getDynamicObject("checkingcurrency"));
		orderDynamic.set("currency", currencyId == null ? 1L : currencyId);
	}

	/**
	 * 获取申请人部门
	 */
	protected DynamicObject getDept(Long travelUserId) {
		// Returns null when the user map is null or empty. Otherwise it returns the map's "org"
		// entry.
		Map<String, Object> userMap = CommonServiceHelper.getUserMap(travelUserId);
		DynamicObject dept = null;
		if (userMap != null && userMap.size() > 0) {
			dept = (DynamicObject) userMap.get("org");
		}
		
		return dept;
	}

	/**
	 * 处理核算主体
	 */
	protected void handleAccountOrg(DynamicObject travelUser, DynamicObject orderDynamic) {

		// Both settledept and settlemain are filled only when no travel request matches oabillnum
		// and the field is still null. The user must resolve to a department, or dept.getPkValue()
		// throws.
		String oabillnum = orderDynamic.getString("oabillnum");
		DynamicObject reqObject = existData.getReqbillMapping().get(oabillnum);

		DynamicObject dept = getDept((Long) travelUser.getPkValue());

		if (reqObject == null && orderDynamic.get("settledept") == null) {
			orderDynamic.set("settledept", dept.getPkValue());
		}

		if (reqObject == null && orderDynamic.get("settlemain") == null) {// 核算主体
			Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long) (dept.getPkValue()), true);
			orderDynamic.set("settlemain", accountId);
		}
	}

	/**
	 * 网约车结算单对应的网约车订单状态为F时返回false，其余情况返回true
	 *
	 * @param checkingDynamic 单据
	 * @return
	 */
	private boolean judgeOrder(DynamicObject checkingDynamic) {
		// Records that are not er_vehiclecheckingbill return true at once. Vehicle records go on
		// to check the linked vehicle order's status.
		DynamicObjectType dynamicObjectType = checkingDynamic.getDynamicObjectType();
		String formID = dynamicObjectType.getName();

		if (StringUtils.isNotEmpty(formID) && !"er_vehiclecheckingbill".equalsIgnoreCase(formID)) {
			return true;
		}

		Map<String, DynamicObject> allOrders = existData.allOrderBillMapping;
		DynamicObject allOrder = allOrders.get(checkingDynamic.getString("ordernum"));
		if (allOrder == null) {
			return true;
		}

		// Reads orderid from the all-order row. It then loads the vehicle order, and any missing
		// row along the way yields true.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("er_allorderbill", "orderid,ordernum", new QFilter[] {new QFilter("id", "=", allOrder.getPkValue())});
		if (dynamicObject == null) {
			return true;
		}

		DynamicObject vehicleBill = QueryServiceHelper.queryOne("er_vehiclebill", "orderstatus,id", new QFilter[] {new QFilter("id", "=", dynamicObject.getLong("orderid"))});
		if (vehicleBill == null) {
			return true;
		}

		String orderStatus = vehicleBill.getString("orderstatus");
		// Only status F, compared ignoring case, yields false.
		if (VehicleOrderModel.OrderStatus.F.getKey().equalsIgnoreCase(orderStatus)) {
			return false;
		}

		return true;
	}

}
