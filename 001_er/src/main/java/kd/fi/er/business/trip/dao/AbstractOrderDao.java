/*
 * Turns a travel supplier's order model into an order bill record and mirrors it into an
 * all-orders summary record. The shared existData cache supplies the record: the one stored for
 * that entity and order number is reused, otherwise an empty one is created and stored. The record
 * then gets its fields, currency, subclass data, department and company links, in that order.
 * setExistDataModel must be called before generateData, because every step reads existData. The
 * two DAOs are created on first use and kept in fields.
 */
package kd.fi.er.business.trip.dao;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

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
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.CommonServiceHelper;
import kd.fi.er.business.servicehelper.CoreBaseBillServiceHelper;
import kd.fi.er.business.trip.annotation.KDTripEntity;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.business.trip.model.AbstractOrderModel;
import kd.fi.er.business.trip.model.ExistDataModel;
import kd.fi.er.business.trip.model.IDataModel;
import kd.fi.er.business.trip.model.OrderExistDataModel;
import kd.fi.er.business.trip.supplier.ctrip.invoke.convert.ConvertUtil;
import kd.fi.er.business.trip.util.TripCommonUtil;
import kd.fi.er.business.trip.util.TripFieldSetValueUtil;
import kd.fi.er.business.trip.util.TripSyncConfigUtil;
import kd.fi.er.business.trip.util.order.TripGetOrderTripIdUtil;
import kd.fi.er.business.utils.ErCommonUtils;

import org.apache.commons.lang.StringUtils;

/**
 * 对于来自于订单的数据，都会生成相应的单据数据
 */
public abstract class AbstractOrderDao implements IDataHandleDao {
	
	private static final Log logger = LogFactory.getLog(AbstractOrderDao.class);
	
	/**
	 * Created on the first generateData call from that model's KDTripEntity name and reused by
	 * every later call on this instance.
	 */
	private IErDao erDao = null;
	private IErDao allOrderdao = null;
	/**
	 * Shared cache of existing order records, application bills and summary records, read and
	 * filled by every method here.
	 */
	protected OrderExistDataModel existData;
	
	@Override
	public void setExistDataModel(ExistDataModel existData) {
		// The cast throws ClassCastException for any other ExistDataModel subtype.
		this.existData = (OrderExistDataModel)existData;
	}
	
	@Override
	public void generateData(IDataModel dataModel) throws TripException {
		// A null model adds nothing to the cache.
		if (dataModel == null) {
			return;
		}
		AbstractOrderModel orderModel = (AbstractOrderModel)dataModel;
		Class<?> orderModelClass = orderModel.getClass();
		// The annotation's name selects both the DAO and the cache bucket; a model class without
		// it makes entityName.name() throw NullPointerException.
		KDTripEntity entityName = orderModelClass.getAnnotation(KDTripEntity.class);
		String orderNum = orderModel.getOrderNum();
		if (erDao == null) {
			erDao = ErDaoFactory.getInstance(entityName.name());
		}
		// Per-entity bucket of order records keyed by order number.
		Map<String, DynamicObject> existOrderMapping = (Map) existData.getOrderMapping().get(entityName.name());
		DynamicObject orderDynamic = null;
		/* 赋值不变属性 -- 开始 */
		BigDecimal totalamount = BigDecimal.ZERO;
		BigDecimal servicefee = BigDecimal.ZERO;
		BigDecimal dealamount = BigDecimal.ZERO;
		/* 赋值不变属性 -- 结束 */
		if (existOrderMapping != null) {
			orderDynamic = existOrderMapping.get(orderNum);
			if (null != orderDynamic) {
				// 已存在的订单，记录原金额字段
				orderModel.setExistOrder(Boolean.TRUE);
				totalamount = orderDynamic.getBigDecimal("totalamount");
				if (orderDynamic.containsProperty("servicefee"))
					servicefee = orderDynamic.getBigDecimal("servicefee");
				if (orderDynamic.containsProperty("dealamount"))
					dealamount = orderDynamic.getBigDecimal("dealamount");
			}
		} else {
			// Registering the new bucket lets later calls for the same entity find it and the
			// orders added to it.
			existOrderMapping = new HashMap<>();
			existData.getOrderMapping().put(entityName.name(), existOrderMapping);
		}
		Date now = new Date();
		String userId = RequestContext.get().getUserId();
		// A new record goes into the bucket at once, so a second model with the same order number
		// in this sync updates it instead of creating another. It gets status "A", while an
		// existing record keeps a non-blank status.
		if (orderDynamic == null) {
			orderDynamic = erDao.getEmptyDynamicObject();
			orderModel.setCreator(userId);
			orderModel.setCreateTime(now);
			existOrderMapping.put(orderNum, orderDynamic);

			// 报销单 setReimbursestatus 待报销
			if (orderDynamic.containsProperty("reimbursestatus"))
				orderDynamic.set("reimbursestatus", "A");
		} else {
			// 报销单 setReimbursestatus 待报销
			if (orderDynamic.containsProperty("reimbursestatus")
					&& StringUtils.isBlank(orderDynamic.getString("reimbursestatus")))
				orderDynamic.set("reimbursestatus", "A");
		}
		orderModel.setModifier(userId);
		orderModel.setModifyTime(now);
		// Creator and modifier are set on the model first so this copy carries them; the explicit
		// sets below then win for their properties.
		TripFieldSetValueUtil.getInstance().HandleAllClassField(orderDynamic, orderModel, orderModelClass);

		logger.info("商旅集成，订单费用承担部门2：{}", orderDynamic.getString("expcommitdepnum"));
		// 业务/非业务赋值
		if (null != orderModel.getOrderNatrue()) {
			orderDynamic.set("isbusiness", orderModel.getOrderNatrue().getKey());
		}
		// 产品赋值
		if (null != orderModel.getProductType()) {
			orderDynamic.set("producttype", orderModel.getProductType().getKey());
		}
		// 订单操作类型

		if (null != orderModel.getOperationType() && null != orderModel.getOperationType().getKey()) {
			orderDynamic.set("operationtype", orderModel.getOperationType().getKey());
		}
		// 订单出账类型
		if (null != orderModel.getOrderType() && null != orderModel.getOrderType().getKey()) {
			orderDynamic.set("ordertype", orderModel.getOrderType().getKey());
		}
		logger.info("商旅集成，订单费用承担部门3：{}", orderDynamic.getString("expcommitdepnum"));
		// 是否允许抵扣
		if (orderDynamic.containsProperty("isdeductible")) {
			// Deductibility comes from invoice settings for the supplier server and operation
			// type; a missing "isdeductible" entry gives Boolean.valueOf(null), which is false.
			Map<String, String> invoiceSetMap = TripCommonUtil.getInvoiceInfoByOperation(orderModel.getServer(),
					orderModel.getOperationType().getKey());
			orderDynamic.set("isdeductible", Boolean.valueOf(invoiceSetMap.get("isdeductible")));
		}
		// 是否开票，按产品类型赋默认值
		if (orderDynamic.containsProperty("needbilling")) {
            // The product type is read back from the record after being set above: "1" gives true,
            // "2" gives false, any other value leaves needbilling as it was.
            String producttype_value = orderDynamic.getString("producttype");

            if ("1".equals(producttype_value)) {
                orderDynamic.set("needbilling", true);
            } else if ("2".equals(producttype_value)) {
                orderDynamic.set("needbilling", false);
            }
        }

		// 若改签后同步订单详情过来的金额是初始值，
		// 金额不应该被覆盖，而是直接置回改签前原始金额
		if (BigDecimal.ZERO.compareTo(totalamount) != 0 
				&& orderModel.getTotalAmount().compareTo(ConvertUtil.getOrderAmountInit()) == 0) {
			orderDynamic.set("totalamount", totalamount);
			if (orderDynamic.containsProperty("servicefee"))
				orderDynamic.set("servicefee", servicefee);
			if (orderDynamic.containsProperty("dealamount"))
				orderDynamic.set("dealamount", dealamount);
		}
		// The summary is filled last so it copies the final values, including those set by the
		// subclass and the department lookup.
		handleOrderCurrency(orderDynamic);
		handleIndividrualData(orderModel, orderDynamic);
		handleReqbillRelectedField(orderDynamic, orderModel, entityName);
		
		// 处理总表数据
		handleAllOrder(orderDynamic, orderModel, orderNum);
	}
	
	protected abstract void handleIndividrualData(AbstractOrderModel orderModel, DynamicObject orderDynamic);
	
	
	
	/**
	 * Tries, in order, the travel request (which also sets tripid), the daily application, then
	 * the vehicle or meal application for those two entities; the first match sets departments and
	 * ends the method. With no match, the must-input flag throws for other entities; otherwise
	 * departments come from the booker. A blank application number goes straight to that fallback.
	 */
	private void handleReqbillRelectedField(DynamicObject orderDynamic, AbstractOrderModel orderModel, KDTripEntity entityName) throws TripException {
		String oabillnum = orderModel.getOaBillNum();
		DynamicObject reqObject = null;
		if (null != oabillnum && !oabillnum.trim().isEmpty()) {
			reqObject = existData.getReqbillMapping().get(oabillnum);
			if (reqObject != null) {
				firstSetDept(orderDynamic, orderModel, reqObject);
				// 赋值出差申请单表体id
				Object tripPK = TripGetOrderTripIdUtil.getOrderTripId(entityName.name(), orderDynamic,
						reqObject.getDynamicObjectCollection("tripentry"));
				orderDynamic.set("tripid", tripPK);
				return;
			}
		}
		
		DynamicObject dailyObject = null;
		if (null != oabillnum && !oabillnum.trim().isEmpty() && reqObject == null) {
			dailyObject = existData.getDailyApplybillMapping().get(oabillnum);
			// A matching daily application sets the department and ends the lookup; otherwise the
			// lookup continues below.
			if (dailyObject != null) {
				firstSetDept(orderDynamic, orderModel, dailyObject);
				return;
			}
		}
		DynamicObject vehicleObject = null;
		if (entityName.name().equals("er_vehiclebill") && null != oabillnum && !oabillnum.trim().isEmpty()) {
			vehicleObject = existData.getDailyVehicleBillMapping().get(oabillnum);
			if (vehicleObject != null) {
				firstSetDept(orderDynamic, orderModel, vehicleObject);
				return;
			}
		} else if (entityName.name().equals("er_mealbill") && null != oabillnum && !oabillnum.trim().isEmpty()) {
			DynamicObject mealapplication = existData.getMealApplyBillMapping().get(oabillnum);
			if (mealapplication != null) {
				firstSetDept(orderDynamic, orderModel, mealapplication);
				return;
			}
		}
		

		// 如果在出差申请单中未取到订单账单依附的话，先尝试从日常出行申请单中获取，如果也未获取到，再抛异常。
		
		if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput") && !entityName.name().equals("er_vehiclebill") && !entityName.name().equals("er_mealbill")) {
			if (TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput")) {
				throw new TripException(String.format("%1$s%2$s", ResManager.loadKDString("没有匹配的申请单：", "AbstractOrderDao_0", "fi-er-business", new Object[0]), oabillnum));
			}
		} else {
			// Without a booker there is no department to derive, so the record is left as is.
			if(orderDynamic.get("sourcebookedid") == null) {
				logger.info("商旅集成,订单没有出差申请单时,预订人为空.");
				return;
			} 
			firstSetDept(orderDynamic, orderModel, null);	
			return;
		}
	}

	/**
	 * Expense department and company given on the model are set first. A source bill then supplies
	 * the booking department and company, and fills expense fields only where still null. With a
	 * null source, the same fields come from the booker's department.
	 */
	private void firstSetDept(DynamicObject orderDynamic, AbstractOrderModel orderModel, DynamicObject dynamicObject) {
		if(orderModel.getExpcommitdepnumDym() != null) {
			orderDynamic.set("expcommitdepnum", orderModel.getExpcommitdepnumDym());
		}
		
		if(orderModel.getExpcommitcomnumDym() != null) {
			orderDynamic.set("expcommitcomnum", orderModel.getExpcommitcomnumDym());
		}
		
		if(null != dynamicObject) {
			orderDynamic.set("bookeddept", dynamicObject.getDynamicObject("org"));
			// 下单公司
			if (orderDynamic.containsProperty("company")) {
				orderDynamic.set("company", dynamicObject.getDynamicObject("company"));
			}
			if (orderDynamic.getDynamicObjectType().getProperties().containsKey("bookedcompany")) { 
				orderDynamic.set("bookedcompany", dynamicObject.getDynamicObject("company"));
			}
			if (orderDynamic.get("expcommitcomnum") == null && null != dynamicObject) {//费用承担公司
    			orderDynamic.set("expcommitcomnum", dynamicObject.get("costcompany"));
    		}
			if (orderDynamic.get("expcommitdepnum") == null && null != dynamicObject) {//费用承担部门
				orderDynamic.set("expcommitdepnum", dynamicObject.get("costdept"));
			}
		}else {
			Long bookerId = null;
			// A basedata booker property may hold either a Long or an object whose primary key is
			// taken; any other property is read as a plain long.
			DynamicProperty bookerProp = orderDynamic.getDynamicObjectType().getProperty("sourcebookedid");
			if (bookerProp instanceof BasedataProp) {

				if (orderDynamic.get("sourcebookedid") instanceof Long) {
					bookerId = orderDynamic.getLong("sourcebookedid");
				} else {
					bookerId = ErCommonUtils.getPk(orderDynamic.getDynamicObject("sourcebookedid"));
				}
			} else {
				bookerId =  orderDynamic.getLong("sourcebookedid");
			}
			logger.info("商旅集成，订单费用承担公司 IS_MUST_SIGN sourcebookedid：{}", bookerId);
			// A booker whose user map is empty yields null, and then none of the department or
			// company fields are set.
			DynamicObject dept = getDept(bookerId);
			logger.info("商旅集成，订单费用承担部门 IS_MUST_SIGN dept：{}", dept);
			// 部门
			
			if(null == dept) {
				logger.info("商旅集成，订单费用承担部门为空");
				return;
			}
			orderDynamic.set("bookeddept", dept);
			// 下单公司
			Map<String,Object> companyfromOrg = OrgUnitServiceHelper.getCompanyfromOrg(dept.getPkValue());
			logger.info("商旅集成,部门所属公司数据:{}",companyfromOrg);
			if(null != companyfromOrg) {
				if (orderDynamic.containsProperty("company")) {
					orderDynamic.set("company", companyfromOrg.get("id"));
				}
				if (orderDynamic.getDynamicObjectType().getProperties().containsKey("bookedcompany")) { 
					orderDynamic.set("bookedcompany", companyfromOrg.get("id"));
				}
			}
    		if (orderDynamic.get("expcommitdepnum") == null) {//费用承担部门
    			orderDynamic.set("expcommitdepnum", dept);
    		}
    		if (orderDynamic.get("expcommitcomnum") == null) {
    			// The expense company is the department's accounting org, loaded from cache as
    			// bos_org; a null id leaves the field null.
    			Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long)dept.getPkValue(), true);
    			if (null != accountId) {
    				DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bos_org");
    				orderDynamic.set("expcommitcomnum", account);//费用承担公司
    			}
    		}
		}
	}
	
	/**
	 * The currency is the checkingcurrency of the er_biz_info row whose number equals the record's
	 * server value.
	 */
	private void handleOrderCurrency(DynamicObject orderDynamic) {
		String server = orderDynamic.getString("server");
		DynamicObject erBizInfo = BusinessDataServiceHelper.loadSingleFromCache("er_biz_info", "id, checkingcurrency", 
				new QFilter("number", "=", server).toArray());
		DynamicObject currency = erBizInfo.getDynamicObject("checkingcurrency");
		orderDynamic.set("currency", currency);
	}
	
	/**
	 * Summary records live in one map keyed by order number alone, shared by all entities.
	 */
	private void handleAllOrder(DynamicObject orderDynamic, AbstractOrderModel orderModel, String orderNum) {
		if (allOrderdao == null) {
			allOrderdao = ErDaoFactory.getInstance("er_allorderbill");
		}
		DynamicObject allOrderDynamic = existData.getAllOrderMapping().get(orderNum);
		if (allOrderDynamic == null) {
			allOrderDynamic = allOrderdao.getEmptyDynamicObject();
			existData.getAllOrderMapping().put(orderNum, allOrderDynamic);
		}
		DynamicObjectType dynamicObjectType = orderDynamic.getDynamicObjectType();
		String tableName = dynamicObjectType.getAlias();
		Long orderId =  (Long)orderDynamic.getPkValue();
		// An unsaved record gets a generated id now, so the summary's orderid matches the detail's
		// primary key before either is saved.
		if (orderId == null || orderId.longValue() == 0L) {
			// 先生成id赋值到订单明细，保证总表与明细表主键一致
			Long id = DBServiceHelper.genLongIds(tableName,1)[0];
			orderDynamic.set("id",id);
			orderId = id;
		}
		String formID = dynamicObjectType.getName();
		DataEntityPropertyCollection orderProperties = dynamicObjectType.getProperties();
		DataEntityPropertyCollection allOrderProperties = allOrderDynamic.getDynamicObjectType().getProperties();
		// Every summary property that the order also has is copied, except id, so the summary
		// keeps its own key; summary-only properties are untouched.
		for (IDataEntityProperty orderProperty : allOrderProperties) {
			String orderPropName = orderProperty.getName();
			if (!"id".equals(orderPropName) && orderProperties.get(orderPropName) != null)
				allOrderDynamic.set(orderPropName, orderDynamic.get(orderPropName));
		}
		allOrderDynamic.set("orderformid", formID);
		allOrderDynamic.set("orderid", orderId);
		logger.info(("当前订单总表数据ID:" + allOrderDynamic.getPkValue()));
		String oabillnum = orderModel.getOaBillNum();
		// Daily vehicle bills are loaded from the database with each call; only the first match
		// counts, and billstatus "E" maps to the approved text, any other status to the
		// not-approved text.
		DynamicObject[] vehicleBill = BusinessDataServiceHelper.load("er_dailyvehiclebill", "id,billstatus", 
				new QFilter[] { new QFilter("billno", "=", oabillnum) });
		if (vehicleBill != null && vehicleBill.length > 0) {
			DynamicObject dynamicObject = vehicleBill[0];
			allOrderDynamic.set("billauditstatus", "E".equals(dynamicObject.get("billstatus")) ? ResManager.loadKDString("审核通过", "AbstractOrderDao_1", "fi-er-business", new Object[0]) : ResManager.loadKDString("审核未通过", "AbstractOrderDao_2", "fi-er-business", new Object[0]));
		}
		// 部门：优先取出差申请单的部门，否则取预订人所在部门
		DynamicObject reqObject = existData.getReqbillMapping().get(oabillnum);
		if (reqObject != null) {
			allOrderDynamic.set("dept", reqObject.get("org"));
		} else if (!TripSyncConfigUtil.getBoolean("trip_sync_orderbill_isverify_mustinput") && reqObject == null) {
			DynamicObject dept = getDept(ErCommonUtils.getPk(orderDynamic.get("sourcebookedid")));
			allOrderDynamic.set("dept", dept);
		}
	}
	
	/**
	 * Department comes from the "org" entry of the user map; a null or empty map returns null.
	 */
	protected DynamicObject getDept(Long travelUserPkValue) {
		Map<String, Object> userMap = CommonServiceHelper.getUserMap(travelUserPkValue);
		// 部门
		if (userMap != null && userMap.size() > 0) {
			DynamicObject dept = (DynamicObject) userMap.get("org");
			return dept;
		}
		return null;
	}
	
	/**
	 * For subclasses: when the order's application number matches no travel request, the
	 * traveller's department and its accounting org fill only expense fields still null. For
	 * example, a null expense company and a department with an accounting org get that org.
	 */
	protected void handleAccountOrg(DynamicObject travelUser, DynamicObject orderDynamic) {
		String oabillnum = orderDynamic.getString("oabillnum");
		DynamicObject reqObject = existData.getReqbillMapping().get(oabillnum);
		DynamicObject dept = getDept((Long)travelUser.getPkValue());
		logger.info("商旅集成费用承担部门 handleAccountOrg：{}", orderDynamic.get("expcommitdepnum"));
		logger.info("商旅集成费用承担公司 handleAccountOrg：{}", orderDynamic.get("expcommitcomnum"));
		// 费用承担部门
		if (reqObject == null && orderDynamic.get("expcommitdepnum") == null) {
			if(dept != null) {
				logger.info("商旅集成，没有出差申请单，且费用承担部门为空，则优先取乘机人所在部门 {}",orderDynamic.get("expcommitdepnum"));
				orderDynamic.set("expcommitdepnum", dept);
			}
		}
		// 费用承担公司
		if (reqObject == null && orderDynamic.get("expcommitcomnum") == null && dept != null) {
			Long accountId = CoreBaseBillServiceHelper.getAccountOrgId((Long)dept.getPkValue(), true);
			logger.info("商旅集成，没有出差申请单，且费用承担公司为空，则优先取乘机人所在部门核算主体 {}",orderDynamic.get("expcommitcomnum"));
			if (null != accountId) {
				DynamicObject account = BusinessDataServiceHelper.loadSingleFromCache(accountId, "bos_org");
				orderDynamic.set("expcommitcomnum", account);
			}
		}
	}
}
