/*
 * Checks the expense lines of trip reimbursement bills against the trip standard control settings
 * of each bill's company. For each bill, validate first decides whether control is on, using a
 * company system parameter, an extension service result and expansion plugins. Only when control
 * is on does it read the vehicle and general control levels and pass the trip entries to
 * tripStdValidator. That method walks every detail row of every trip entry: vehicle rows with a
 * nonzero amount must have a seat grade. Rows flagged as over standard get a fatal error under
 * strict control, or an error under description control when no over-standard description is
 * given; strictControl and descControl use the vehicle level for vehicle items and the general
 * level for the rest.
 */
package kd.fi.er.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.fi.er.business.expand.ErExpandServiceFacade;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.business.servicehelper.DailyBillServiceHelper;
import kd.fi.er.business.tripstd.service.IErTripStdControlService;
import kd.fi.er.business.utils.SystemParamterUtil;
import kd.fi.er.business.utils.TripStandardCheckUtil;
import kd.fi.er.common.ControlMethodEnum;

import org.apache.commons.lang.StringUtils;

/**
 * 差旅报销差旅标准校验
 */
public class TripStandardValidator extends AbstractValidator {

	private static Log logger = LogFactory.getLog(TripStandardValidator.class);

	private static String EXPENSE_ITEM_ACCOMMODATION = "5";

	private static String EXPENSE_ITEM_SUBSIDY = "1";

	/**
	 * Expense item attribute codes treated as vehicle items; both the seat-grade rule and the
	 * choice between the two control levels read this array.
	 */
	private static final String[] VEHIC_ATTRIBUTE = {"2","4","7"};

	@Override
	public void validate() {

		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject dynamicObject = dataEntity.getDataEntity();

			// The company id comes from the bill's company field and is the key for every system
			// parameter read below.
			Long companyId = Long.valueOf(((DynamicObject)dataEntity.getValue("company")).getPkValue().toString());

			Object invokeExtService = ErExpandServiceFacade.get().invokeExtService(
					"ext.service.er.enableTripStandCtrl", "enableTripStandCtrl",
					new Object[] { dynamicObject }, new Class[] { DynamicObject.class });

			Boolean isControl = SystemParamterUtil.isEnableTripStandard(companyId);

			// The service result replaces the system parameter unless it is the string "-1", and
			// it is then cast to Boolean.
			if (!"-1".equals(invokeExtService)) {
				isControl = (Boolean) invokeExtService;
			}

			// 扩展点插件可关闭差旅标准控制
			List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_TRIPSTANDARDCTL, new Object[] {dynamicObject});
			// Only a FALSE result changes the flag, so any one plugin can switch control off but
			// none can switch it on: a parameter of true with plugin results true and false ends
			// as false.
			for (Object item : result) {
				if (Boolean.FALSE.equals(item)) {
					isControl = (Boolean)item;
				}
			}

			if (isControl) {

				// Both levels are read only when control is on; they are compared with
				// ControlMethodEnum values to choose the kind of check.
				String tripStandardControlMethod = SystemParamterUtil.getTripStandardControlLevel(companyId).getValue();
				String vehicleConType = SystemParamterUtil.getVehicleStdControlLevel(companyId).getValue();

				logger.info(String.format("\u662f\u5426\u5f00\u542f\u63a7\u5236\uff1a%s,\u4ea4\u901a\u5de5\u5177\u63a7\u5236\u65b9\u5f0f\uff1a%s,\u5dee\u65c5\u6807\u51c6\u63a7\u5236\u65b9\u5f0f\uff1a%s", isControl, vehicleConType, tripStandardControlMethod));

				DynamicObjectCollection tripEntrys = dynamicObject.getDynamicObjectCollection("tripentry");

				tripStdValidator(dataEntity, tripStandardControlMethod, vehicleConType, tripEntrys);
			}
		}
	}

	/**
	 * 出差超标控制校验
	 * 
	 * @param dataEntity
	 * @param tripStandardControlMethod
	 * @param vehicleConType
	 * @param tripEntrys
	 */
	private void tripStdValidator(ExtendedDataEntity dataEntity, String tripStandardControlMethod, String vehicleConType, DynamicObjectCollection tripEntrys) {
		for (int tripIndex = 0; tripIndex < tripEntrys.size(); tripIndex++) {
			DynamicObjectCollection entrys = tripEntrys.get(tripIndex).getDynamicObjectCollection("entryentity");
			for (int detailIndex = 0; detailIndex < entrys.size(); detailIndex++) {
				// 明细分录
				DynamicObject entry = entrys.get(detailIndex);
				// 费用项目
				DynamicObject expenseItem = entry.getDynamicObject("expenseitem");
				if (null == expenseItem) {
					continue;
				}
				// New-style bills name only the detail row, while older ones name both the trip
				// and the row; both indexes are shown 1-based, so trip index 0 and detail index 2
				// pass 1 and 3.
				String noticeCoordinate;
				if (DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())) {
					noticeCoordinate = ResManager.loadKDString("\u7b2c%s\u884c\u660e\u7ec6", "TripStandardValidator_13",
							"fi-er-opplugin", new Object[] { detailIndex + 1 });
				} else {
					noticeCoordinate = ResManager.loadKDString("\u7b2c%s\u6bb5\u884c\u7a0b\uff0c\u7b2c%d\u884c\u660e\u7ec6", "TripStandardValidator_20",
							"fi-er-opplugin", new Object[] { tripIndex + 1, detailIndex + 1 });
				}

				// 交通工具且有控制时，金额不为零则座次等级必填
				if(Arrays.asList(VEHIC_ATTRIBUTE).contains(expenseItem.getString("attribute"))
						&& !ControlMethodEnum.NO_CONTROL.getValue().equals(vehicleConType)){
					// compareTo is used so that an amount such as 0.00 also counts as zero and
					// needs no seat grade.
					BigDecimal amount = entry.getBigDecimal("orientryamount");
					if (amount != null && amount.compareTo(BigDecimal.ZERO) != 0
							&& !checkMustInputIsFill(dataEntity, entry, noticeCoordinate, "mulseatgrade")) {
						// A row missing its seat grade gets only that message and skips the
						// over-standard checks.
						continue;
					}
				}

				// The over-standard flag is compared with the string "1"; rows with any other
				// value get no control messages.
				if("1".equals(entry.get("isover"))){

					// 严格控制
					if (strictControl(expenseItem, vehicleConType, tripStandardControlMethod)) {

						// When TripStandardCheckUtil.checkTripArea returns true for the row, a
						// plain error about the trip area replaces the fatal over-standard one.
						if (TripStandardCheckUtil.checkTripArea(entry)) {
							addErrorMessage(dataEntity, noticeCoordinate + String
									.format(ResManager.loadKDString("\u51fa\u5dee\u5730\u57df\u4e3a\u7a7a\u3002", "TripStandardValidator_17", "fi-er-opplugin", new Object[0])));
						} else {
							addFatalErrorMessage(dataEntity, noticeCoordinate + expenseItem.getLocaleString("name").getLocaleValue()
									+ String.format(
											ResManager.loadKDString("\u5df2\u8d85\u6807\uff0c\u4e0d\u5141\u8bb8\u63d0\u4ea4\u3002", "TripStandardValidator_12", "fi-er-opplugin", new Object[0])));
						}
					} else if (descControl(expenseItem, vehicleConType, tripStandardControlMethod)) {
						// 说明超标控制
						if (StringUtils.isBlank(entry.getString("overdesc"))) {
							// Reached only when the over-standard description is blank; a filled
							// description leaves the row without a message.
							if (TripStandardCheckUtil.checkTripArea(entry)) {
								addErrorMessage(dataEntity,
										noticeCoordinate + String.format(ResManager.loadKDString("\u51fa\u5dee\u5730\u57df\u4e3a\u7a7a\u3002", "TripStandardValidator_17", "fi-er-opplugin", new Object[0])));
							} else {
								addErrorMessage(dataEntity, noticeCoordinate + expenseItem.getLocaleString("name").getLocaleValue()
										+ String.format(ResManager.loadKDString("\u5df2\u8d85\u6807\uff0c\u8bf7\u586b\u5199\u8d85\u6807\u8bf4\u660e\u3002", "TripStandardValidator_16", "fi-er-opplugin", new Object[0])));
							}
						}
					}
				}

			}
		}
	}

	/**
	 * 是否需要超标原因
	 * 
	 * @param expenseItem
	 * @param vehicleConType
	 * @param tripStandardControlMethod
	 * @return
	 */
	private boolean descControl(DynamicObject expenseItem, String vehicleConType, String tripStandardControlMethod) {
		if (vehicleAttible(expenseItem)) {
			return ControlMethodEnum.DESC_CONTROL.getValue().equals(vehicleConType);
		} else {
			return ControlMethodEnum.DESC_CONTROL.getValue().equals(tripStandardControlMethod);
		}
	}

	/**
	 * 是否严格控制
	 * 
	 * @param expenseItem
	 * @param vehicleConType
	 * @param tripStandardControlMethod
	 * @return
	 */
	private boolean strictControl(DynamicObject expenseItem, String vehicleConType, String tripStandardControlMethod) {
		if (vehicleAttible(expenseItem)) {
			return ControlMethodEnum.STRICT_CONTROL.getValue().equals(vehicleConType);
		} else {
			return ControlMethodEnum.STRICT_CONTROL.getValue().equals(tripStandardControlMethod);
		}
	}

	/**
	 * 校验必填字段是否都填了
	 * 
	 * @param dataEntity
	 * @param entryEntity
	 * @param noticeCoordinate
	 * @param propers
	 * @return
	 */
	private boolean checkMustInputIsFill(ExtendedDataEntity dataEntity, DynamicObject entryEntity, String noticeCoordinate, String... propers) {
		// Checks every listed property without stopping and returns false if any of them is
		// unfilled.
		boolean isFill = true;
		for (String pro : propers) {
			Object value = entryEntity.get(pro);
			boolean isNull = false;
			// Null, an empty collection and an empty string count as unfilled; any other non-null
			// value counts as filled.
			if (value == null) {
				isNull = true;
			} else {
				if (value instanceof Collection) {
					isNull = ((Collection) value).isEmpty();
				} else if (value instanceof String) {
					isNull = StringUtils.isEmpty(value.toString());
				}
			}
			if (isNull) {
				// The message uses the property's localized display name, with the row coordinate
				// in front of it.
				String localName = entryEntity.getDynamicObjectType().getProperty(pro).getDisplayName().getLocaleValue();
				addErrorMessage(dataEntity, String.format("%1$s%2$s%3$s", noticeCoordinate, localName,
						ResManager.loadKDString("\u4e0d\u80fd\u4e3a\u7a7a\u3002", "TripStandardValidator_15", "fi-er-opplugin", new Object[0])));
			}
			// Once a property is unfilled, the result stays false for the rest of the loop.
			if (isFill) {
				isFill = isFill && !isNull;
			}
		}
		return isFill;
	}

	/**
	 * 已废弃，不执行任何校验
	 * 
	 * @param conService
	 * @param dataEntity
	 * @param companyId
	 * @param isControl
	 * @param userId
	 * @param trippartneraccstdtype
	 * @param tripStandardControlMethod
	 * @param vehicleConType
	 * @param tripEntrys
	 */
	@Deprecated
	protected void cardTripReimValidator(IErTripStdControlService conService, ExtendedDataEntity dataEntity, Long companyId, Boolean isControl,
			Long userId, String trippartneraccstdtype, String tripStandardControlMethod, String vehicleConType, DynamicObjectCollection tripEntrys) {

	}

	/**
	 * 是否为交通工具
	 * 
	 * @param expenseItem
	 * @return
	 */
	private boolean vehicleAttible(DynamicObject expenseItem) {
		// A null or unlisted attribute is not a vehicle item, since contains compares with equals.
		return Arrays.asList(VEHIC_ATTRIBUTE).contains(expenseItem.getString("attribute"));
	}

	/**
	 * 必填校验
	 * 
	 * @param tripEntry
	 * @param dataEntity
	 * @return
	 */
	private boolean checkMustInput(DynamicObject tripEntry, ExtendedDataEntity dataEntity) {
		// Adds a message naming the destination when the trip entry has no area, but returns true
		// either way, so callers cannot branch on it.
		if (tripEntry.get("tripentryarea") == null) {
			DynamicObject to = tripEntry.getDynamicObject("to");
			String toName = null;
			if (to != null) {
				toName = to.getLocaleString("name").getLocaleValue();
			}
			addErrorMessage(dataEntity, String.format(ResManager.loadKDString("\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u7ef4\u62a4%s\u5bf9\u5e94\u7684\u51fa\u5dee\u5730\u57df", "TripStandardValidator_0", "fi-er-opplugin", new Object[0]),
					toName));
		}
		return true;
	}

	/***
	 * 添加带行程序号的错误信息
	 * 
	 * @param dataEntity
	 * @param tripIndex
	 * @param errorMessage
	 */
	private void addErrorMessage(ExtendedDataEntity dataEntity, int tripIndex, String errorMessage) {

		// Only old-style bills get the trip prefix, and tripIndex is inserted as passed, with no
		// 1-based adjustment; new-style bills get the message unchanged.
		if (!DailyBillServiceHelper.isNewTripReim(dataEntity.getDataEntity())) {
			errorMessage = String.format("%1$s%2$s%3$s", ResManager.loadKDString("\u7b2c", "TripStandardValidator_11", "fi-er-opplugin", new Object[0]), tripIndex,
					ResManager.loadKDString("\u6bb5\u884c\u7a0b, ", "TripStandardValidator_10", "fi-er-opplugin", new Object[0]), errorMessage);
		}
		addErrorMessage(dataEntity, errorMessage);
	}

}
