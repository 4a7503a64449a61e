/*
 * Loads one enabled bill-setting record for a bill type and company, matched on a chosen control
 * field, and turns its field entries into lookup structures: custom captions, hidden fields,
 * must-input fields, unconditional locks and conditional locks. The constructor is private, and
 * getInstance returns null unless a record was found and init ran. queryBillSetting falls back to
 * a source bill type when the given type has no match. getAllHiddenMultiMap merges hidden fields
 * from every enabled setting of the bill type without building an instance. indexMap links each
 * field used in a lock condition back to the field it locks.
 */
package kd.fi.er.business.servicehelper.rule;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.utils.ErEntityTypeUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.apache.curator.shaded.com.google.common.collect.Maps;

/**
 * 单据配置加载帮助类
 *
 */
public class BillSettingRuleInfo {
    private static Log logger = LogFactory.getLog(BillSettingRuleInfo.class);

    /**
     * Entry property holding the field key, which may be dotted as entryName.field for entry
     * fields.
     */
    private static final String FIELDNUMBER = "fieldnumber";
    public static final String HEAD = "head";
    /**
     * The first record returned by queryBillSetting; it stays null when nothing matched, and init
     * then never runs.
     */
    private DynamicObject billSetting;

    /**
     * Pairs a converted field name with the raw diyname string, grouped in mustInputMultiMap by
     * entry name.
     */
    static class MustInputField {
        private String field;
        private String diyname;

        public MustInputField(String field, String diyname) {
            this.field = field;
            this.diyname = diyname;
        }

        public String getField() {
            return this.field;
        }

        public String getDiyname() {
            return diyname;
        }
    }

    /**
     * A conditional lock: the locked field, its condition expression and the JSON filter that
     * lists the fields the condition reads.
     */
    static class LockConditionInfo {
        private String fieldKey = null;
        private String lockconditionexpr = null;
        private String lockConditionJson = null;

        private List<String> effictiveFields;

        /**
         * The JSON is parsed into a FilterCondition, and each filter row's field name is added to
         * effictiveFields and written into the shared indexMap pointing at this fieldKey. If two
         * locked fields use the same condition field, the map keeps the later one.
         */
        public LockConditionInfo(String fieldKey, String lockconditionexpr, String lockConditionJson, Map<String, String> indexMap) {
            this.fieldKey = fieldKey;
            this.lockconditionexpr = lockconditionexpr;
            this.lockConditionJson = lockConditionJson;
            FilterCondition filterCondition = SerializationUtils.fromJsonString(lockConditionJson, FilterCondition.class);
            List<SimpleFilterRow> filterRows = filterCondition.getFilterRow();
            this.effictiveFields = Lists.newArrayListWithExpectedSize(filterRows.size());
            for (SimpleFilterRow filterRow : filterRows) {
                effictiveFields.add(filterRow.getFieldName());
                indexMap.put(filterRow.getFieldName(), this.fieldKey);
            }
        }

        public List<String> getEffictiveFields() {
            return this.effictiveFields;
        }


        public String getLockconditionexpr() {
            return lockconditionexpr;
        }

        public String getLockConditionJson() {
            return lockConditionJson;
        }

        public String getFieldKey() {
            return fieldKey;
        }

    }

    /**
     * 隐藏字段map
     * key: 字段所在分录名, 单头字段则是head<br/>
     * value: 字段key
     */
    private ArrayListMultimap<String, String> hiddenMultiMap = ArrayListMultimap.create();
    /**
     * Key is the entry name, or head for header fields, as for hiddenMultiMap.
     */
    private ArrayListMultimap<String, MustInputField> mustInputMultiMap = ArrayListMultimap.create();
    /**
     * Fields that are locked with a blank condition expression, so they are locked
     * unconditionally.
     */
    private Set<String> lockSets;
    /**
     * Conditional locks keyed by converted field name.
     */
    private Map<String, BillSettingRuleInfo.LockConditionInfo> lockMap;
    /**
     * Condition field name to locked field key, filled by LockConditionInfo constructors.
     */
    private Map<String, String> indexMap = Maps.newHashMapWithExpectedSize(16);
    /**
     * Union of every condition field across lockMap, built once at the end of init.
     */
    private Set<String> effictiveFields;


    private Long companyid;
    private String billtype;

    /**
     * 字段自定义标题
     */
    private Map<String, ILocaleString> fieldCaptionMap;
    private ILocaleString formTitle;


    /**
     * @see #getInstance(String, Object, Long, String)
     * @deprecated 按报销类型查询
     */
    @Deprecated
    public static BillSettingRuleInfo getInstance(String reimbursetype, Long companyid, String billtype) {
        // Uses reimbursetype as the control field.
        return getInstance("reimbursetype", reimbursetype, companyid, billtype);
    }

    /**
     * 获取单据配置规则的实现类, 未找到规则时返回null<br/>
     *
     * @param controlField 规则控制字段
     */
    public static BillSettingRuleInfo getInstance(String controlField, Object value, Long companyid, String billtype) {
        // A null return means no matching setting, so callers must check before use.
        BillSettingRuleInfo billSettingRuleInfo = new BillSettingRuleInfo(controlField, value, companyid, billtype);
        if (billSettingRuleInfo.hasInit) {
            return billSettingRuleInfo;
        }
        return null;
    }


    public static ArrayListMultimap<String, String> getAllHiddenMultiMap(Long companyid, String billtype) {
        // A null control value drops the control-field clause, so every enabled setting of the
        // bill type and company is read.
        Map<Object, DynamicObject> queryBillSetting = queryBillSetting(null, null, companyid, billtype);
        ArrayListMultimap<String, String> allHiddenMultiMap = ArrayListMultimap.create();
        for (Map.Entry<Object, DynamicObject> billSettings : queryBillSetting.entrySet()) {
            DynamicObject billSetting = billSettings.getValue();
            DynamicObjectCollection entryentity = billSetting.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entryentity) {
                // The static helper writes into the shared result map, so hidden fields from all
                // settings accumulate per entry name.
                BillSettingRuleInfo.initVisibleSets(allHiddenMultiMap, entry);
            }

        }
        return allHiddenMultiMap;

    }


    private static String selectedFields = "number,name,group,formtitle,reimbursetype,entryentity."
            + "fieldnumber,entryentity.diyname,entryentity.fieldtype,entryentity.mustinput,entryentity.hidden,"
            + "entryentity.lock,entryentity.lockconditionexpr,entryentity.lockconditionjson";

    private BillSettingRuleInfo(String controlField, Object value, Long companyid, String billtype) {
        this.companyid = companyid;
        this.billtype = billtype;

        // A null or blank value skips the query, so billSetting stays null and no instance is
        // returned.
        if (value != null && StringUtils.isNotBlank(value.toString())) {
            Map<Object, DynamicObject> queryBaseDataFromCache = queryBillSetting(controlField, value, companyid, billtype);
            if (queryBaseDataFromCache.size() > 0) {
                // Only the first record in the map's iteration order is used; any further matches
                // are ignored.
                this.billSetting = queryBaseDataFromCache.entrySet().iterator().next().getValue();
            }
        }

        if (this.billSetting != null) {
            init();
            logger.info("billsettingrule: {}", billSetting.getPkValue());
        } else {
            logger.info("not exist rule: controlField {},value: {},companyid:{},billtype:{}", controlField, value, companyid, billtype);
        }
    }

    private static Map<Object, DynamicObject> queryBillSetting(String controlField, Object value, Long companyid, String billtype) {
        // The bill type is matched against the setting's group number, and only rows with enable
        // equal to 1 qualify.
        String filterStr = "enable = ? and group.number = ? ";
        String enable = "1";
        QFilter filter = null;
        if (value == null) {
            filter = QFilter.of(filterStr, enable, billtype);
        } else {
            filterStr = filterStr.concat(String.format("and %1s = ?", controlField));
            // A DynamicObject value is replaced by its primary key so the filter compares ids.
            filter = QFilter.of(filterStr, enable, billtype, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        Map<Object, DynamicObject> queryBaseDataFromCache = BaseDataServiceHelper.queryBaseDataFromCache("er_bill_setting", companyid, filter, selectedFields);
        if (queryBaseDataFromCache.size() > 0) {
            return queryBaseDataFromCache;
        }
        // 未找到时按源单据类型查询
        String srcBillType = null;
        // With no direct match, daily apply, daily reimburse and public reimburse variants retry
        // with their base bill type.
        if (ErEntityTypeUtils.isDailyApplyBill(billtype)) {
            srcBillType = "er_dailyapplybill";
        } else if (ErEntityTypeUtils.isDailyReimburseBill(billtype)) {
            srcBillType = "er_dailyreimbursebill";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(billtype)) {
            srcBillType = "er_publicreimbursebill";
        }
        // The inequality check stops the retry when billtype already is the source type, so the
        // recursion ends after one level in that case.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(srcBillType) && !billtype.equals(srcBillType)) {
            queryBaseDataFromCache = queryBillSetting(controlField, value, companyid, srcBillType);
            if (queryBaseDataFromCache.size() > 0) {
                return queryBillSetting(controlField, value, companyid, srcBillType);
            }
        }
        // An empty map signals no match to both callers.
        return Maps.newLinkedHashMapWithExpectedSize(0);
    }

    private void init() {
        this.formTitle = this.billSetting.getLocaleString("formtitle");
        DynamicObjectCollection entryentity = this.billSetting.getDynamicObjectCollection("entryentity");
        this.fieldCaptionMap = Maps.newHashMapWithExpectedSize(entryentity.size());
        this.lockSets = Sets.newHashSetWithExpectedSize(entryentity.size());
        // lockMap needs to exist before the loop, because initLock adds to it for each entry.
        this.lockMap = Maps.newHashMapWithExpectedSize(16);
        for (DynamicObject entry : entryentity) {
            initFieldCaptionMap(entry);
            // Hidden fields go into this instance's map through the same static helper that
            // getAllHiddenMultiMap uses.
            BillSettingRuleInfo.initVisibleSets(this.hiddenMultiMap, entry);
            initMustInputSets(entry);
            initLock(entry);
        }

        // Built only after the loop, since lockMap is complete only then.
        effictiveFields = Sets.newHashSetWithExpectedSize(entryentity.size());
        this.lockMap.values().stream().forEach(v -> effictiveFields.addAll(v.getEffictiveFields()));
        // Set last, so getInstance returns an instance only after every structure is filled.
        this.hasInit = true;
    }

    private void initLock(DynamicObject entry) {
        if (entry.getBoolean("lock")) {
            // Both lockMap and lockSets hold the converted name, not the raw dotted key.
            String fieldKey = BillSettingRuleUtil.getRealFieldName(entry.getString(FIELDNUMBER));
            String lockconditionexpr = entry.getString("lockconditionexpr");
            // A non-blank expression makes the lock conditional; its JSON must describe the filter
            // rows.
            if (StringUtils.isNotBlank(lockconditionexpr)) {
                this.lockMap.put(fieldKey, new BillSettingRuleInfo.LockConditionInfo(fieldKey, lockconditionexpr, entry.getString("lockconditionjson"), indexMap));
            } else {
                this.lockSets.add(fieldKey);
            }
        }
    }

    private void initMustInputSets(DynamicObject entry) {
        if (entry.getBoolean("mustinput")) {
            String fieldkey = entry.getString(FIELDNUMBER);
            // The entry name comes from the raw key, before conversion, because that key still
            // holds the dot.
            this.mustInputMultiMap.put(getEntryName(fieldkey),
                    new MustInputField(BillSettingRuleUtil.getRealFieldName(fieldkey), entry.getString("diyname")));
        }
    }

    private static void initVisibleSets(ArrayListMultimap<String, String> hiddenMultiMap, DynamicObject entry) {
        if (entry.getBoolean("hidden")) {
            String fieldkey = entry.getString(FIELDNUMBER);
            // For example, entryentity.amount is grouped under entryentity, while a key with no
            // dot goes under head.
            hiddenMultiMap.put(getEntryName(fieldkey), BillSettingRuleUtil.getRealFieldName(fieldkey));
        }
    }

    private void initFieldCaptionMap(DynamicObject entry) {
        ILocaleString diyname = entry.getLocaleString("diyname");
        // Unlike the other maps, captions are keyed by the raw fieldnumber, and blank captions are
        // skipped.
        if (diyname != null && StringUtils.isNotBlank(diyname.getLocaleValue())) {
            this.fieldCaptionMap.put(entry.getString(FIELDNUMBER), diyname);
        }
    }

    public ILocaleString getFormTitle() {
        return formTitle;
    }

    public Map<String, ILocaleString> getFieldCaption() {
        return fieldCaptionMap;
    }

    public ArrayListMultimap<String, String> getHiddenMultiMap() {
        return hiddenMultiMap;
    }

    public Map<String, LockConditionInfo> getLockMap() {
        return lockMap;
    }

    public ArrayListMultimap<String, MustInputField> getMustInputMultiMap() {
        return mustInputMultiMap;
    }

    public Set<String> getLockSets() {
        return lockSets;
    }

    public Set<String> getEffictiveFields() {
        return this.effictiveFields;
    }

    /**
     * 获取字段所在分录名, 单头字段返回head
     */
    private static String getEntryName(String fieldname) {
        // Only the first dot counts: for a.b.c the entry name is a, and a key with no dot maps to
        // HEAD.
        final int indexOf = fieldname.indexOf('.');
        if (indexOf != -1) {
            return fieldname.substring(0, indexOf);
        }
        return HEAD;
    }

    /**
     * Stays false when no setting matched; init is the only place that sets it.
     */
    private boolean hasInit = false;

    public LockConditionInfo getLockConditionInfoByEffictiveField(String effictiveField) {
        // Returns null when the field appears in no lock condition; otherwise it returns the lock
        // whose condition reads that field.
        String fieldKey = indexMap.get(effictiveField);
        return fieldKey == null ? null : this.lockMap.get(fieldKey);
    }

    public Long getCompanyid() {
        return companyid;
    }

    public String getBilltype() {
        return billtype;
    }
}
