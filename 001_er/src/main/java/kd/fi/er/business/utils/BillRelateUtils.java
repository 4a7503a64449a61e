/*
 * Links trip request bills to their trip reimbursement bills and fills reimbursement bills during
 * push-down. Both opener methods find the bills linked downstream through the BOTP tracker. They
 * filter out status "H", open the first remaining bill in a desktop or mobile form, and return how
 * many were found. existReimburse reaches this path only while the request's isloan flag is false.
 * The remaining helpers work on loaded bills: they force single select on the payer F7 and fill
 * the first account row from the user's default payee account. They also copy multi-basedata
 * values from source trip entry rows to target rows by row index.
 */
package kd.fi.er.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IMobileListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.servicehelper.PayeeServiceHelper;
import kd.fi.er.business.servicehelper.TripReimburseServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * description: 单据关联处理工具
 */
@KSObject
public class BillRelateUtils {

    /**
     * 出差申请单是否已关联报销单
     */
    public static boolean existReimburse(DynamicObject tripreqbillInfo, IFormView view) {
        // When isloan is true, no query is made and the result is false. When it is false, the
        // result is true only if at least one linked bill was found, and that bill is also opened
        // in the view as a side effect.
        boolean isloan = tripreqbillInfo.getBoolean("isloan");// 是否已报销完
        if (!isloan) {// 未报销完
            int existReimburseCount = showExistTripReimburseBills(view, (Long) tripreqbillInfo.getPkValue());// 是否有有效的报销单（未作废的报销单）
            if (existReimburseCount > 0) {// 有有效的报销单
                return true;
            }
        }
        return false;
    }

	/**
	 * 获取出差申请单下关联的未作废报销单
	 */
	public static DynamicObjectCollection getExistReimburseBills(Long sourceBillId) {
		// Tracks the targets of this request bill and keeps only the er_tripreimbursebill group.
		// Those ids are then filtered by status in the query.
		Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
				new Long[] { sourceBillId });
		QFilter qFilter = new QFilter("id", "in", targetBillGroup.get("er_tripreimbursebill"));
		qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
		return QueryServiceHelper.query("er_tripreimbursebill",
				"id,billstatus", new QFilter[] { qFilter });
	}

    /**
     * 根据出差申请单ID，拿到申请单下关联的，没有作废状态的报销单
     * @param tripReqId 出差申请单ID
     */
    private static DynamicObjectCollection getExistTripReimburseBills(Long tripReqId) {
        Map<String, HashSet<Long>> targetBillGroup = BFTrackerServiceHelper.findTargetBills("er_tripreqbill",
                new Long[] { tripReqId });
        // Unlike getExistReimburseBills, billkind is also selected, because the opener below uses
        // it to choose the form.
        QFilter qFilter = new QFilter("id", "in", targetBillGroup.get("er_tripreimbursebill"));
        qFilter = qFilter.and(new QFilter("billstatus", "!=", "H"));
        return QueryServiceHelper.query("er_tripreimbursebill",
                "id,billstatus,billkind", new QFilter[] { qFilter });
    }

	/**
	 * 展示申请单下关联的没有作废状态的报销单
	 */
	@KSMethod
	public static int showExistReimburseBills(IFormView view, String targetFormId, Long sourceBillId) {
		// Only the first bill is opened, but the return value counts every match. For example,
		// three linked bills open one form and return 3.
		DynamicObjectCollection existReimburseBills = getExistReimburseBills(sourceBillId);
		int existReimburseCount = existReimburseBills.size();
		if (existReimburseCount > 0) {
			DynamicObject existReimburseBill = existReimburseBills.get(0);
			String existBillStatus = existReimburseBill.getString("billstatus");
			OperationStatus status = null;
			// 暂存单和新增打开编辑页面
			if (!"A".equalsIgnoreCase(existBillStatus)
					&& !"D".equalsIgnoreCase(existBillStatus)) {
				status = OperationStatus.VIEW;
			} else {
				status = OperationStatus.EDIT;
			}
			Long existReimburseId = (Long) existReimburseBill.getLong("id");
			// targetFormId becomes the form to open, and on mobile views getShowParameter appends
			// "_mob" to it.
			BillShowParameter billShowParameter = getShowParameter(targetFormId, view, existReimburseId, status);
			view.showForm(billShowParameter);
			return existReimburseCount;
		}
		return existReimburseCount;
	}

    /**
     * 展示出差申请单下关联的没有作废状态的报销单
     *
     * @param view   当前视图信息
     * @param tripReqId 当前业务单据
     * @return 该业务单据下有效的差旅报销单的数量
     */
    private static int showExistTripReimburseBills(IFormView view, Long tripReqId) {
        DynamicObjectCollection existReimburseBills = getExistTripReimburseBills(tripReqId);
        int existReimburseCount = existReimburseBills.size();
        if (existReimburseCount > 0) {
            DynamicObject existReimburseBill = existReimburseBills.get(0); // 相关报销单中取第一个显示
            String existBillStatus = existReimburseBill.getString("billstatus");
            OperationStatus status = null;
            if (!"A".equalsIgnoreCase(existBillStatus) && !"D"
                    .equalsIgnoreCase(existBillStatus)) {
                status = OperationStatus.VIEW;
            } else {
                status = OperationStatus.EDIT;
            }
            Long existReimburseId = (Long)existReimburseBill.getLong("id");
            BillShowParameter billShowPrameter = new BillShowParameter();
            // billkind "1" picks the grid layout; any other value picks the standard reimbursement
            // form, on desktop and on mobile.
            String billKind = existReimburseBill.getString("billkind");

            String formId = "";
            ShowType showType;
            // A view counts as mobile when it is either a mobile list or a mobile form. Mobile
            // views get a MobileBillShowParameter and always float, while desktop views reuse the
            // current form's show type.
            if (!(view instanceof IMobileListView) && !(view instanceof IMobileView)) {
                showType = view.getFormShowParameter().getFormConfig().getShowType();

                formId = StringUtils.equals(billKind, "1") ? "er_tripreimbill_grid" : "er_tripreimbursebill";
            } else {
                billShowPrameter = new MobileBillShowParameter();
                showType = ShowType.Floating;
                formId = StringUtils.equals(billKind, "1") ? "er_tripreim_grid_mb" : "er_tripreimbursebill_mob";
            }

            // The new form takes the parent form id of the current view. It is then opened on the
            // existing bill id with the status chosen above.
            billShowPrameter.setParentFormId(view.getFormShowParameter().getParentFormId());
            billShowPrameter.getOpenStyle().setShowType(showType);
            billShowPrameter.setFormId(formId);
            billShowPrameter.setStatus(status);
            billShowPrameter.setPkId(existReimburseId);
            // The caption comes from the chosen form's own configuration, in the current locale.
            billShowPrameter.setCaption(
                FormMetadataCache.getFormConfig(formId).getCaption().getLocaleValue());
            view.showForm(billShowPrameter);
            return existReimburseCount;
        }
        return existReimburseCount;
    }

    /**
     * 获取打开页面的参数对象
     * 
     * @param entityId 实体标识
     * @param view 页面视图对象
     * @param billid 单据Id
     * @param operationStatus 操作状态
     */
    private static BillShowParameter getShowParameter(String entityId, IFormView view, Long billid,
        OperationStatus operationStatus) {
        BillShowParameter billShowPrameter = new BillShowParameter();
        ShowType showType;

        // Mobile views get a floating MobileBillShowParameter, and "_mob" is added to the entity
        // id. For example, er_tripreimbursebill becomes er_tripreimbursebill_mob.
        if ((view instanceof IMobileListView) || (view instanceof IMobileView)) {
            billShowPrameter = new MobileBillShowParameter();
            showType = ShowType.Floating;
            entityId = entityId + "_mob";
        } else {
            showType = view.getFormShowParameter().getFormConfig().getShowType();
            // On desktop, only er_tripreimbursebill gets an explicit localized caption. Other
            // forms keep the default caption of the show parameter.
            if (entityId.equals("er_tripreimbursebill")) {
                billShowPrameter.setCaption(ResManager.loadKDString("差旅报销单", "BillRelateUtils_0", "fi-er-business", new Object[0]));
            }
        }

        billShowPrameter.setParentFormId(view.getFormShowParameter().getParentFormId());
        billShowPrameter.getOpenStyle().setShowType(showType);
        billShowPrameter.setFormId(entityId);
        billShowPrameter.setStatus(operationStatus);
        billShowPrameter.setPkId(billid);
        return billShowPrameter;
    }

    /**
     * 付款人禁用多选F7
     */
    @KSMethod
    public static void cancelF7MulSelect(AbstractFormPlugin formPlugin) {
        // The control key "payer" must exist on the plugin's view.
        BasedataEdit payerF7 = formPlugin.getView().getControl("payer");
        // The listener runs before each F7 list opens and switches the list to single select.
        payerF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter formShowParameter =
                (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            formShowParameter.setMultiSelect(false);
        });
    }

	@Deprecated
	public static Set<Long> getTargetTravelerIdSet(DynamicObject targetTripEntry) {
		return new HashSet<Long>();
	}


	/**
	 * Fills the payee data of the first account row from the user's default payee account. The
	 * default finance pay mode is always written, even when no default account exists.
	 */
	public static void setDefaultAccount(Long userId, DynamicObject targetBill, ExtendedDataEntity billDataEntity) {
		// 默认收款账户
		DynamicObject defaultAccount = PayeeServiceHelper.getDefaultAccount(userId);
		// 默认财务付款方式
		DynamicObject payMode = PayeeServiceHelper.getDefaultPayMode();
		DynamicObjectCollection accounts = targetBill.getDynamicObjectCollection("accountentry");
		// The first existing account row is reused; if there is none, a new row is appended.
		DynamicObject account = accounts.size() > 0 ? accounts.get(0) : accounts.addNew();
		if (defaultAccount != null) {
			account.set("payeraccount02", defaultAccount.getString("payeraccount02"));
			account.set("payeraccount", defaultAccount.getString("payeraccount"));
			account.set("payeraccount01", defaultAccount.getString("payeraccount01"));
			account.set("payer", defaultAccount);
			account.set("payerbank_id", defaultAccount.getLong("payerbank_id"));
			account.set("payername", defaultAccount.getString("outpayer"));

			boolean isCurrency = targetBill.getBoolean("iscurrency");

			// The account currency is set only when the bill's iscurrency flag is on and the
			// default account carries a CURRENCY object.
			if (isCurrency) {
				DynamicObject currency = defaultAccount.getDynamicObject("CURRENCY");
				if (currency != null) {
					account.set("accountcurrency", currency.getPkValue());
				}
			}
		}
		account.set("paymode", payMode);
		// The modified collection is written back through the extended data entity.
		billDataEntity.setValue("accountentry", accounts);

	}

	/**
	 * description: 填充业务单据的多值字段值
	 * 
	 * @param entity              当前需要填充的实体对象
	 * @param subEntity           子分录对象，用于判断要取哪一层的字段类型对象
	 * @param propName            当前填充的字段名称
	 * @param baseData            需要填充的值
	 * @return kd.bos.dataentity.entity.DynamicObjectCollection
	 */
	public static DynamicObjectCollection generateMultiPropValue(DynamicObject entity, DynamicObject subEntity,
			String propName, DynamicObject baseData) {
		// 获取当前业务单据的formID
		String formID = entity.getDataEntityType().getParent().getName();
		// 获取业务单据分录的分录名
		String entityName = entity.getDataEntityType().getName();
		// entity must be a row of an entry, because formID is the name of its parent type. When
		// subEntity is not null, it only selects the lookup path: propName is then resolved inside
		// the sub-entry "entryentity" of that entry.
		IDataEntityProperty currentProperty;
		// 获得目标字段集合对象
		if (subEntity != null) {
			// 当前业务单据有子分录时
			IDataEntityProperty subEntry = ((EntryProp) EntityMetadataCache.getDataEntityType(formID).getProperties()
					.get(entityName)).getDynamicCollectionItemPropertyType().getProperties().get("entryentity");
			currentProperty = ((SubEntryProp) subEntry).getDynamicCollectionItemPropertyType().getProperties()
					.get(propName);
		} else {
			currentProperty = ((EntryProp) EntityMetadataCache.getDataEntityType(formID).getProperties()
					.get(entityName)).getDynamicCollectionItemPropertyType().getProperties().get(propName);
		}
		// 获得多值字段的属性对象
		DynamicObjectType currentProType = ((MulBasedataProp) currentProperty).getDynamicCollectionItemPropertyType();
		// 要填充的集合对象
		Map<Object, DynamicObject> finalUserIDSet = new HashMap<>();
		// Builds one multi-value item that refers to baseData by object and by pk value.
		DynamicObject newObj = new DynamicObject(currentProType);
		newObj.set("fbasedataid", baseData);
		newObj.set("fbasedataid_id", baseData.getPkValue());
		finalUserIDSet.put(baseData.getPkValue(), newObj);
		// 建立动态对象集合，并将对应的数据填充到当前单据中
		DynamicObjectCollection collection = new DynamicObjectCollection(currentProType, entity);
		for (Map.Entry<Object, DynamicObject> entry : finalUserIDSet.entrySet()) {
			collection.add(entry.getValue());
		}
		return collection;
	}

	/**
	 * 描述: 按行程分录行号，将源单据指定多选字段的值填充到目标单据
	 * 
	 * @param mulFieldKey       多选字段的标识
	 * @param sourceBillObject  源单据对象
	 * @param srcMainType       源单据实体主类型对象
	 * @param tgtMainType       目标单据实体主类型对象
	 * @param targetBill        目标单据对象
	 */

	public static void getTargetTripentryMulFieldKeyInfo(String mulFieldKey, DynamicObject sourceBillObject,
			BillEntityType srcMainType, BillEntityType tgtMainType, DynamicObject targetBill) {

		// 获取当前字段在目标单中对应的字段集合
		MulBasedataProp targetFieldProp = (MulBasedataProp) tgtMainType.findProperty(mulFieldKey);

		// 获取当前字段在源单中对应的字段集合
		MulBasedataProp sourceFieldProp = (MulBasedataProp) srcMainType.findProperty(mulFieldKey);

		// 要下推的单据的行程分录集合
		DynamicObjectCollection sourceBillTripentrys = sourceBillObject.getDynamicObjectCollection("tripentry");
		// 目标单据的行程分录集合
		DynamicObjectCollection targetBillTripentrys = targetBill.getDynamicObjectCollection("tripentry");

		// 下推时，一一对应行
		for (int i = 0; i < sourceBillTripentrys.size(); i++) {
			// 目标单据的分录行对象
			int j = i < targetBillTripentrys.size() ? i : targetBillTripentrys.size() - 1;
			// Source row i maps to target row i. Source rows beyond the target's last row all map
			// to that last row, and each one clears it again. For example, with 3 source rows and
			// 2 target rows, source row 2 overwrites what row 1 wrote to target row 1.
			DynamicObject targetBillTripentry = targetBillTripentrys.get(j);
			// 目标单据当前分录行的指定字段
			DynamicObjectCollection targetFieldRows = targetBillTripentry.getDynamicObjectCollection(mulFieldKey);
			// 清空当前多值字段值
			targetFieldRows.clear();
			// 得到源单据的分录行对象
			DynamicObject sourceBillTripentry = sourceBillTripentrys.get(i);
			// 源单据当前分录行的指定字段
			DynamicObjectCollection sourceFieldRows = sourceBillTripentry.getDynamicObjectCollection(mulFieldKey);
			// 循环填充数据
			for (DynamicObject srcFieldRow : sourceFieldRows) {
				// 获取下推的对象
				DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
				// 填充值
				targetFieldProp.getRefIdProp().setValue(targetFieldRow,
						sourceFieldProp.getRefIdProp().getValue(srcFieldRow));
				// Only the reference id is copied, through each property's RefIdProp. Source and
				// target fields must both be multi-basedata properties with the key mulFieldKey.
				targetFieldRows.add(targetFieldRow);
			}
		}
	}

	/**
	 * description: 初始化账单信息 initOrderEntrys
	 *
	 * @return List<Map < String, Object>>
	 */
	@Deprecated
	public static List<Map<String, Object>> initOrderEntrys(DynamicObject targetBill, DynamicObject targetTripEntry,
			Set<Long> travelerIdSet, Map<String, List<DynamicObject>> tripExpenseItemMap,
			List<Map<String, Object>> tripOrders, Map<String, Object> montrhEntryMap, boolean isShowInvoiceEntry) {
		return new ArrayList<Map<String, Object>>();

	}
	
	/**
	 * 多张源单下推时，按行程分录行号将源单据指定多选字段的值填充到目标单据
	 */
	public static void getTargetTripentryMulFieldKeyInfoMutiBOTP(String mulFieldKey, DynamicObject[] sourceBillObject,
			BillEntityType srcMainType, BillEntityType tgtMainType, DynamicObject targetBill) {

		// 获取当前字段在目标单中对应的字段集合
		MulBasedataProp targetFieldProp = (MulBasedataProp) tgtMainType.findProperty(mulFieldKey);
		// 获取当前字段在源单中对应的字段集合
		MulBasedataProp sourceFieldProp = (MulBasedataProp) srcMainType.findProperty(mulFieldKey);

		// 要下推的单据的行程分录集合
		List<DynamicObject> sourceTripEntry = Arrays.stream(sourceBillObject).flatMap(l -> {
			// Trip entries of all source bills are joined in array order, so one index runs across
			// bills. For example, bill A with 2 rows and bill B with 1 row give indices 0, 1 and
			// 2.
			return l.getDynamicObjectCollection("tripentry").stream();
		}).collect(Collectors.toList());
		// 目标单据的行程分录集合
		DynamicObjectCollection targetBillTripentrys = targetBill.getDynamicObjectCollection("tripentry");
		// 调整目标单据的行程分录
		TripReimburseServiceHelper.adjuestTripEntrys(targetBillTripentrys);
		// 下推时，一一对应行
		for (int i = 0; i < sourceTripEntry.size(); i++) {
			// The target rows are adjusted before the loop, so this index mapping runs on the
			// adjusted rows. Overflow rows fall back to the last target row, as in the
			// single-source version.
			int j = i < targetBillTripentrys.size() ? i : targetBillTripentrys.size() - 1;
			DynamicObject targetBillTripentry = targetBillTripentrys.get(j);
			// 目标单据当前分录行的指定字段
			DynamicObjectCollection targetFieldRows = targetBillTripentry.getDynamicObjectCollection(mulFieldKey);
			// 清空当前多值字段值
			targetFieldRows.clear();
			// 得到源单据的分录行对象
			DynamicObject sourceBillTripentry = sourceTripEntry.get(i);
			// 源单据当前分录行的指定字段
			DynamicObjectCollection sourceFieldRows = sourceBillTripentry.getDynamicObjectCollection(mulFieldKey);
			// 循环填充数据
			for (DynamicObject srcFieldRow : sourceFieldRows) {
				// 获取下推的对象
				DynamicObject targetFieldRow = new DynamicObject(targetFieldProp.getDynamicCollectionItemPropertyType());
				// 填充值
				targetFieldProp.getRefIdProp().setValue(targetFieldRow,
						sourceFieldProp.getRefIdProp().getValue(srcFieldRow));
				// Each target row holds only the values of the last source row mapped to it,
				// because every mapping clears the row first.
				targetFieldRows.add(targetFieldRow);
			}
		}

	}
}
