/*
 * Loads invoices for a set of third-party invoice ids, links them to settlement bills through the
 * invoice-settlement relation table, and saves the results inside TXUtils.executeWithTX. query()
 * comes first: it swaps invoiceFilter from caller-supplied trdinvoiceid values to internal invoice
 * ids and fills invoiceMapping. It then calls queryCheckingbillAndRelInvoiceBill, which picks each
 * invoice's largest relation row and marks settlements whose other found invoices all have status
 * "3" or "4". save() applies the tax deltas that callers put into checkingBillMapping_ and saves
 * the invoices, the chosen relation rows and the settlements. The getters hand out the live maps,
 * not copies.
 */
package kd.fi.er.business.trip.model;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.fi.er.business.dao.IErDao;
import kd.fi.er.business.dao.factory.ErDaoFactory;
import kd.fi.er.business.servicehelper.invoice.Serviceitem;
import kd.fi.er.business.trip.annotation.KDTripField;
import kd.fi.er.business.trip.exception.TripException;
import kd.fi.er.common.utils.TXUtils;

/**
 * 发票数据查询数据, 加上保存
 *
 */
public class InvoiceExistDataModel extends ExistDataModel {

    private static final Log logger = LogFactory.getLog(InvoiceExistDataModel.class);

    //key=id, value=发票
    private Map<String, DynamicObject> invoiceMapping = Maps.newHashMap();
    //key=id, value=对账单
    private Map<Object, DynamicObject> allcheckingBillMapping = Maps.newHashMap();
    //key=对账单id, value=对账单

    /**
     * 对账单界面用到
     */
    private Map<Object, DynamicObject> checkingBillMapping = Maps.newHashMap();
    private Map<Object, Object> invoiceOrderNumMap = Maps.newHashMap();
    //key=发票id, value=最后一次发票中间表
    private Map<Object, DynamicObject> invoiceSettleRelMaxMapping = Maps.newHashMap();

    //key=结算单formId & id, value=增加/减少的金额
    private Map<String, BigDecimal> checkingBillMapping_ = Maps.newHashMap();
    //需要更新的结算单, key=formid
    protected Map<String, DynamicObject[]> needUpdateSettle = Maps.newHashMap();

    //发票流水号与发票id关系
    private Map<String, String> custInvSequenceInvoiceidRelMap = Maps.newHashMap();

    /**
     * Before query() this holds trdinvoiceid values added by callers through the getter. After
     * query() it holds internal invoice id strings, which are parsed with Long.valueOf.
     */
    private Set<String> invoiceFilter = Sets.newHashSet();
    /**
     * Used only to read the status of other invoices on shared settlements; the main invoice query
     * goes through QueryServiceHelper.
     */
    private IErDao invoiceDao = ErDaoFactory.getInstance("er_invoiceorderbill");


    @Override public void query() {
        // server is part of the filter, so a trdinvoiceid stored under another server value is not
        // loaded.
        QFilter filter = new QFilter("trdinvoiceid", "in",invoiceFilter).and(new QFilter("server", "=", getServer()));
        // The select list is InvoiceModel's own non-ignored field names followed by the extra
        // columns. The returned rows are what save() later passes to SaveServiceHelper.
        DynamicObject[] invoicesDynamicObjects = QueryServiceHelper.query("er_invoiceorderbill",getQueryField(InvoiceModel.class) + ",batchno,serviceitem,billno,settleamounttax," +
                "difftaxamount,invoicetype,settleamountwithtax,invoicetax,diffamountwithtax,taxamount,systemtaxrate,invoiceamount",
                new QFilter[] {filter}).toArray(new DynamicObject[0]);
        // Cleared only after the query, because the filter above was built from these values. From
        // here on the set holds internal ids instead.
        this.getInvoiceFilter().clear();
        Stream.of(invoicesDynamicObjects).forEach( v -> {
            // The relation map is updated before the two lookups below, so each row is keyed by
            // its own id even when a trdinvoiceid repeats. The relation map then keeps only the
            // last id for that trdinvoiceid.
            this.custInvSequenceInvoiceidRelMap.put(v.getString("trdinvoiceid"), v.getString("id"));
            this.invoiceMapping.put(this.custInvSequenceInvoiceidRelMap.get(v.getString("trdinvoiceid")), v);
            this.getInvoiceFilter().add(this.custInvSequenceInvoiceidRelMap.get(v.getString("trdinvoiceid")));
        });

        // Relies on invoiceFilter now holding internal ids.
        queryCheckingbillAndRelInvoiceBill();
    }

    private void queryCheckingbillAndRelInvoiceBill() {
        IErDao invoiceSettleRelDao = ErDaoFactory.getInstance("er_invoicesettle_rel");
        DynamicObject[] invoiceSettleRelDyn = invoiceSettleRelDao.query("invoiceid, settleid, totalamount, taxamount, settleformid", new QFilter("invoiceid", "in", this.invoiceFilter.stream().map( v -> Long.valueOf(v)).collect(Collectors.toSet())));
        Set<Long> settleIds = new HashSet<>();
        //每张发票取金额最大的发票中间表记录
        Stream.of(invoiceSettleRelDyn).collect(Collectors.groupingBy(v -> v.getString("invoiceid"))).forEach( (k,v) -> {
            if(v != null) {
                // Keeps the row with the largest totalamount. The comparison is strict, so on a
                // tie the earlier row stays; for example, amounts 100, 300, 300 keep the first 300
                // row. Every row's settleid is collected, not only the chosen row's.
                DynamicObject max = v.get(0);
                settleIds.add(v.get(0).getLong("settleid"));
                for (int i = 1; i < v.size(); i++) {
                    DynamicObject temp = v.get(i);
                    settleIds.add(temp.getLong("settleid"));
                    if(max.getBigDecimal("totalamount").compareTo(temp.getBigDecimal("totalamount")) < 0) {
                        max = temp;
                    }
                }

                // Keyed by the invoiceid string, which getSettleInvoice later uses to look up
                // invoiceMapping.
                this.invoiceSettleRelMaxMapping.put(k, max);
            }
        });

        // A second pass over the same table finds every invoice attached to those settlements,
        // including invoices outside this batch.
        DynamicObject[] settleRelDyn = invoiceSettleRelDao.query("settleid, invoiceid, settleformid", new QFilter("settleid", "in",settleIds));
        Set<Long> invoiceIds = new HashSet<>();
        // Rows for this batch's invoices are dropped, leaving settleid mapped to the other invoice
        // ids.
        Map<Long, Set<Long>> settleInvoiceRelMapping = Stream.of(settleRelDyn).filter(v -> !this.invoiceFilter.contains(v.getString("invoiceid")))
                .collect(Collectors.groupingBy(v -> v.getLong("settleid"), Collectors.mapping( v -> v.getLong("invoiceid"), Collectors.toSet())));
        //计算非当前流水号的发票id
        settleInvoiceRelMapping.values().forEach( v -> invoiceIds.addAll(v));
        DynamicObject[] allInvoiceDyn = invoiceDao.query("id, invoicestatus", new QFilter("id", "in", invoiceIds));
        //非这批发票对应的其他发票id
        Map<Long, DynamicObject> invoiceIdMapping = Stream.of(allInvoiceDyn).collect(Collectors.toMap(v -> v.getLong("id"), Function.identity()));

        //按结算单formid分组的结算单id
        Map<String, Set<Long>> settleFormAndIdMapping = Stream.of(settleRelDyn).collect(Collectors.groupingBy( v -> v.getString("settleformid"), Collectors.mapping(v -> v.getLong("settleid"), Collectors.toSet())));
        //其他发票状态不为3或4的结算单id移除
        settleInvoiceRelMapping.forEach( (k, v) -> {
            if(v != null) {
                v.forEach( invoiceid -> {
                    DynamicObject invoiceTemp = invoiceIdMapping.get(invoiceid);
                    // Other invoices missing from the invoice table are skipped and do not block
                    // their settlement.
                    if(invoiceTemp != null) {
                        String status = invoiceTemp.getString("invoicestatus");
                        // Any other invoice whose status is neither "3" nor "4" removes this
                        // settlement id from every formid group. For example, settlement S shared
                        // with invoice Y of status "2" is dropped, while with Y at "3" S stays.
                        // Settlements linked only to this batch stay, since the groups were built
                        // from the unfiltered rows.
                        if(!"3".equals(status) && !"4".equals(status)) {
                            settleFormAndIdMapping.forEach( (sk, sv) -> {
                                sv.remove(k);
                            });
                        }
                    }
                });
            }
        });

        settleFormAndIdMapping.forEach( (sk, sv) -> {
            // Groups emptied by the removal above are skipped. Each remaining group is loaded
            // through a DAO for its formid, gets hasinvoice set to "1", and is queued for save().
            if(sv != null && sv.size() > 0) {
                IErDao settleDao = ErDaoFactory.getInstance(sk);
                DynamicObject[] settleTemps = settleDao.query("id, hasinvoice", new QFilter("id", "in", sv));
                for (DynamicObject settleTemp : settleTemps) {
                    settleTemp.set("hasinvoice", "1");
                }
                needUpdateSettle.put(sk, settleTemps);
            }
        });
    }

    /**
     * Joins the class's own declared field names with commas; getDeclaredFields does not include
     * inherited fields. Fields whose KDTripField has ignore=true are skipped, and fields without
     * the annotation are kept. For example, fields a, b (ignored) and c give "a,c". With no
     * eligible fields the result is an empty string.
     */
    private <T> String getQueryField(Class<T> cls){
        Field[] declaredFields = cls.getDeclaredFields();
        StringBuilder queryFields = new StringBuilder();
        for(Field field : declaredFields){
            KDTripField fieldAnnotation = field.getAnnotation(KDTripField.class);
            if(fieldAnnotation == null || ! fieldAnnotation.ignore()){
                queryFields.append(field.getName()).append(",");
            }
        }
        int len = queryFields.length();
        if(len > 0){
            return queryFields.substring(0, len - 1);
        }
        return queryFields.toString();
    }

    /**
     * Relies on invoiceMapping and invoiceSettleRelMaxMapping from query(), and on
     * checkingBillMapping_ filled by callers. Each key is split on "&" into formid and a Long id;
     * for example, "formA&1001" goes to group formA with id 1001. A key without "&" or with a
     * non-numeric id part throws here.
     */
    @Override public void save() throws TripException {

        //查询插入了发票中间表的结算单, 计算增加和减少
        Map<String, Set<Long>> settleDiffMapping = this.checkingBillMapping_.keySet().stream()
                .collect(Collectors.groupingBy(v -> v.split("&")[0], Collectors.mapping(v -> Long.valueOf(v.split("&")[1]), Collectors.toSet())));

        //结算单保存, key=结算服务单formid
        Multimap<String, DynamicObject> multiMap = ArrayListMultimap.create();
        settleDiffMapping.forEach( (settleformid, settleidSet) -> {
            if(settleformid != null && settleidSet != null && settleidSet.size() > 0) {
                IErDao settleDao = ErDaoFactory.getInstance(settleformid);
                DynamicObject[] settleTemps = settleDao.query("id, totaltax, serviceamounttax, orderamounttax", new QFilter("id", "in", settleidSet));
                for (DynamicObject settleTemp : settleTemps) {
                    // Looks up the delta with the same "formid&id" key. Settlements whose delta is
                    // null are neither changed nor saved.
                    BigDecimal diffTaxAmount = this.checkingBillMapping_.get(settleformid + "&" + settleTemp.getLong("id"));
                    if(diffTaxAmount != null) {
                        DynamicObject settleInvoice = getSettleInvoice(settleformid, settleTemp.getLong("id"));
                        // The linked invoice picks the bucket: a serviceitem equal to
                        // Serviceitem.SERVICE's name adds the delta to serviceamounttax. Anything
                        // else, including no linked invoice, adds it to orderamounttax. totaltax
                        // always gets the delta; for example, delta -5 turns serviceamounttax 20
                        // into 15 and totaltax 100 into 95.
                        if(null != settleInvoice && null != settleInvoice.getString("serviceitem") && Serviceitem.SERVICE.getName().equals(settleInvoice.getString("serviceitem"))){
                            settleTemp.set("serviceamounttax",settleTemp.getBigDecimal("serviceamounttax").add(diffTaxAmount));
                        }else{
                            settleTemp.set("orderamounttax", settleTemp.getBigDecimal("orderamounttax").add(diffTaxAmount));
                        }
                        settleTemp.set("totaltax", settleTemp.getBigDecimal("totaltax").add(diffTaxAmount));
                        multiMap.put(settleformid, settleTemp);
                    }
                }
            }
        });

        // The settlements were read and adjusted before this call; only the saves run inside it.
        // They go in order: invoices, chosen relation rows, hasinvoice-marked settlements, then
        // tax-adjusted settlements, with one save per formid.
        TXUtils.executeWithTX( txhandle -> {
            // 发票保存
            if(!this.invoiceMapping.isEmpty()) {
                SaveServiceHelper.save(this.invoiceMapping.values().toArray(new DynamicObject[0]));
            }

            // 发票中间保存
            if(!this.invoiceSettleRelMaxMapping.isEmpty()) {
                SaveServiceHelper.save(this.invoiceSettleRelMaxMapping.values().toArray(new DynamicObject[0]));
            }

            // 需要更新的结算保存
            if(this.needUpdateSettle != null) {
                this.needUpdateSettle.values().forEach( v -> SaveServiceHelper.save(v));
            }

            multiMap.keySet().forEach( v -> {
                Collection<DynamicObject> settles = multiMap.get(v);
                SaveServiceHelper.save(settles.toArray(new DynamicObject[settles.size()]));
            });
        });
    }

    /**
     * Searches only the chosen largest relation row per invoice, so a settlement reached only
     * through a smaller row yields null. The first match wins, and HashMap order decides which one
     * when several invoices point at the same settlement.
     */
    private DynamicObject getSettleInvoice(String settleformid, long settleid) {
        for (Map.Entry<Object, DynamicObject> rel : this.invoiceSettleRelMaxMapping.entrySet()) {
            if (settleid == rel.getValue().getLong("settleid") && settleformid.equals(rel.getValue().getString("settleformid"))) {
                return this.invoiceMapping.get(rel.getKey());
            }
        }
        return null;
    }

    public Map<String, DynamicObject> getInvoiceMapping() {
        return invoiceMapping;
    }

    public Map<Object, DynamicObject> getAllcheckingBillMapping() {
        return allcheckingBillMapping;
    }

    public Map<Object, DynamicObject> getCheckingBillMapping() {
        return checkingBillMapping;
    }

    public Map<Object, Object> getInvoiceOrderNumMap() {
        return invoiceOrderNumMap;
    }

    public Map<Object, DynamicObject> getInvoiceSettleRelMaxMapping() {
        return invoiceSettleRelMaxMapping;
    }

    /**
     * The class never writes this map itself. Callers fill it through this getter with "formid&id"
     * keys and deltas that save() adds, so negative values reduce the taxes.
     */
    public Map<String, BigDecimal> getCheckingBillMapping_() {
        return checkingBillMapping_;
    }

    public Map<String, DynamicObject[]> getNeedUpdateSettle() {
        return needUpdateSettle;
    }

    public Set<String> getInvoiceFilter() {
        return invoiceFilter;
    }

    public IErDao getInvoiceDao() {
        return invoiceDao;
    }

    public Map<String, String> getCustInvSequenceInvoiceidRelMap() {
        return custInvSequenceInvoiceidRelMap;
    }

    /**
     * Replaces the map outright; a later query() writes into the new one.
     */
    public void setCustInvSequenceInvoiceidRelMap(Map<String, String> custInvSequenceInvoiceidRelMap) {
        this.custInvSequenceInvoiceidRelMap = custInvSequenceInvoiceidRelMap;
    }

}
