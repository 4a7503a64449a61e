/*
 * Applies per-bill-type setting rules, held as BillSettingRuleInfo, to bill forms and bill data.
 * The rule is found in two steps: the bill type's control field is read from er_setting_group,
 * falling back to its base bill type, and then a rule is built from that field's current value and
 * the bill's company. View helpers use the rule to change captions and grid headers, hide fields,
 * mark fields required, and enable or disable fields. Fields are disabled either always or when a
 * JavaScript condition, run through Rhino against the row's data, is true. checkMustInput checks
 * stored data against the same required-field rules, and matchByCondition reuses the script
 * evaluator on a whole bill.
 */
package kd.fi.er.business.servicehelper.rule;

import com.google.common.collect.ArrayListMultimap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.formula.OutValue;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.er.business.js.ErContextFactory;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo.LockConditionInfo;
import kd.fi.er.business.servicehelper.rule.BillSettingRuleInfo.MustInputField;
import kd.fi.er.business.utils.ErAIUtils;
import kd.fi.er.business.utils.ErCommonUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class BillSettingRuleUtil {

	private static Log log = LogFactory.getLog(BillSettingRuleUtil.class);
	/**
	 * 获取规则引擎单据扩展策略对象。
	 */
	public static BillSettingRuleInfo getBillSettingRuleInfo(IDataModel model) {
		// Stays null when the bill type has no control field or the model lacks that property;
		// every view helper below accepts a null rule.
		BillSettingRuleInfo billSettingRuleInfo = null;
		String billtype = model.getDataEntityType().getName();
		String controlfield = getControlField(billtype);
		if (controlfield != null && model.getProperty(controlfield) != null) {
			DynamicObject company = (DynamicObject) model.getValue("company");
			Object value = model.getValue(controlfield);
			// The company value is cast to DynamicObject and its primary key to Long, so the rule
			// lookup depends on company being set on the bill.
			billSettingRuleInfo = BillSettingRuleInfo.getInstance(controlfield, value, (Long) company.getPkValue(),
					billtype);
		}
		return billSettingRuleInfo;
	}

	/**
	 * First looks for an er_setting_group row whose number is the bill type; if there is none, or
	 * its controlfield is blank, it retries on the family's base bill type.
	 */
	private static String getControlField(String billtype) {
	    DynamicObject queryOne = QueryServiceHelper.queryOne("er_setting_group",
	            "controlfield", new QFilter[] { new QFilter("number", "=", billtype) });
	    if(queryOne != null) {
	        String controlField = queryOne.getString("controlfield");
	        if(StringUtils.isNotBlank(controlField)) {
	            return controlField;
	        }
	    }
	    String srcBillType = null;
        if (ErEntityTypeUtils.isDailyApplyBill(billtype)) {
            srcBillType = "er_dailyapplybill";
        } else if (ErEntityTypeUtils.isDailyReimburseBill(billtype)) {
            srcBillType = "er_dailyreimbursebill";
        } else if(ErEntityTypeUtils.isPublicReimburseBill(billtype)) {
            srcBillType = "er_publicreimbursebill";
        }
        // Example: a derived daily reimburse type with no row recurses once on
        // er_dailyreimbursebill; the equals check stops endless recursion when the base type
        // itself has no row.
        if(StringUtils.isNotBlank(srcBillType) && !billtype.equals(srcBillType)) {
            return getControlField(srcBillType);
        }
	    log.info("{} not exist controlfield", billtype);
	    return null;
	}

	/**
	 * Works like the model overload, but reads the property and values straight from the entity,
	 * so it can run without a form.
	 */
	public static BillSettingRuleInfo getBillSettingRuleInfo(DynamicObject dataEntity) {
		BillSettingRuleInfo billSettingRuleInfo = null;
		String billtype = dataEntity.getDynamicObjectType().getName();
		String controlfield = getControlField(billtype);
		if (controlfield != null && dataEntity.getDynamicObjectType().getProperty(controlfield) != null) {
			DynamicObject company = (DynamicObject) dataEntity.get("company");
			Object value = dataEntity.get(controlfield);
			billSettingRuleInfo = BillSettingRuleInfo.getInstance(controlfield, value, (Long) company.getPkValue(),
					billtype);
		}
		return billSettingRuleInfo;
	}

	public static void setFormTitleForPC(BillSettingRuleInfo billSettingRuleInfo, IFormView view) {
		// Only a non-blank localized title replaces the PC caption; otherwise the designed title
		// stays.
		if (billSettingRuleInfo != null && billSettingRuleInfo.getFormTitle() != null
				&& StringUtils.isNotBlank(billSettingRuleInfo.getFormTitle().getLocaleValue())) {
			view.setFormTitle(new LocaleString(billSettingRuleInfo.getFormTitle().getLocaleValue()));
		}
	}

	public static void setFormTitleForMob(BillSettingRuleInfo billSettingRuleInfo, IFormView view) {
		if (billSettingRuleInfo != null && billSettingRuleInfo.getFormTitle() != null
				&& StringUtils.isNotBlank(billSettingRuleInfo.getFormTitle().getLocaleValue())) {
			// The mobile client is renamed through a setCaption client command rather than
			// setFormTitle.
			view.executeClientCommand("setCaption", new Object[]{billSettingRuleInfo.getFormTitle().getLocaleValue()});
		}
	}

	public static void setFieldNameForPC(BillSettingRuleInfo billSettingRuleInfo, IFormView view) {
		if (billSettingRuleInfo != null) {
			setFieldName(billSettingRuleInfo, view, false);
		}
	}

	private static void setFieldName(BillSettingRuleInfo billSettingRuleInfo, IFormView view, boolean isMob) {
		Map<String, ILocaleString> fieldCaption = billSettingRuleInfo.getFieldCaption();
		for (Map.Entry<String, ILocaleString> entry : fieldCaption.entrySet()) {
            String fieldName = entry.getKey();
            // A key like "entry.field" splits into a grid key and a column key; only arr[0] and
            // arr[1] are used, and keys without a dot name head field controls.
            String[] arr = fieldName.split("\\.");
            if (arr.length > 1) {
				EntryGrid entrytGrid = (EntryGrid) view.getControl(arr[0]);
                if (entrytGrid != null) {
                    // Mobile headers are pushed as metadata in three languages, while PC grids get
                    // only the current locale's text.
                    if (isMob) {
                    	setColumnProperty(view, arr[1], entry.getValue());
					} else {
						entrytGrid.setColumnProperty(arr[1], "header", entry.getValue().getLocaleValue());
					}
                }
            } else {
				FieldEdit fieldEdit = (FieldEdit) view.getControl(fieldName);
                if (fieldEdit != null) {
                    fieldEdit.setCaption(new LocaleString(entry.getValue().getLocaleValue()));
                }
            }
        }
	}

	public static void setFieldNameForMob(BillSettingRuleInfo billSettingRuleInfo, IFormView view) {
		if (billSettingRuleInfo != null) {
			setFieldName(billSettingRuleInfo, view, true);
		}
	}

	private static void setColumnProperty(IFormView view,  String field, ILocaleString header){
		// Builds {"header": {zh_CN, en, zh_TW}} and sends it as a metadata update for the column
		// key.
		Map<String,Object> arg = new HashMap<>();
		arg.put("zh_CN",header.getLocaleValue_zh_CN());
		arg.put("en",header.getLocaleValue_en());
		arg.put("zh_TW",header.getLocaleValue_zh_TW());
		Map<String,Object> map = new HashMap<>();
		map.put("header",arg);
		view.updateControlMetadata(field,map);
	}

	public static void setFieldHidden(BillSettingRuleInfo billSettingRuleInfo, IFormView view) {
		Long companyid = ErCommonUtils.getPk(view.getModel().getValue("company"));
		String billtype = view.getModel().getDataEntityType().getName();
		// Starts from every field that any rule for this company and bill type hides, keyed by
		// entry name.
		ArrayListMultimap<String, String> allHiddenMultiMap = BillSettingRuleInfo.getAllHiddenMultiMap(companyid, billtype);
		ArrayListMultimap<String, String> hiddenMultiMap = null;
		if(billSettingRuleInfo != null) {
			hiddenMultiMap = billSettingRuleInfo.getHiddenMultiMap();
		} else {
			// With no rule, nothing is removed, so every field in the company-wide map ends up
			// hidden.
			hiddenMultiMap = ArrayListMultimap.create();
		}
		if(hiddenMultiMap != null) {
			// Fields listed in the current rule's map are taken out, so only the remaining ones
			// are hidden below.
			removeFields(allHiddenMultiMap, hiddenMultiMap);
		}
		Set<String> keySet = allHiddenMultiMap.keySet();
		for (String entryName : keySet) {
			List<String> fields = allHiddenMultiMap.get(entryName);
			if(!fields.isEmpty()) {
				Control control = view.getControl(entryName);
				// Card entries hide child fields in all rows (row -1); any other key hides the
				// listed controls on the view directly.
				if(control instanceof CardEntry) {
					((CardEntry)control).setChildVisible(false, -1, fields.toArray(new String[]{}));
				} else {
					view.setVisible(false, fields.toArray(new String[]{}));
				}
			}
		}
		log.info("field hidden:{}", allHiddenMultiMap);
	}

	/**
	 * ArrayListMultimap.get returns a live view, so removeAll changes allHiddenMultiMap in place;
	 * a key whose values all go is dropped from its keySet.
	 */
	private static void removeFields(ArrayListMultimap<String, String> allHiddenMultiMap, ArrayListMultimap<String, String> hiddenMultiMap) {
		Set<String> keySet = hiddenMultiMap.keySet();
		for (String entryName : keySet) {
			List<String> hiddenFieldsList = hiddenMultiMap.get(entryName);
			List<String> allHiddenFieldsList  = allHiddenMultiMap.get(entryName);
			allHiddenFieldsList.removeAll(hiddenFieldsList);
		}
	}

	/**
	 * Only the view's required flag is set here, and only on FieldEdit controls; the entry-name
	 * grouping is ignored, unlike in checkMustInput.
	 */
	public static void setFieldMustInput(BillSettingRuleInfo billSettingRuleInfo, IFormView view) {
		if (billSettingRuleInfo != null) {
			ArrayListMultimap<String, MustInputField> mustInputMultiMap = billSettingRuleInfo.getMustInputMultiMap();
			Set<String> keySet = mustInputMultiMap.keySet();
			for (String entryName : keySet) {
				List<MustInputField> fields = mustInputMultiMap.get(entryName);
				if (fields != null) {
					for (MustInputField field : fields) {
						Control fieldEdit = view.getControl(field.getField());
						if (fieldEdit instanceof FieldEdit) {
							((FieldEdit) fieldEdit).setMustInput(true);
						}
					}
				}
			}
		}


	}

	/**
	 * 锁死字段
	 */
	public static void setFieldLock(BillSettingRuleInfo billSettingRuleInfo, IFormView view) {
		if (billSettingRuleInfo == null) {
			return;
		}
		// Unconditional locks disable their fields in every row (row -1); conditional locks in
		// lockMap are then evaluated field by field.
		Set<String> lockSets = billSettingRuleInfo.getLockSets();
		if(!lockSets.isEmpty()){
			setEnable(view, false, -1, lockSets.toArray(new String[]{}));
		}
		Map<String, LockConditionInfo> lockMap = billSettingRuleInfo.getLockMap();
		if(!lockMap.isEmpty()){
			for (Map.Entry<String,LockConditionInfo> entry:lockMap.entrySet() ) {
				String fieldKey = entry.getKey();
				LockConditionInfo lockConditionInfo = entry.getValue();
				doLock(view, fieldKey, lockConditionInfo, -1);
			}
		}
	}

	/**
	 * Used on a property change: it returns early unless the changed field feeds some lock
	 * condition, and then re-evaluates only that condition for the changed row.
	 */
	public static void setFieldLockByExprWhenPropertyChange(BillSettingRuleInfo billSettingRuleInfo, IFormView view,
                                                            String fieldName, int rowIndex) {
		if (billSettingRuleInfo == null || !billSettingRuleInfo.getEffictiveFields().contains(fieldName) || billSettingRuleInfo.getLockMap().isEmpty()) {
			return;
		}
		LockConditionInfo lockConditionInfo = billSettingRuleInfo.getLockConditionInfoByEffictiveField(fieldName);
		if(lockConditionInfo != null){
			String fieldKey = lockConditionInfo.getFieldKey();
			doLock(view, fieldKey, lockConditionInfo, rowIndex);
		}
	}

	private static void doLock(IFormView view, String fieldKey, LockConditionInfo lockConditionInfo, int rowIndex) {
		Control control = view.getControl(fieldKey);
		if (control instanceof FieldEdit) {
			// The parent of the field's property tells whether the field sits on an entry or on
			// the bill head.
			String sourceName = ((FieldEdit) control).getProperty().getParent().getName();
			RowDataModel rowModel = new RowDataModel(sourceName, view.getModel());
			if (((FieldEdit) control).getProperty().getParent() instanceof EntryType) {
				// rowIndex -1 means every current row of the entry is evaluated separately.
				if(rowIndex == -1) {
					int entryRowCount = view.getModel().getEntryRowCount(sourceName);
					for (int row = 0; row < entryRowCount; row++) {
						entryDoLock(view, fieldKey, lockConditionInfo, sourceName, rowModel, row);
					}
				} else {
					entryDoLock(view,fieldKey,lockConditionInfo, sourceName,rowModel,rowIndex);
				}
			} else {
				// Head fields are evaluated against the main data entity and enabled or disabled
				// at row 0.
				rowModel.setRowContext(view.getModel().getDataEntity());
				// The field is enabled exactly when the lock condition evaluates to anything but
				// true.
				setEnable(view, !exprBoolean(rowModel, lockConditionInfo), 0, fieldKey);
			}
		}
	}

	private static void entryDoLock(IFormView view, String fieldKey, LockConditionInfo lockConditionInfo, String entryName, RowDataModel rowModel, int row) {
		DynamicObject entryRowEntity = view.getModel().getEntryRowEntity(entryName, row);
		// The row context is rebound before each evaluation, so one RowDataModel can be reused
		// across all rows.
		rowModel.setRowContext(entryRowEntity, row);
		setEnable(view, !exprBoolean(rowModel, lockConditionInfo), row, fieldKey);
	}

	/**
	 * One factory is shared by all evaluations; each call still makes and enters its own Context.
	 */
	private  static final ErContextFactory contextFactory = new ErContextFactory();
	/**
	 * 计算表达式，获取单据锁定条件表达式
	 */
	private static boolean exprBoolean(RowDataModel rowModel, LockConditionInfo lockCondition) {
		// The context is entered here and exited when the method ends.
		Context context = contextFactory.makeContext();
		contextFactory.enterContext(context);
		try {
		// A fresh standard-object scope is built per call, so variables from one evaluation never
		// leak into the next.
		ScriptableObject prototype = context.initStandardObjects();
		prototype.setParentScope(null);
		Scriptable scope = context.newObject(prototype);
		List<String> effictiveFields = lockCondition.getEffictiveFields();
		String express = lockCondition.getLockconditionexpr();
		// Each effective field becomes a script variable holding its value in the current row
		// context.
		for (String field : effictiveFields) {
			OutValue<Object> value = new OutValue();
			rowModel.tryGetValue(field, value);
			if(value.get() instanceof Date){
				// Dates are passed as "yyyy-MM-dd" strings, so the script compares them as text.
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
				value.set(df.format(value.get()));
			}
			//替换表达式
			if(field.contains(".")){
				// Example: "entry.amount" becomes "entry_amount" in both the expression and the
				// variable name, since a dotted name would be read as property access.
				String fileldName = field.replace(".", "_");
				express = express.replace(field, fileldName);
				field = fileldName;
			}
			scope.put(field,scope,value.get());
		}
		scope.setPrototype(prototype);
		Object result = context.evaluateString(scope, express, null, -1, null);
		// Only a script boolean true counts; any other result, including truthy numbers or
		// strings, gives false.
		return Boolean.TRUE.equals(result);
		} finally {
			// Exiting in finally matches the enterContext call above, so a script error does not
			// leave the thread inside a Rhino context.
			Context.exit();
		}
	}

	private static void setEnable(IFormView view, boolean enable, int rowIndex, String... ctlKeys) {
		for (String ctlKey : ctlKeys) {
			Control ctl = view.getControl(ctlKey);
			if (ctl instanceof FieldEdit) {
				((FieldEdit) ctl).setEnable("", enable, rowIndex);
			}
		}
	}

	public static String getRealFieldName(String fieldname) {
		// Drops the prefix up to the first dot: "entry.amount" gives "amount", "a.b.c" gives
		// "b.c", and "amount" is returned unchanged.
		int indexOf = fieldname.indexOf('.');
		if(indexOf != -1) {
			return fieldname.substring(indexOf+1);
		}
		return fieldname;
	}

	public static List<String> checkMustInput(ExtendedDataEntity extendedDataEntity,
			BillSettingRuleInfo billSettingRuleInfo) {
		// An empty list is returned when there is no rule, so callers can always test isEmpty.
		List<String> errorMessage = Lists.newArrayListWithExpectedSize(4);
		if(billSettingRuleInfo == null) {
			return errorMessage;
		}
		ArrayListMultimap<String, MustInputField> mustInputMultiMap = billSettingRuleInfo.getMustInputMultiMap();
		Set<String> keySet = mustInputMultiMap.keySet();
		for (String entryName : keySet) {
			List<MustInputField> fields = mustInputMultiMap.get(entryName);
			if(fields != null) {
				// "head" lists header fields, a key equal to the bill's entity name lists entries
				// that must have rows, and any other key is an entry whose rows are checked.
				if("head".equals(entryName)) {
					checkValue(errorMessage, extendedDataEntity.getDataEntity(), fields);
				} else if(extendedDataEntity.getDataEntity().getDataEntityType().getName().equals(entryName)) {
					checkEntry(errorMessage, extendedDataEntity.getDataEntity(), fields);
				}else {
					DynamicObjectCollection coll = extendedDataEntity.getDataEntity().getDynamicObjectCollection(entryName);
					checkValue(errorMessage, coll, fields);
				}
			}
		}
		return errorMessage;
	}

	private static void checkEntry(List<String> errorMessage, DynamicObject dataEntity,
			List<MustInputField> fields) {
		// Each listed name is an entry collection; one message is added for each collection that
		// has no rows.
		for (MustInputField entryname : fields) {
			if(dataEntity.getDynamicObjectCollection(entryname.getField()).isEmpty()) {
				errorMessage.add(String.format(ResManager.loadKDString("请填写“%1s”", "FeeStandardControlOp_mustinputentrytips", "fi-er-opplugin", new Object[0]), getDisplayName(dataEntity,entryname.getField())));
			}
		}

	}

	private static void checkValue(List<String> errorMessage, DynamicObjectCollection entryentities,
			List<MustInputField> fields) {
		for (int i = 0; i < entryentities.size(); i++) {
			DynamicObject entry =  entryentities.get(i);
			for (MustInputField field : fields) {
				Object value = entry.get(field.getField());
				// Null, empty text, or any number whose double value is 0 counts as missing; for
				// example, a BigDecimal 0.00 amount fails.
				if(value == null || StringUtils.isEmpty(value.toString()) || (value instanceof Number && 0D == ((Number) value).doubleValue())) {
					// Rows are reported 1-based, so index 0 appears as row 1; a non-blank diyname
					// replaces the property's display name.
					errorMessage.add(String.format(ResManager.loadKDString("第[%1s]行，请填写“%2s”", "FeeStandardControlOp_mustinputtips", "fi-er-opplugin", new Object[0]), i+1,
StringUtils.isNotBlank(field.getDiyname()) ? field.getDiyname():getDisplayName(entry,field.getField())));
				}
			}
		}
	}

	private static void checkValue(List<String> errorMessage, DynamicObject dataEntity,
			List<MustInputField> fields) {
		for (MustInputField field : fields) {
			Object value = dataEntity.get(field.getField());
			// Here zero is found by comparing text with "0", so an Integer 0 fails while a
			// BigDecimal whose text is "0.00" passes.
			if(value == null || StringUtils.isEmpty(value.toString()) || "0".equals(value.toString())) {
				errorMessage.add(String.format(ResManager.loadKDString( "请填写“%1s”", "FeeStandardControlOp_mustinputheadtips", "fi-er-opplugin", new Object[0]),
StringUtils.isNotBlank(field.getDiyname()) ? field.getDiyname():getDisplayName(dataEntity,field.getField())));
			}
		}
	}

	public static String getDisplayName(DynamicObject entry,String field) {
		// If the row's own type lacks the property, the name is taken from the parent entity's
		// type instead.
		DynamicProperty property = entry.getDynamicObjectType().getProperty(field);
		if(property != null) {
			return property.getDisplayName().getLocaleValue();
		} else {
			return ((DynamicObject)entry.getParent()).getDynamicObjectType().getProperty(field).getDisplayName().getLocaleValue();
		}
	}

	/**
	 * 公式是否匹配条件表达式
	 * @param bill 单据
	 * @param entry 条件信息
	 */
	public static boolean matchByCondition(DynamicObject bill, DynamicObject entry){
		IFormView view = null;
		try {
			String entityId = bill.getDataEntityType().getName();
			// A bill loaded from the database is reloaded in full, so fields the caller did not
			// load are available to the expression.
			if(bill.getDataEntityState().getFromDatabase()){
				bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), entityId);
			}
			// The temporary view exists only to supply a model for RowDataModel, and it is closed
			// in finally on every path.
			view = ErAIUtils.getView(entityId);
			RowDataModel rowModel = new RowDataModel(entityId, view.getModel());
			rowModel.setRowContext(bill);
			Map<String, String> map = new HashMap<>(8);
			// The condition is wrapped in a LockConditionInfo with an empty field key, built from
			// the entry's conditionjs_tag and condition_tag strings.
			return  exprBoolean(rowModel, new LockConditionInfo("",entry.getString("conditionjs_tag"),entry.getString("condition_tag"),map ));
		} catch (Exception e){
			// Any exception is logged and the bill is treated as not matching.
			log.error(e.getMessage(), e);
		} finally {
			if(view != null){
				view.close();
			}
		}
		return false;
	}

}
