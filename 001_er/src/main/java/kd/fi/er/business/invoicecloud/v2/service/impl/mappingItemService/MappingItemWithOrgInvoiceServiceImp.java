/*
 * Assigns an expense or trip item id to every invoice line in the invoice context, based on the
 * bill's organization. process reads that organization from the bill, builds an ordered factor
 * list, and loads the mappings available to the organization. It then narrows their item ids
 * through filterOrgUse (expense) or tripFilter (trip), which also fill expIdMap or tripItemIdMap.
 * Only after that does rowExchangeBO turn the mappings into RelationBO candidates, because it
 * reads those maps. For each invoice line, every candidate is scored against invoice and bill
 * values, the top-ranked ones are kept, and mapping breaks ties in a fixed order.
 */
package kd.fi.er.business.invoicecloud.v2.service.impl.mappingItemService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.v2.InvoiceContext;
import kd.fi.er.business.invoicecloud.v2.expenserange.MappingItemUtils;
import kd.fi.er.business.pool.reim.util.ReimBotpUtils;
import kd.fi.er.business.utils.ErEntityTypeUtils;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.business.utils.InvoiceUtils;
import kd.fi.er.common.model.invoice.bo.InvoiceItemEntryBO;
import kd.fi.er.common.model.invoice.bo.RelationBO;
import kd.fi.er.common.model.invoice.merge.ItemEnum;

/**
 * 描述：（财务云-票据）根据约定的优先级，将票据信息与 费用/差旅事项的映射信息进行匹配
 *     1、获取（费用/差旅）指定 组织 可使用的 费用/差旅 事项，去除差旅跨组织费用（组织不统一）
 *     2、将其统一更改为 RelationBO ，并设置 priorityList 的所有字段的值
 *     3、获取到（费用/差旅）单据 上的数据值并赋值 BillFactor
 *     4、获取发票明细上的 商品名称、购方名称、出发城市、到达城市、发票类型、goodsCode
 *     5、发票 与 RelationBO 进行逐项比较，获取发票所适配的所有 RelationBO
 *     6、所有适配的 RelationBO 中根据业务规则找出“最适”的 itemId
 */
public class MappingItemWithOrgInvoiceServiceImp extends MappingItemServiceI {

    /**
     * Decides which item field, organization field, ItemEnum and filter branch are used
     * throughout.
     */
    private BillType billType;
    /**
     * Source of the organization, cost department, entity name, formid and every bill_ factor
     * value.
     */
    private DynamicObject dataEntity;

    //映射中的项目ID 与 同一 masterid 下可用项目ID 的对应关系
    private Map<Object, Object> expIdMap = new HashMap<>();
    /**
     * Filled by tripFilter: maps a mapping's trip item id to an item usable in the bill's
     * organization that has the same masterid. rowExchangeBO reads it whenever the bill type is
     * not expense.
     */
    private HashMap<Object, Object> tripItemIdMap = new HashMap<>();

    /**
     * Also logs each priority key for every candidate on every invoice line, so log volume grows
     * with lines times mappings times keys.
     */
    private static final Log log = LogFactory.getLog(MappingItemWithOrgInvoiceServiceImp.class);
    /**
     * Passed as the algo key to every queryDataSet call in this class.
     */
    private static final String ALGO_KEY = MappingItemWithOrgInvoiceServiceImp.class.getName();

    /**
     * Each constant carries a type code, the item field name on the mapping entity, the ItemEnum
     * stamped on invoice lines, and the bill field holding the organization: costcompany for
     * expense, company for trip.
     */
    public enum BillType{

        ExpenseItem("1", "expenseitem", ItemEnum.EXPENSE_ITEM, "costcompany"),
        TripItem("2", "tripitem", ItemEnum.TRIP_ITEM, "company");

        private String type;
        private String item;
        private ItemEnum itemEnum;
        private String orgClumn;

        BillType(String type, String item, ItemEnum itemEnum, String orgClumn){
            this.type = type;
            this.item = item;
            this.itemEnum = itemEnum;
            this.orgClumn = orgClumn;
        }

        public String getType(){
            return type;
        }

        public String getItem(){
            return item;
        }

        public ItemEnum getItemEnum() {
            return itemEnum;
        }

        public String getOrgClumn() {
            return orgClumn;
        }
    }

    /**
     * Nothing is queried here; all lookups happen in process, which reads dataEntity through
     * billType's field names.
     */
    public MappingItemWithOrgInvoiceServiceImp(InvoiceContext invoiceContext, BillType billType, DynamicObject dataEntity) {
        super(invoiceContext);
        this.billType = billType;
        this.dataEntity = dataEntity;
    }

    @Override
    public void process() {

        // Without an organization no mapping can be loaded, so the invoice lines keep whatever
        // item id they already had.
        DynamicObject org = dataEntity.getDynamicObject(billType.getOrgClumn());
        if(org == null){
            return ;
        }
        // The same ordered list drives the selected fields, the factors stored on each RelationBO,
        // the bill values read, and the scoring loop.
        List<String> priorityList = getFactorAndPriority();
        String selectFields = getSelectFields(priorityList);

        // The cast assumes the organization's primary key is a Long.
        Long orgId = (Long) org.getPkValue();
        List<DynamicObject> mappings = MappingItemUtils.getAvailableMapping(billType, orgId, selectFields);

        // A mapping without an item contributes null to this set; the conversion loop below skips
        // such mappings anyway.
        Set<Object> itemIds = mappings.stream().map(v->{
            DynamicObject item = v.getDynamicObject(billType.getItem());
            return item == null? null: item.getPkValue();
        }).collect(Collectors.toSet());

        //过滤映射信息中的费用项目
        filterOrgUse(itemIds);

        //过滤差旅跨组织映射数据
        tripFilter(itemIds);

        // 将可用的 mappings 转换为 RelationBO
        List<RelationBO> mappingItemBo = Lists.newArrayListWithExpectedSize(mappings.size());
        // Only mappings whose item id survived both filters become candidates, so an empty itemIds
        // (for example, no er_billtype found) leaves no candidates and every line gets 0.
        for (DynamicObject mappingItem : mappings){
            DynamicObject item = mappingItem.getDynamicObject(billType.getItem());
            if(item == null || !itemIds.contains(item.getPkValue()))
                continue;
            RelationBO relationBO = rowExchangeBO(mappingItem, priorityList);
            mappingItemBo.add(relationBO);
        }

        // 单据信息
        Map<String, Object> billFactor = billFactors(priorityList);
        // 发票信息
        Map<String, String> invoiceFactor = Maps.newHashMapWithExpectedSize(3);

        // The candidate list and billFactor are built once and reused for each invoice line; only
        // invoiceFactor is rebuilt per line.
        List<InvoiceItemEntryBO> invoiceItemEntryBOs = invoiceContext.getInvoiceItemEntryBOs();
        long startTime = System.currentTimeMillis();
        for(InvoiceItemEntryBO invoiceItemEntryBO : invoiceItemEntryBOs){
            // The map is reused across lines, so clearing it prevents a value from the previous
            // line from leaking into this one.
            invoiceFactor.clear();

            // 填充发票信息
            invoiceFactor.put("inv_ext_goodnames", invoiceItemEntryBO.getGootsName());
            // Buyer name, cities and invoice type come from the parent invoice, so all lines of
            // one invoice share them; goods name and goods code are per line.
            invoiceFactor.put("inv_ext_buyerorgname", invoiceItemEntryBO.getInvoiceEntryBO().getBuyerOrgName());
            invoiceFactor.put("inv_ext_startcity", invoiceItemEntryBO.getInvoiceEntryBO().getStartCity());
            invoiceFactor.put("inv_ext_destcity", invoiceItemEntryBO.getInvoiceEntryBO().getDestCity());
            invoiceFactor.put("inv_invoicetype", invoiceItemEntryBO.getInvoiceEntryBO().getInvoiceType());
            // The goods code is stored under inv_ratetype, so mapFactors later compares it with
            // the mapping's inv_ratetype.mergecode.
            invoiceFactor.put("inv_ratetype", invoiceItemEntryBO.getGoodsCode());

            List<RelationBO> maxList = Lists.newArrayList();
            // The same RelationBO objects are reused for every line, so init is called before each
            // is scored again.
            for (RelationBO relationBO : mappingItemBo){
                relationBO.init();
                for (String key : priorityList){
                    log.info("priority key : " + key);
                    // The inv_ext_ test must come first, because those keys also contain inv_ and
                    // would otherwise take the single-value comparison.
                    if (StringUtils.contains(key,"inv_ext_")) {
                        //映射商品信息里多条，针对这类字段特殊处理
                        mapInvoiceFactor(key,invoiceFactor.get(key), relationBO);
                    } else if (StringUtils.contains(key,"inv_")){
                        // inv_invoicetype and inv_ratetype are compared against the invoice map;
                        // any key without inv_ (bill_org, bill_applier, bill_description) falls to
                        // the bill map below.
                        relationBO.setMapResult(mapFactors(invoiceFactor.get(key), relationBO.getFactorInfo(key), key), key);
                    } else{
                        relationBO.setMapResult(mapFactors(billFactor.get(key), relationBO.getFactorInfo(key), key), key);
                    }

                }
                // 没有任何因素匹配，跳过该映射信息
                if(relationBO.getAccordWith() == 0){
                    continue;
                }
                if(maxList.isEmpty()){
                    maxList.add(relationBO);
                    continue;
                }
                // maxList holds only candidates that rank equally, so comparing against its first
                // entry is enough.
                RelationBO thisBO = maxList.get(0);
                int result = thisBO.compareTo(relationBO);
                // case -1 deliberately falls through. The list is cleared and the new,
                // higher-ranked candidate added; 0 appends a tie; any other result leaves the list
                // unchanged.
                switch (result){
                    case -1:maxList.clear();
                    case 0 :maxList.add(relationBO);
                }
            }
            log.info("映射发票信息>>>>>>所有匹配到的映射信息：" + maxList);
            // Returns 0 when no candidate survives the tie-break rules.
            Long itemId = mapping(maxList, priorityList, orgId);

            // 差旅，没有匹配，为 0 ，尝试使用其他费用
            if(Objects.equals(itemId , 0L) && BillType.TripItem == billType){
                // For trip bills with no match, a configured other-charges item is used, but only
                // if it appears in the set held by the organization's base-data filter for
                // er_tripexpenseitem.
                Long ItemID = ErStdConfig.getInvoiceCloudOtherCharges(billType.getItemEnum());
                if(ItemID != null){
                    QFilter qf = BaseDataServiceHelper.getBaseDataProFilter("er_tripexpenseitem", orgId, "id");
                    Object conuseId = qf.getValue();
                    if(conuseId instanceof Set && ((Set<Object>) conuseId).contains(ItemID)){
                        itemId = ItemID;
                    }
                }
            }
            // Lines with no match get item id 0 rather than null, and are still stamped with the
            // bill type's ItemEnum.
            invoiceItemEntryBO.setExpenseItemId(itemId);

            invoiceItemEntryBO.setItemEnum(this.billType.getItemEnum());
        }
        log.info("映射发票信息>>>>>> 关联" + invoiceItemEntryBOs.size() + "张发票需要" + (System.currentTimeMillis() - startTime) + "ms");
    }

    /**
     * A String factor that is blank never matches. For bill_description, the bill text only has to
     * contain the factor: "taxi to airport" matches "taxi". For inv_ratetype, the invoice goods
     * code is compared with the factor's mergecode. Any other DynamicObject factor matches on
     * equal primary keys, and a null bill value fails.
     */
    protected boolean mapFactors(Object invoiceInfo, Object relationFactor, String key){
        if(relationFactor instanceof String){
            if(StringUtils.isBlank(relationFactor))
                return false;
            if(StringUtils.equals("bill_description", key)){
                return StringUtils.contains((String) invoiceInfo, (String) relationFactor);
            }
            return Objects.equals(invoiceInfo, relationFactor);
        } else if(relationFactor instanceof DynamicObject){
            if(StringUtils.equals("inv_ratetype", key)){
                String mergecode = ((DynamicObject) relationFactor).getString("mergecode");
                return Objects.equals(invoiceInfo, mergecode);
            }
            if(invoiceInfo == null || relationFactor == null){
                return false;
            }
            return Objects.equals(((DynamicObject) invoiceInfo).getPkValue(), ((DynamicObject) relationFactor).getPkValue());
        }
        return false;
    }

    /**
     * 发票商品项目的数据有多条，针对他们映射出来的数据进行对比
     * @param factorKey 因素key inv_ext_xx
     * @param factorValue 因素value
     * @param relationBO 当前计算的项目
     */
    private void mapInvoiceFactor(String factorKey, String factorValue, RelationBO relationBO){
        //因素映射数据（0：精准 1：模糊）
        List<RelationBO.InvoiceOtherMapFactor> factors = relationBO.getInvoiceOtherMapFactorList();
        // Each entry pairs one invoice factor key and one mapping type ("0" exact, "1" fuzzy) with
        // its set of values, as grouped in rowExchangeBO.
        log.info("映射因素factors : " + factors);
        //得到符合条件的映射数据
        List<RelationBO.InvoiceOtherMapFactor> factorsOfKey = factors.stream().filter(v->StringUtils.equals(v.getInvoiceFactor(),factorKey)).collect(Collectors.toList());
        // The two flags are tracked separately, so one key can score both an exact and a fuzzy
        // hit.
        boolean allMatch = false;
        boolean partMatch = false;
        // Example: factorValue "ABC Trading Co" against a fuzzy entry {"Trading"} gives partMatch
        // true and allMatch false; an exact entry {"ABC Trading Co"} would set allMatch.
        for (RelationBO.InvoiceOtherMapFactor factor : factorsOfKey) {
            //购货单位名称：需要进行全角/半角转换
            if(StringUtils.equals(factor.getInvoiceFactor(),"inv_ext_buyerorgname")){
                if(StringUtils.equals(factor.getMappingType(),"0")){
                    //精准搜索：发票信息中每个实体里的每个因素和映射规则里的每个因素，一一对比，只要有一个一样，就算对上了
                    //需要全角/半角转换
                    if(factor.getMapFactor().stream().anyMatch(v->StringUtils.equals(
                            InvoiceUtils.repeatSign(factorValue),
                            InvoiceUtils.repeatSign(v)
                    ))){
                        allMatch = true;
                    }
                } else if(StringUtils.equals(factor.getMappingType(),"1")){
                    //模糊搜索：发票信息中每个实体里的每个因素和映射规则里的每个因素，一一对比，只要有一个包含，就算对上了
                    if(factor.getMapFactor().stream().anyMatch(v->StringUtils.contains(
                            InvoiceUtils.repeatSign(factorValue),
                            InvoiceUtils.repeatSign(v)
                    ))){
                        partMatch = true;
                    }
                }
            }else{
                if(StringUtils.equals(factor.getMappingType(),"0")){
                    //精准搜索：发票信息中每个实体里的每个因素和映射规则里的每个因素，一一对比，只要有一个一样，就算对上了
                    if(factor.getMapFactor().stream().anyMatch(v->StringUtils.equals(factorValue,v))){
                        allMatch = true;
                    }
                } else if(StringUtils.equals(factor.getMappingType(),"1")){
                    //模糊搜索：发票信息中每个实体里的每个因素和映射规则里的每个因素，一一对比，只要有一个包含，就算对上了
                    if(factor.getMapFactor().stream().anyMatch(v->StringUtils.contains(factorValue,v))){
                        partMatch = true;
                    }
                }
            }

        }

        // Both results are always recorded under the key, tagged with the mapping type, even when
        // no entry exists for the key (both false then).
        relationBO.setMapResult(allMatch, factorKey, "0");
        relationBO.setMapResult(partMatch, factorKey, "1");
    }

    /**
     * Configured order is kept as written. For example, " inv_invoicetype, bill_org" becomes
     * [inv_invoicetype, bill_org], so only those two factors are scored. The returned list is
     * fixed-size.
     */
    protected List<String> getFactorAndPriority(){
        String factors = ErStdConfig.getInvoiceRelationItemFactor();
        List<String> priorityList;
        if(StringUtils.isBlank(factors)){
            priorityList = Arrays.asList("inv_ext_goodnames", "inv_ext_buyerorgname", "inv_ext_startcity",
                    "inv_ext_destcity", "inv_invoicetype",  "inv_ratetype", "bill_org", "bill_applier", "bill_description");
        }else{
            String[] column = factors.split(",");
            priorityList = Arrays.asList(column).stream().filter(value -> value != null).map(String::trim).collect(Collectors.toList());
        }
        log.info("映射发票信息，优先级顺序：" + priorityList);
        return priorityList;
    }

    /**
     * Example for expense with [inv_ext_goodnames, inv_ratetype, bill_org]:
     * "entryentity.inv_mappingtype,entryentity.invoicefactor,entryentity.mapfactor,inv_ratetype.mergecode,bill_org,expenseitem.id,
     * ctrlstrategy, id, modifytime, createorg, relbilltype".
     */
    protected String getSelectFields(List<String> priorityList){
        String itemStr = this.billType.getItem();
        String mustSelectFields = itemStr + ".id, ctrlstrategy, id, modifytime, createorg, relbilltype";
        StringBuilder sb = new StringBuilder();
        //entryentity字段前面没有包含，项目要单独加
        Set<String> entityClumn = Sets.newHashSet(
                "inv_ext_buyerorgname",
                "inv_ext_startcity",
                "inv_ext_destcity",
                "inv_ext_goodnames"
        );
        // The entry columns are added once, however many inv_ext_ keys the list holds.
        boolean isAdded = false;
        for(String clumn : priorityList){
            if(entityClumn.contains(clumn)){
                if(!isAdded){
                    sb.append("entryentity.inv_mappingtype,entryentity.invoicefactor,entryentity.mapfactor");
                    isAdded = true;
                }
            }else if(StringUtils.equals("inv_ratetype", clumn)){
                // Only mergecode is needed from inv_ratetype, because mapFactors compares that
                // field with the goods code.
                sb.append("inv_ratetype.mergecode");
            }else{
                sb.append(clumn);
            }
            sb.append(",");
        }

        // The fixed fields are what rowExchangeBO and mapping read: item id, modify time, create
        // organization and relbilltype.
        sb.append(mustSelectFields);
        return sb.toString();
    }

    protected RelationBO rowExchangeBO(DynamicObject relationInfo,List<String> priorityList){
        // 动态实体类型中使用 . 的时候，会自动构造成 属性 ，故直接用 get 方法
        Object itemId = relationInfo.get(billType.getItem() + ".id");

        // 费用时，替换为报销单费用项目id
        if(BillType.ExpenseItem == this.billType && expIdMap != null){
            // The mapped item id is replaced by the id available to this bill that shares its
            // masterid; ids missing from the map keep their own value.
            Object id = expIdMap.get(itemId);
            if(id != null){
                itemId = id;
            }
        }else if(tripItemIdMap != null){
            Object id = tripItemIdMap.get(itemId);
            if(id != null){
                itemId = id;
            }
        }
        // The item id must be a Long here, and createorg must be set on the mapping, or the next
        // lines fail.
        RelationBO relationBO = new RelationBO((Long) itemId, priorityList);
        relationBO.setModifyTime(relationInfo.getDate("modifytime"));
        relationBO.setCreateOrgId((Long) relationInfo.getDynamicObject("createorg").getPkValue());
        relationBO.setRelbilltype(relationInfo.getString("relbilltype"));

        // 映射信息上存在且有值的优先级字段，记录为比较因素
        DataEntityPropertyCollection typColl =  relationInfo.getDynamicObjectType().getProperties();
        // Only columns that exist on the mapping's type and hold a non-blank String or a
        // DynamicObject become factors; others are not stored.
        for(String column : priorityList){
            Object obj = typColl.get(column);
            if(obj == null){
                continue;
            }
            Object value = relationInfo.get(column);
            if((value instanceof String && StringUtils.isNotBlank(value)) || (value instanceof DynamicObject && value != null)){
                relationBO.putFactorInfo(column, value);
            }
        }
        //设置发票明细映射数据：商品名称、购方名称等
        DynamicObjectCollection goodsInfo = relationInfo.getDynamicObjectCollection("entryentity");
        // Example: rows (goodnames,0,hotel), (goodnames,0,lodging), (goodnames,1,air) produce two
        // entries: goodnames/0 {hotel, lodging} and goodnames/1 {air}.
        if(!goodsInfo.isEmpty()){
            Set<String> invoiceFactorSet = goodsInfo.stream().map(v->v.getString("invoicefactor")).collect(Collectors.toSet());
            for (String invoiceFactor : invoiceFactorSet) {
                //映射类型集合
                Set<String> mappingTypeList = goodsInfo.stream().filter(v->StringUtils.equals(v.getString("invoicefactor"),invoiceFactor))
                        .map(goods->goods.getString("inv_mappingtype")).collect(Collectors.toSet());
                for (String mappingType : mappingTypeList) {
                    //映射因素集合
                    Set<String> mapFactor = goodsInfo.stream().filter(v->StringUtils.equals(v.getString("invoicefactor"),invoiceFactor))
                            .filter(goods->StringUtils.equals(goods.getString("inv_mappingtype"),mappingType))
                            .map(goods->goods.getString("mapfactor")).collect(Collectors.toSet());
                    RelationBO.InvoiceOtherMapFactor invoiceOtherMapFactor = new RelationBO.InvoiceOtherMapFactor();
                    invoiceOtherMapFactor.setInvoiceFactor(invoiceFactor);
                    invoiceOtherMapFactor.setMappingType(mappingType);
                    invoiceOtherMapFactor.setMapFactor(mapFactor);
                    relationBO.getInvoiceOtherMapFactorList().add(invoiceOtherMapFactor);
                }
            }
        }
        return relationBO;
    }

    /**
     * Any key containing "bill_" reads the bill field named after the first underscore: bill_org
     * reads org, and bill_description reads description.
     */
    protected Map<String, Object> billFactors(List<String> priorityList){
        Map<String, Object> billFactor = Maps.newHashMap();
        for(String billKey : priorityList){
            if(billKey.contains("bill_")){
                String key = billKey.split("_")[1];
                billFactor.put(billKey, dataEntity.get(key));
            }
        }
        return billFactor;
    }

    /**
     * Keeps only mapped trip items whose masterid matches an enabled trip item usable in the
     * bill's organization, and records a usable substitute for each one.
     */
    private void tripFilter(Set<Object> itemIds){
        if(BillType.TripItem != billType)
            return ;

        DynamicObject org = dataEntity.getDynamicObject(billType.getOrgClumn());
        Long orgId = (Long) org.getPkValue();
        // The filter's value is taken as the collection of trip item ids usable in this
        // organization.
        QFilter baseDataIdInFilter = BaseDataServiceHelper.getBaseDataIdInFilter("er_tripexpenseitem", orgId);
        Set<Object> tripItemIds_inOrg = new HashSet<>((Collection<Object>)baseDataIdInFilter.getValue());

        Set<Object> allItemIds = new HashSet<>(tripItemIds_inOrg.size());
        allItemIds.addAll(itemIds);
        allItemIds.addAll(tripItemIds_inOrg);

        Map<Object, Object> id_masterid = new HashMap<>(allItemIds.size());
        // One query fetches masterid for both the mapped ids and the organization's ids, so later
        // lookups need no further database access.
        DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY,
                "er_tripexpenseitem",
                "id,masterid,enable",
                new QFilter("id", "in", allItemIds).toArray(),
                null);
        try{
            for(Row row : ds){
                Object id = row.get("id");
                Object masterid = row.get("masterid");
                Object enable = row.get("enable");

                // An organization item that is not enabled gets no masterid entry, so it cannot
                // qualify any mapped item.
                if(tripItemIds_inOrg.contains(id) && !"1".equals(enable))
                    continue;

                id_masterid.put(id, masterid);
            }
        }finally {
            if (ds != null) ds.close();
        }

        // 本组织可用差旅项目的 masterid 集合
        Set<Object> tripItemIds_inOrg_mid = tripItemIds_inOrg.stream().map(v -> id_masterid.get(v)).collect(Collectors.toSet());


        // 过滤掉 masterid 不在本组织可用范围内的项目
        itemIds.removeIf(v -> !tripItemIds_inOrg_mid.contains(id_masterid.get(v)));

        Map<Object, Set<Object>> tripItemMasterid_ids = new HashMap<>(tripItemIds_inOrg.size());
        for(Object id : tripItemIds_inOrg){
            Object mid = id_masterid.get(id);
            if(mid == null)
                continue;
            Set<Object> ids = tripItemMasterid_ids.get(mid);
            if(ids == null){
                ids = new HashSet<>(1);
                tripItemMasterid_ids.put(mid, ids);
            }
            ids.add(id);
        }

        // When several organization ids share a masterid, the substitute is whichever the HashSet
        // iterator returns first.
        tripItemIdMap = new HashMap<>(itemIds.size());
        for(Object id : itemIds){
            Object mid = id_masterid.get(id);
            Set<Object> set = tripItemMasterid_ids.get(mid);
            if(set != null && !set.isEmpty()){
                tripItemIdMap.put(id, set.iterator().next());
            }
        }
    }

    /**
     * Expense-only filter: keeps mapped items whose masterid matches an enabled item of the bill's
     * type that is also allowed for its cost department and organization.
     */
    private void filterOrgUse(Set<Object> itemIds){
        if(BillType.TripItem == this.billType)
            return ;

        String entryName = dataEntity.getDataEntityType().getName();
        // 费用/差旅记录单不过滤
        if(StringUtils.equals(entryName, "er_expense_recordbill") || StringUtils.equals(entryName, "er_trip_recordbill"))
            return ;

        DynamicObject billtype = BusinessDataServiceHelper.loadSingle("er_billtype", "id",
                new QFilter[] { QFilter.of("number = ?", new Object[] { entryName }) });
        // A bill whose entity name is not registered as an er_billtype gets no usable items, so
        // every invoice line ends up with 0.
        if(billtype == null){
            itemIds.clear();
            return ;
        }

        DynamicObject org = dataEntity.getDynamicObject(this.billType.getOrgClumn());
        Long orgId = (Long) org.getPkValue();
        DynamicObject costDept = dataEntity.getDynamicObject("costdept");
        // 0 is passed as the department id when the bill has no cost department.
        Long costDeptId = 0L;
        if(costDept != null){
            costDeptId = (Long) costDept.getPkValue();
        }

        Set<Object> itemIdOfCostDepts = ReimBotpUtils.getAllowUseItemsId(entryName, costDeptId, orgId);
        // The allowed item ids are intersected with the bill type's enabled er_expenseitembill
        // rows.
        QFilter qf = new QFilter("billtype", "=", billtype.get("id"));
        qf.and(new QFilter("expenseitem", "in", itemIdOfCostDepts));
        qf.and(new QFilter("enable", "=", "1"));

        Set<Object> itemIdOfbillType = new HashSet<>(itemIdOfCostDepts.size());
        DataSet ds = QueryServiceHelper.queryDataSet(ALGO_KEY,
                "er_expenseitembill",
                "expenseitem",
                qf.toArray(),
                null);
        try{
            for (Row row : ds){
                itemIdOfbillType.add(row.get("expenseitem"));
            }
        }finally {
            if (ds != null) ds.close();
        }

        Set<Object> allItemIds = new HashSet<>(itemIdOfbillType.size());
        allItemIds.addAll(itemIds);
        allItemIds.addAll(itemIdOfbillType);

        Map<Object, Object> id_masterid = new HashMap<>(allItemIds.size());
        // Masterids come from er_expenseitemedit for the mapped ids and the bill type's ids
        // together.
        DataSet masterIdDs = QueryServiceHelper.queryDataSet(ALGO_KEY,
                "er_expenseitemedit",
                "id,masterid",
                new QFilter("id", "in", allItemIds).toArray(),
                null);
        try{
            for(Row row : masterIdDs){
                Object id = row.get("id");
                Object masterid = row.get("masterid");
                id_masterid.put(id, masterid);
            }
        }finally {
            if (masterIdDs != null) masterIdDs.close();
        }

        Set<Object> itemIdOfbillType_mid = itemIdOfbillType.stream().map(v -> id_masterid.get(v)).collect(Collectors.toSet());
        // A mapped item survives if any bill-type item shares its masterid, even when its own id
        // differs.
        itemIds.removeIf(v -> !itemIdOfbillType_mid.contains(id_masterid.get(v)));
        log.info("映射发票信息，过滤后得到的费用项目：" + itemIds);


        Map<Object, Set<Object>> expMasterid_ids = new HashMap<>(itemIdOfbillType.size());
        for(Object id : itemIdOfbillType){
            Object mid = id_masterid.get(id);

            Set<Object> ids = expMasterid_ids.get(mid);
            if(ids == null){
                ids = new HashSet<>(1);
                expMasterid_ids.put(mid, ids);
            }
            ids.add(id);
        }
        // Built after the removal, so only surviving ids get a substitute; with several candidates
        // per masterid, the HashSet iterator decides.
        expIdMap = new HashMap<>(itemIds.size());
        for(Object id : itemIds){
            Object mid = id_masterid.get(id);
            Set<Object> set = expMasterid_ids.get(mid);
            if(set != null && !set.isEmpty()){
                expIdMap.put(id, set.iterator().next());
            }
        }
    }

    /**
     * Daily reimbursement gives "1", public reimbursement "3", trip reimbursement "2", and any
     * other formid is returned unchanged; the result is compared with each mapping's relbilltype.
     */
    protected String changerEnum() {
        String key = "";
        String formid = dataEntity.getString("formid");
        if (ErEntityTypeUtils.isDailyReimburseBill(formid)) {
            key = "1";
        } else if (ErEntityTypeUtils.isPublicReimburseBill(formid)) {
            key = "3";
        } else if (ErEntityTypeUtils.isTripReimburseBill(formid)) {
            key = "2";
        } else {
            key = formid;
        }
        return key;
    }

    /**
     * Tie-break order: all scored factors true, then the highest accordWith, then create
     * organization equal to the bill's, then a matching relbilltype, then the latest modify time.
     * Each filter returns early only if it leaves exactly one candidate.
     */
    protected Long mapping(List<RelationBO> maxList, List<String> priorityList, Long orgId){
        if(maxList.isEmpty()){
            log.info("映射发票信息，未匹配到费用/差旅项目！");
            return 0L;
        }
        //单项匹配匹配成功的映射信息
        if(maxList.size() == 1){
            log.info("映射发票信息，单项匹配匹配成功的映射信息：" + maxList);
            return maxList.get(0).getItemId();
        }

        //1.匹配结果均为true的映射数据
        List<RelationBO> allList = maxList.stream().filter(bo -> bo.realMapResult()).collect(Collectors.toList());
        if (allList.isEmpty()) {
            log.info("映射发票信息，精准匹配未匹配到费用/差旅项目！");
            return 0L;
        }
        log.info("映射发票信息，精准匹配匹配到的映射信息：" + allList);
        //2.匹配因素最多的
        int accordWith = allList.stream().max(
                Comparator.comparingInt(RelationBO::getAccordWith)).get().getAccordWith();
        List<RelationBO> finalList = allList.stream().filter(bo -> bo.getAccordWith() == accordWith).collect(Collectors.toList());
        if(finalList.isEmpty()){
            log.info("映射发票信息，多维匹配未匹配到费用/差旅项目！");
            return 0L;
        }
        log.info("映射发票信息，最终得到的映射信息：" + finalList);
        if(finalList.size() == 1){
            return finalList.get(0).getItemId();
        }

        //3.创建组织与当前组织相同
        List<RelationBO> createOrgList = finalList.stream().filter(bo -> bo.getCreateOrgId() == orgId.longValue()).collect(Collectors.toList());
        if(!createOrgList.isEmpty() && createOrgList.size() == 1){
            log.info("映射发票信息，过滤创建组织得到的映射信息：" + createOrgList);
            return createOrgList.get(0).getItemId();
        }
        //4.单据类型相同：报销单类型
        String reBillType = changerEnum();
        List<RelationBO> reBillTypeList = finalList.stream().filter(bo -> StringUtils.equals(reBillType,bo.getRelbilltype())).collect(Collectors.toList());
        if(!reBillTypeList.isEmpty() && reBillTypeList.size() == 1){
            log.info("映射发票信息，过滤单据类型得到的映射信息：" + reBillTypeList);
            return reBillTypeList.get(0).getItemId();
        }
        //5.比较修改时间：拿最大的时间
        List<RelationBO> modifyTimeList = finalList.stream().sorted((thisbo , otherbo) -> otherbo.getModifyTime().compareTo(thisbo.getModifyTime())).collect(Collectors.toList());
        log.info("映射发票信息，过滤修改时间得到的映射信息：" + modifyTimeList);
        return modifyTimeList.get(0).getItemId();
    }
}
