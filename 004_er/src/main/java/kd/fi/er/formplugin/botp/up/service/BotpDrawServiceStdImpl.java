/*
 * Lets a bill form pull data from upstream bills. Candidate rows are queried and filtered, then a
 * chosen upstream selection is converted into target-bill objects through a conversion rule, and
 * those objects are merged and pushed into the form. getValidBills unions the per-entity queries
 * and drops rows already picked. draw finds the rule, runs the conversion and reports failures on
 * the view. paint or paintWriteOffMoney then merges the converted objects into the bill model,
 * re-sorts the write-off rows, recalculates the approved amount and releases the page's Redis
 * model cache. Every step uses the model and view given at construction, so an instance serves one
 * form page.
 */
package kd.fi.er.formplugin.botp.up.service;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.ConvertRuleCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.DrawArgs;
import kd.bos.entity.cache.RedisModelCache;
import kd.bos.entity.datamodel.IBillModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IMobileView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.MobileBillView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.fi.er.business.utils.BotpDrawServiceUtil;
import kd.fi.er.formplugin.daily.web.util.WriteOffMoneyUtils;

/***
 * 拉单标准版实现
 *
 */
public class BotpDrawServiceStdImpl implements IBotpDrawService {

    /**
     * Used as the algorithm key for every dataset query made by getValidBills.
     */
    private static final String ALGOKEY = BotpDrawServiceStdImpl.class.toString();
    private static final Log logger = LogFactory.getLog(BotpDrawServiceStdImpl.class);
    /**
     * The target bill's model. draw takes the target entity number from it, and paint and
     * paintWriteOffMoney cast it to IBillModel to push rows.
     */
    private IDataModel model;
    private IFormView view;

    public BotpDrawServiceStdImpl(IDataModel model, IFormView view) {
        this.model = model;
        this.view = view;

    }

    @Override
    public <T> List<T> getValidBills(Map<Long, List<Long>> existPks, ValidBillArg... args) {
        List<Map<String, Object>> result = new ArrayList<>();
        // With no arguments nothing is queried and an empty list is returned.
        if (args.length > 0) {
            DataSet dataSet = null;

            // Each argument queries one entity, and the datasets are unioned in argument order.
            // Every query must return the same columns, including billid and entryid, which
            // convertResult reads.
            for (ValidBillArg arg : args) {
                DataSet queryDataSet =
                        QueryServiceHelper.queryDataSet(ALGOKEY, arg.getEntityName(), arg.getSelectField(), arg.getQFilters(), null);
                if (dataSet == null) {
                    dataSet = queryDataSet;
                } else {
                    dataSet = dataSet.union(queryDataSet);
                }
            }

            // dataSet is non-null here because the loop ran at least once.
            convertResult(existPks, result, dataSet);

        }

        // Each element is a Map of column name to value, so callers must choose T to match.
        return (List<T>) result;
    }

    /**
     * The try block closes the unioned dataset even if a row fails. Kept rows are grouped by
     * billid so that removeExistDownLoanBill can drop whole bills before the groups are flattened
     * into result.
     */
    private void convertResult(final Map<Long, List<Long>> existPks, final List<Map<String, Object>> result, DataSet dataSet) {
        try (DataSet resultDataSet = dataSet) {
            Field[] fields = resultDataSet.getRowMeta().getFields();
            Iterator<Row> iterator = resultDataSet.iterator();
            Map<Long, List<Map<String, Object>>> showDataMap = new HashMap<Long, List<Map<String, Object>>>();
            while (iterator.hasNext()) {
                Row row = iterator.next();
                // A row is skipped only when existPks lists its entry under its bill. For example,
                // existPks {100=[7]} drops the row billid 100, entryid 7 but keeps entryid 8 of
                // that bill and every row of bill 101.
                if (null == existPks || existPks.isEmpty() || null == existPks.get(row.getLong("billid"))
                        || !existPks.get(row.getLong("billid")).contains(row.getLong("entryid"))) {
                    // This is only the initial map capacity; the map still grows past 10 columns.
                    int mapSize = 10;
                    Map<String, Object> rowValue = new HashMap<String, Object>(mapSize);
                    for (Field field : fields) {
                        String name = field.getName();
                        rowValue.put(name, row.get(name));
                    }
                    Long billid = (Long) row.get("billid");
                    if (null != showDataMap.get(billid)) {
                        showDataMap.get(billid).add(rowValue);
                    } else {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        list.add(rowValue);
                        showDataMap.put(billid, list);
                    }
                }
            }

            // showDataMap is a HashMap, so bills come out in hash order. Rows within one bill keep
            // their query order.
            if (!showDataMap.isEmpty()) {
                // 判断单据是否已经存在直接下游借款单则剔除当前单据
                BotpDrawServiceUtil.removeExistDownLoanBill(showDataMap, false);
                for (Map.Entry<Long, List<Map<String, Object>>> entry : showDataMap.entrySet()) {
                    List<Map<String, Object>> showList = entry.getValue();

                    if (null != showList && !showList.isEmpty()) {
                        result.addAll(showList);
                    }
                }
            }
        }
    }

    /**
     * Converts the selected rows of one upstream entity, given as the map key, into target-bill
     * objects. On any failure it returns an empty list after notifying the view.
     */
    @Override
    public List<DynamicObject> draw(Map.Entry<String, ListSelectedRowCollection> bill) {
        List<DynamicObject> resultList = Lists.newArrayListWithExpectedSize(4);
        ListSelectedRowCollection rows = bill.getValue();
        String entityName = bill.getKey();
        DrawArgs args = new DrawArgs();
        args.setSourceEntityNumber(entityName);
        args.setTargetEntityNumber(model.getDataEntityType().getName());
        args.getSelectedRows().addAll(rows);
        args.setTargetPageId(view.getPageId());
        // The target is always this form's own entity type.
        String ruleId = this.getRuleId(entityName, model.getDataEntityType().getName());
        // No enabled rule whose Chinese name contains the pull marker was found, so no conversion
        // is attempted.
        if (ruleId == null) {
            view.showErrorNotification(
                    ResManager.loadKDString("选择的单据没有启用对应的上拉规则，请启用或者重新设置规则", "BotpDrawServiceStdImpl_0", "fi-er-formplugin", new Object[0]));
            return resultList;
        }

        args.setRuleId(ruleId);
        // 构建转换报告
        args.setBuildConvReport(true);
        ConvertOperationResult result = ConvertServiceHelper.draw(args);
        if (result.isSuccess()) {
            IRefrencedataProvider refProvider = new IRefrencedataProvider() {

                @Override
                public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                    BusinessDataReader.loadRefence(dataEntitys, type);
                }
            };
            // Target objects are loaded with references filled through BusinessDataReader. The
            // result is then released with the same provider and entity type.
            List<DynamicObject> dataEntitys = result.loadTargetDataObjects(refProvider, (BillEntityType) model.getDataEntityType());
            resultList.addAll(dataEntitys);
            result.release(refProvider, (BillEntityType) model.getDataEntityType());
        } else {
            // This starts from the platform's message. For a loan-bill source with a target other
            // than the two reimbursement bills, this message is shown unchanged.
            String notification = result.getMessage();

            // 如果是借款单上拉差旅费用报销单的单据的错误提示特殊处理
            if (result.getSourceEntityNumber().equalsIgnoreCase("er_dailyloanbill")) {
                if (result.getTargetEntityNumber().equalsIgnoreCase("er_tripreimbursebill")) {
                    notification =
                            ResManager.loadKDString("差旅报销单不允许上拉预付的借款单用于冲销。", "BotpDrawServiceStdImpl_1", "fi-er-formplugin", new Object[0]);
                } else if (result.getTargetEntityNumber().equalsIgnoreCase("er_dailyreimbursebill")) {
                    notification =
                            ResManager.loadKDString("费用报销单不允许上拉预付的借款单用于冲销。", "BotpDrawServiceStdImpl_2", "fi-er-formplugin", new Object[0]);
                }
            }

            // 如果是申请单上拉报销单，修改提示语
            if (result.getSourceEntityNumber().equalsIgnoreCase("er_dailyapplybill")) {
                // This replaces the message for every failure from an apply-bill source, whatever
                // the target.
                notification =
                        ResManager.loadKDString("单据下游存在对公预付借款，不能进行个人报销。", "BotpDrawServiceStdImpl_3", "fi-er-formplugin", new Object[0]);
            }

            // The user sees the possibly replaced text, but the log keeps the platform's original
            // message.
            view.showTipNotification(notification);
            logger.info(result.getMessage());
        }
        return resultList;
    }

    /**
     * Returns null when there are no rules or none qualifies, and draw treats that as no rule
     * enabled.
     */
    private String getRuleId(String sourceEntityName, String targetEntityName) {
        List<ConvertRuleElement> loadRules = ConvertRuleCache.loadRules(sourceEntityName, targetEntityName);
        if (!loadRules.isEmpty()) {
            for (ConvertRuleElement rule : loadRules) {
                // This takes the first enabled rule whose Chinese name contains the Chinese "上拉"
                // text. If several rules match, the order from the cache decides which one is
                // used.
                if (rule.isEnabled() && rule.getName().getLocaleValue_zh_CN().contains("上拉")) {
                    return rule.getId();
                }
            }
        }
        return null;
    }

    /**
     * Expects at least one converted object. The first object carries the merged writeoffapply
     * rows into the model.
     */
    @Override
    public void paint(List<DynamicObject> dataEntitysDyn) {
        // 合并各转换结果的冲销申请分录，跳过重复行
        DynamicObject pushDyn = mergeResult(dataEntitysDyn);
        ((IBillModel) model).push(pushDyn);

        WriteOffMoneyUtils.sortWriteOffEntry(view); //冲销列表排序

        //拉单的时候更新核定金额
        recalculateAmount();

        // 释放Redis缓存
        IRefrencedataProvider refProvider = new IRefrencedataProvider() {

            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                BusinessDataReader.loadRefence(dataEntitys, type);
            }
        };
        // The cache is released for this page only after the push and recalculation have used it.
        RedisModelCache modelCache = new RedisModelCache(refProvider, (BillEntityType) model.getDataEntityType(), view.getPageId());
        modelCache.release();
    }

    /**
     * Same sequence as paint, but it merges the writeoffmoney entries keyed by sourceentryid and
     * sourcebillid.
     */
    @Override
    public void paintWriteOffMoney(List<DynamicObject> dataEntitysDyn) {
        // 合并各转换结果的冲销分录，跳过重复行
        DynamicObject pushDyn = mergeResultWriteOffMoney(dataEntitysDyn);
        ((IBillModel) model).push(pushDyn);

        WriteOffMoneyUtils.sortWriteOffEntry(view); //冲销列表排序

        //拉单的时候更新核定金额
        recalculateAmount();

        // 释放Redis缓存
        IRefrencedataProvider refProvider = new IRefrencedataProvider() {

            @Override
            public void fillReferenceData(Object[] dataEntitys, IDataEntityType type) {
                BusinessDataReader.loadRefence(dataEntitys, type);
            }
        };
        RedisModelCache modelCache = new RedisModelCache(refProvider, (BillEntityType) model.getDataEntityType(), view.getPageId());
        modelCache.release();
    }

    /**
     * Runs only after rows have been pushed. It forces the first expense row's approved amount to
     * be recalculated, then refreshes the panels that show write-off and account data.
     */
    private void recalculateAmount() {
        DynamicObjectCollection expense = model.getDataEntity(true).getDynamicObjectCollection("expenseentryentity");
        if (expense != null && !expense.isEmpty()) {
            // Only row 0 is touched, and only when the expense entry has rows.
            BigDecimal approveCurrAmountOld = (BigDecimal) model.getValue("expeapprovecurramount", 0);
            model.beginInit();
            // Zeroing inside beginInit/endInit changes the value without firing change handling.
            // The restore below is made outside init and differs from the current value, so the
            // form's handling for this field runs with the original amount.
            model.setValue("expeapprovecurramount", 0, 0);
            model.endInit();
            model.setValue("expeapprovecurramount", approveCurrAmountOld, 0);
            // On mobile views the approved amount is also adjusted through WriteOffMoneyUtils.
            if (view instanceof IMobileView) {
                WriteOffMoneyUtils.changeApproveAmount(model);
            }
        }
        view.updateView("advconap");
        view.updateView("advconap21");
        view.updateView("advconapoffapply");
        // The three extra panels are refreshed only on MobileBillView.
        if (view instanceof MobileBillView) {
            view.updateView("flexpanelap2");
            view.updateView("flexpanelap9");
            view.updateView("accountflex");
        }
    }

    /**
     * Rows from later objects are appended to the first object's writeoffapply collection unless
     * their key was already in that first collection. The list must not be empty, or get(0) throws
     * IndexOutOfBoundsException.
     */
    private DynamicObject mergeResult(List<DynamicObject> dataEntitysDyn) {
        DynamicObject result = dataEntitysDyn.get(0);

        // Each key is the source entry id string followed by the source bill id string. For
        // example, entry "12" and bill "345" give "12345".
        Set<String> contains = new HashSet<>();
        DynamicObjectCollection clearLoanEntry = result.getDynamicObjectCollection("writeoffapply");
        for (DynamicObject clearRow : clearLoanEntry) {
            contains.add(clearRow.getString("sourceapplyentryid") + clearRow.getString("sourceapplybillid"));
        }
        // Only the keys collected from the first object are checked. Rows added in this loop are
        // not put into contains.
        for (int i = 1; i < dataEntitysDyn.size(); i++) {
            DynamicObject temp = dataEntitysDyn.get(i);
            DynamicObjectCollection tempClearLoanEntry = temp.getDynamicObjectCollection("writeoffapply");
            for (DynamicObject tempClearRow : tempClearLoanEntry) {
                String conStr = tempClearRow.getString("sourceapplyentryid") + tempClearRow.getString("sourceapplybillid");
                if (!contains.contains(conStr)) {
                    clearLoanEntry.add(tempClearRow);
                }
            }
        }

        return result;
    }

    /**
     * Same merge as mergeResult, applied to the writeoffmoney entry with keys built from
     * sourceentryid followed by sourcebillid. The list must be non-empty.
     */
    private DynamicObject mergeResultWriteOffMoney(List<DynamicObject> dataEntitysDyn) {
        DynamicObject result = dataEntitysDyn.get(0);

        Set<String> contains = new HashSet<>();
        DynamicObjectCollection clearLoanEntry = result.getDynamicObjectCollection("writeoffmoney");
        for (DynamicObject clearRow : clearLoanEntry) {
            contains.add(clearRow.getString("sourceentryid") + clearRow.getString("sourcebillid"));
        }
        for (int i = 1; i < dataEntitysDyn.size(); i++) {
            DynamicObject temp = dataEntitysDyn.get(i);
            DynamicObjectCollection tempClearLoanEntry = temp.getDynamicObjectCollection("writeoffmoney");
            for (DynamicObject tempClearRow : tempClearLoanEntry) {
                String conStr = tempClearRow.getString("sourceentryid") + tempClearRow.getString("sourcebillid");
                if (!contains.contains(conStr)) {
                    clearLoanEntry.add(tempClearRow);
                }
            }
        }

        return result;
    }
}
