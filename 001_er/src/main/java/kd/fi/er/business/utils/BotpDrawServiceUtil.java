/*
 * Queries the business-flow link tracker to find bills that were generated from given source bills
 * (downstream) or that given bills came from (upstream). It uses those links to prune display maps
 * and to report whether linked bills exist. It also opens the link-tracker form and prepares and
 * unpacks pull (draw) conversions. All methods are static and share no state. The four-argument
 * buildDrawArgs resolves a rule through getRuleId, then delegates to the five-argument form, where
 * an extension plugin may still replace the rule.
 */
package kd.fi.er.business.utils;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkDownNode;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.fi.er.business.ext.enums.ErExtcaseEnum;
import kd.fi.er.business.ext.helper.ErExtHelper;
import kd.fi.er.common.BotpPO.downNodeBill;

/**
 * @Description 公共下游单据查询服务
 */
public class BotpDrawServiceUtil {
    /**
     * 过滤已生成下游借款单的申请单数据
     *
     * @param showDataMap   展示数据，key为申请单id
     * @param checkPaidBill 是否同时检查状态为G的借款单，并返回被移除数据的单据编号
     * @return 被移除数据的单据编号
     */
    public static <T> Set removeExistDownLoanBill(Map<Long, List<T>> showDataMap, boolean checkPaidBill) {
        // The returned set stays empty unless checkPaidBill is true and a removed entry's first
        // item is a ListSelectedRow or DynamicObject; a null or empty map returns it at once.
        Set set = new HashSet();
        if (showDataMap == null || showDataMap.isEmpty()) {
            return set;
        }
        // Each returned node is one source row of a daily apply bill; its target nodes carry the
        // ids of bills generated from that row.
        List<BFRowLinkDownNode> lowerReachesList =
                BFTrackerServiceHelper.loadLinkDownNodes("er_dailyapplybill", null, showDataMap.keySet().toArray(new Long[]{}));
        if (lowerReachesList == null) {
            return set;
        }
        // Per source row the linked target bill ids are kept, and allTargetBillList gathers every
        // id so one query covers them all.
        Map<BFRowId, List<Long>> lowerReachesMap = Maps.newHashMapWithExpectedSize(2);
        //allTargetBillList为所有下拉到单据的集合
        List<Long> allTargetBillList = Lists.newArrayList();
        //遍历获得上游单据下所有单据并存入集合
        for (BFRowLinkDownNode downNode : lowerReachesList) {
            List<Long> targetBillList = Lists.newArrayListWithExpectedSize(2);
            Iterator<BFRowLinkDownNode> downNodeIt = downNode.getTNodes().values().iterator();
            while (downNodeIt.hasNext()) {
                targetBillList.add((downNodeIt.next()).getRowId().getBillId());
            }
            lowerReachesMap.put(downNode.getRowId(), targetBillList);
            allTargetBillList.addAll(targetBillList);
        }
        QFilter qf = new QFilter("id", "in", allTargetBillList);
        // Status G is treated as an existing loan bill only when checkPaidBill is set; otherwise
        // only statuses A to F block display.
        if (checkPaidBill) {
            qf.and(new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D", "E", "F", "G"}));
        } else {
            qf.and(new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D", "E", "F"}));

        }
        // Only ids found in er_dailyloanbill with a listed status come back, so linked bills of
        // other types drop out here.
        DynamicObjectCollection loanBills = QueryServiceHelper.query("er_dailyloanbill", "id", new QFilter[]{qf});
        List<Long> noShowlist = loanBills.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
        //遍历判断并且移除不需要展示的行
        for (Map.Entry<BFRowId, List<Long>> entrySet : lowerReachesMap.entrySet()) {
            boolean contain = false;
            for (Long noshowBill : noShowlist) {
                if (entrySet.getValue().contains(noshowBill)) {
                    contain = true;
                    break;
                }
            }
            if (contain) {
                // The list is read before removal so its first item can supply the bill number; a
                // second row of an already removed bill gets null, which the null check covers.
                List list = showDataMap.get(entrySet.getKey().getBillId());
                showDataMap.remove(entrySet.getKey().getBillId());
                if (checkPaidBill) {
                    if (list != null && list.size() > 0) {
                        Object obj = list.get(0);
                        if (obj instanceof ListSelectedRow) {
                            set.add(((ListSelectedRow) obj).getBillNo());
                        } else if (obj instanceof DynamicObject) {
                            // DynamicObject items carry the number in the applybillno field rather
                            // than a bill number getter.
                            set.add(((DynamicObject) obj).getString("applybillno"));
                        }
                    }
                }
            }
        }
        return set;
    }

    /**
     * 判断当前数据是否存在指定下游单据
     *
     * @param map            源单数据，key为源单id
     * @param billType       源单类型
     * @param targetbilltype 下游单据类型
     * @return 是否存在下游单据
     */
    public static boolean existDownBill(Map<Long, String> map, String billType, String targetbilltype) {
        // Turns true once any source row has a linked bill of targetbilltype in status A to G; the
        // map is also pruned in place of sources whose rows have none.
        boolean flag = false;

        List<BFRowLinkDownNode> lowerReachesList = BFTrackerServiceHelper.loadLinkDownNodes(billType, null, map.keySet().toArray(new Long[]{}));
        // With no link data the map is left untouched and false is returned.
        if (lowerReachesList == null) {
            return flag;
        }
        Map<BFRowId, List<Long>> lowerReachesMap = Maps.newHashMapWithExpectedSize(2);
        List<Long> allTargetBillList = Lists.newArrayList();
        //遍历获得上游单据下所有单据并存入集合
        for (BFRowLinkDownNode downNode : lowerReachesList) {
            List<Long> targetBillList = Lists.newArrayListWithExpectedSize(2);
            Iterator<BFRowLinkDownNode> downNodeIt = downNode.getTNodes().values().iterator();
            while (downNodeIt.hasNext()) {
                targetBillList.add((downNodeIt.next()).getRowId().getBillId());
            }
            lowerReachesMap.put(downNode.getRowId(), targetBillList);
            allTargetBillList.addAll(targetBillList);
        }
        QFilter qf = new QFilter("id", "in", allTargetBillList);
        qf.and(new QFilter("billstatus", "in", new String[]{"A", "B", "C", "D", "E", "F", "G"}));
        DynamicObjectCollection bills = QueryServiceHelper.query(targetbilltype, "id", new QFilter[]{qf});
        List<Long> noShowlist = bills.stream().map(dyObj -> dyObj.getLong("id")).collect(Collectors.toList());
        noShowlist.retainAll(allTargetBillList);
        //遍历判断并且移除不需要展示的行
        for (Map.Entry<BFRowId, List<Long>> entrySet : lowerReachesMap.entrySet()) {
            // Each row works on its own copy so intersecting does not shrink the shared list, e.g.
            // found [5, 9] and row targets [9] gives [9] and sets the flag, while row targets [3]
            // gives an empty list and removes that source id.
            List<Long> matchedList = Lists.newArrayList(noShowlist);
            matchedList.retainAll(entrySet.getValue());
            if (matchedList.size() == 0) {
                // Only sources that appear in the link data can be removed; ids without any
                // downstream node stay in the map.
                map.remove(entrySet.getKey().getBillId());
            } else {
                flag = true;
            }
        }
        return flag;
    }

    //获取当前单据的源单中包含指定单据id的源单类型
    public static String getOpenBillType(Long openBillId, IFormView view) {
        // Finds the source bills of the bill open in the view and returns the entity number of the
        // first source type whose id set contains openBillId, or null if none does; with several
        // matches the map's iteration order decides.
        Long pkValue = (Long) view.getModel().getDataEntity().getPkValue();
        String billtype = null;
        Map<String, HashSet<Long>> sourceBills =
                BFTrackerServiceHelper.findSourceBills(view.getEntityId(), new Long[]{pkValue});
        Iterator<Map.Entry<String, HashSet<Long>>> iterator = sourceBills.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, HashSet<Long>> next = iterator.next();
            if (next.getValue().contains(openBillId)) {
                billtype = next.getKey();
                break;
            }
        }
        return billtype;
    }

    /**
     * Builds, for each given pk, the list of its direct source rows as downNodeBill entries
     * holding bill id, entry id and the table definition resolved from the row's main table id;
     * keys come from a map, so toMap meets no duplicate keys.
     */
    public static Map<Long, List<downNodeBill>> getDirectTrackUpBills(String entityType, Long[] pk) {

        Map<Long, BFRowLinkUpNode> downNodeMap = BFTrackerServiceHelper.loadBillLinkUpNodes(entityType, pk, true);
        Map<Long, List<downNodeBill>> downBills = downNodeMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entrySet -> {
            BFRowLinkUpNode tNodes = entrySet.getValue();
            List<downNodeBill> downList = tNodes.getSNodes().keySet().stream().map(e -> {
                downNodeBill downNodeBill = new downNodeBill();
                downNodeBill.setPk(e.getBillId());
                downNodeBill.setEntryPk(e.getEntryId());
                downNodeBill.setEntityType(EntityMetadataCache.loadTableDefine(e.getMainTableId()));
                return downNodeBill;
            }).collect(Collectors.toList());

            return downList;
        }));
        return downBills;
    }


    /**
     * Same mapping as the upstream variant but over target nodes, giving each pk its direct
     * downstream rows.
     */
    public static Map<Long, List<downNodeBill>> getDirectTrackDownBills(String entityType, Long[] pk) {

        Map<Long, BFRowLinkDownNode> downNodeMap = BFTrackerServiceHelper.loadBillLinkDownNodes(entityType, pk, true);
        Map<Long, List<downNodeBill>> downBills = downNodeMap.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, entrySet -> {
            BFRowLinkDownNode tNodes = entrySet.getValue();
            List<downNodeBill> downList = tNodes.getTNodes().keySet().stream().map(e -> {
                downNodeBill downNodeBill = new downNodeBill();
                downNodeBill.setPk(e.getBillId());
                downNodeBill.setEntryPk(e.getEntryId());
                downNodeBill.setEntityType(EntityMetadataCache.loadTableDefine(e.getMainTableId()));
                return downNodeBill;
            }).collect(Collectors.toList());
            return downList;
        }));
        return downBills;
    }

    /**
     * Opens the botp_lookuptracker form in a new main tab, handing it the serialized link nodes
     * and lookup type as the custom parameters linknodes and lookuptype.
     */
    public static void showRelateBills(String entityID, String billNo, String jsonNodes, String type, IFormView formView) {

        MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityID);
        // The display name is prefixed to the pattern, so display name X and bill number B1 give
        // the caption X(B1).
        String caption = String.format(mainType.getDisplayName().toString() + "(%1$s)", billNo);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_lookuptracker");
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCaption(caption);
        showParameter.getCustomParams().put("linknodes", jsonNodes);
        showParameter.getCustomParams().put("lookuptype", type);
        formView.showForm(showParameter);
    }


    public static DrawArgs buildDrawArgs(String sourceEntityName, String targetBillType, IFormView targetView,
                                         ListSelectedRowCollection sourceBillIds) {
        // getRuleId may return null; the other overload then throws unless an extension supplies a
        // rule.
        String ruleId = getRuleId(sourceEntityName, targetBillType);
        return buildDrawArgs(sourceEntityName, targetBillType, targetView, sourceBillIds, ruleId);
    }

    public static DrawArgs buildDrawArgs(String sourceEntityName, String targetBillType, IFormView targetView,
                                         ListSelectedRowCollection sourceBillIds, String ruleId) {
        // An extension plugin can override the rule: a non-null first result replaces ruleId,
        // otherwise the passed or looked-up value is kept.
        List<Object> result = ErExtHelper.invokeMutiParamsExpandPlugin(ErExtcaseEnum.ER_EXTCASE_DRAWRULE,
                sourceEntityName, targetBillType, targetView, sourceBillIds, ruleId);
        if (!result.isEmpty() && result.get(0) != null) {
            ruleId = (String) (result.get(0));
        }
        // Raises a business error telling the user no pull rule is enabled, so a DrawArgs is never
        // built without a rule.
        if (ruleId == null) {
            throw new KDBizException(
                    ResManager.loadKDString("选择的单据没有启用对应的上拉规则，请启用或者重新设置规则",
                            "BotpDrawServiceStdImpl_0", "fi-er-formplugin", new Object[0]));
        }
        // 构建上拉参数
        DrawArgs args = new DrawArgs();
        // 设置源单与目标单实体编号
        args.setSourceEntityNumber(sourceEntityName);
        args.setTargetEntityNumber(targetBillType);

        // All selected source rows are copied into the args, so the draw covers exactly what the
        // caller selected.
        args.getSelectedRows().addAll(sourceBillIds);
        // 记录业务打开页面标识（目标单据标识），用于关联式新建
        args.setTargetPageId(targetView.getPageId());
        // 设置转换规则
        args.setRuleId(ruleId);
        // 生成转换报告
        args.setBuildConvReport(true);
        return args;
    }

    /**
     * Loads the converted target bills with reference data filled by BusinessDataReader, appends
     * them to the caller's list, then releases the result; loading must come before release, and
     * resultList must accept additions.
     */
    public static void dealResult(ConvertOperationResult result, List<DynamicObject> resultList,
                                  BillEntityType entityType) {
        IRefrencedataProvider refProvider = new IRefrencedataProvider() {
            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                BusinessDataReader.loadRefence(dataEntitys, type);
            }
        };
        List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, entityType);
        resultList.addAll(dataEntitys);
        result.release(refProvider, entityType);
    }

    /**
     * 获取规则id：取第一个已启用且中文名称包含"上拉"的转换规则
     *
     * @param sourceEntityName
     * @param targetEntityName
     * @return 规则id，找不到时返回null
     */
    private static String getRuleId(String sourceEntityName, String targetEntityName) {
        // When several enabled rules have names containing the keyword, the first in the cache's
        // list order wins.
        List<ConvertRuleElement> loadRules = ConvertRuleCache.loadRules(sourceEntityName, targetEntityName);
        if (!loadRules.isEmpty()) {
            for (ConvertRuleElement rule : loadRules) {
                if (rule.isEnabled() && rule.getName().getLocaleValue_zh_CN().contains("上拉")) {
                    return rule.getId();
                }
            }
        }
        return null;
    }
}
