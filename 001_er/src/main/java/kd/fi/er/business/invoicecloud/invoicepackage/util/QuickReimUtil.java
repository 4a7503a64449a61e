/*
 * Helpers for the quick reimbursement flow. They fetch invoice details by serial number from the
 * invoice cloud API, load the configurations available to an organization, and order those
 * configurations by the current user's use of each business item. getQuickConfigs reads enabled
 * er_bill_setting rows and keeps one per setting group and business item. It then left-joins
 * default er_invoicepginfo plugin rows and turns each joined row into a QuickConfigBo.
 * getSortConfigs reorders such a list using the user's bills from the last six months. Empty or
 * failed outcomes come back as empty lists, optionally with a notification on the given view.
 */
package kd.fi.er.business.invoicecloud.invoicepackage.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.support.util.CollectionUtils;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.fi.er.business.invoicecloud.cache.model.InvoiceCloudCfgBO;
import kd.fi.er.business.invoicecloud.kingdee.APIHelper;
import kd.fi.er.business.invoicecloud.kingdee.QueryInvoiceDetailBO;
import kd.fi.er.business.utils.ErStdConfig;
import kd.fi.er.common.model.invoice.InvoiceVO;
import kd.fi.er.common.model.invoice.OperationConfigBo;
import kd.fi.er.common.model.invoice.QuickConfigBo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Descrption: 该类用途 - 一键报销工具类
 */
public class QuickReimUtil {

    private static final Log log = LogFactory.getLog(QuickReimUtil.class);

    /**
     * In dev mode the request carries the serial number "test" instead of the argument. Any
     * exception from the API call is logged, shown as an error notification and turned into an
     * empty list, so callers cannot tell a failure from no invoices.
     */
    public static final List<InvoiceVO> queryInvoice(String serialNosStr, InvoiceCloudCfgBO config, IFormView view) {
        QueryInvoiceDetailBO queryInvoiceDetailBO;
        if (ErStdConfig.isDev()) {
            queryInvoiceDetailBO = buildQueryInvoiceDetailBO("test",config,view);
        }else{
            queryInvoiceDetailBO = buildQueryInvoiceDetailBO(serialNosStr, config, view);
        }
        try {
            List<InvoiceVO> invoiceVOs = APIHelper.queryInvoiceDetailBySerialNo(queryInvoiceDetailBO);
            invoiceVOs.forEach(vo -> log.info("【发票夹】查询发票原始数据："+vo));
            return invoiceVOs;
        } catch (Exception e) {
            log.error(e);
            view.showErrorNotification(e.getMessage());
            return Collections.emptyList();
        }
    }

    /**
     * Fills the request from the invoice cloud configuration: tax number, company name and the
     * invoice org id as text, with bxdKey fixed to "no". config.getInvoiceOrgId() must be
     * non-null, or toString throws.
     */
    private static final QueryInvoiceDetailBO buildQueryInvoiceDetailBO(String serialNosStr, InvoiceCloudCfgBO config, IFormView view) {
        QueryInvoiceDetailBO queryInvoiceDetailBO = new QueryInvoiceDetailBO();
        queryInvoiceDetailBO.setSerialNo(serialNosStr);
        queryInvoiceDetailBO.setTaxNo(config.getTaxRegnum());
        queryInvoiceDetailBO.setCompanyName(config.getFirmname());
        queryInvoiceDetailBO.setCostCompany(config.getInvoiceOrgId().toString());
        queryInvoiceDetailBO.setBxdKey("no");
        queryInvoiceDetailBO.setView(view);
        return queryInvoiceDetailBO;
    }

    /**
     * 通过当前组织，查询可用的一键报销配置
     * 1、同一业务事项优先取当前组织的配置
     * 2、否则取该业务事项最新创建的配置
     * @param companyId 当前组织ID
     * @param otherFilter 额外过滤参数
     * @return 这里的配置对象，均由（er_bill_setting， er_invoicepginfo）合并形成
     */
    public static final List<QuickConfigBo> getQuickConfigs(Long companyId, boolean needMeg, IFormView view, QFilter otherFilter){
        // The base-data visibility filter for the company is narrowed by the fixed conditions
        // below and then ANDed with otherFilter when one is given.
        QFilter settingFilter = BaseDataServiceHelper.getBaseDataFilter("er_bill_setting", companyId);

        settingFilter.and("fastreimburse", "=", true);
        settingFilter.and("group.controlfield", "!=", "reimbursetype");
        settingFilter.and("bizitem", "!=", 0);
        settingFilter.and("enable", "=", "1");

        if(otherFilter != null){
            settingFilter.and(otherFilter);
        }
        DynamicObjectCollection billSettingCollection = QueryServiceHelper.query("er_bill_setting",
                "id,number,name,reimbursetype,bizitem,formtitle,group,group.number,group.controlfield,fastreimburse,picturefield,createorg,createtime",
                new QFilter[]{settingFilter});

        if(billSettingCollection.isEmpty()){
            if(needMeg) {
                view.showTipNotification(ResManager.loadKDString("当前组织业务事项未启用向导式发起，请联系管理员配置。", "QuickReimburseListMob_3",
                        "fi-er-formplugin"));
            }
            return Collections.EMPTY_LIST;
        }

        List<DynamicObject> settingResult = new ArrayList<>();

        // Picks one setting per pair of group and business item: a row created by companyId wins,
        // otherwise the newest by createtime. Example: item X has rows from org 1 and org 2. For
        // companyId 2 the org 2 row is kept; for companyId 3, whichever was created later. Among
        // several rows from companyId, findFirst keeps the first in query order.
        Map<Object, List<DynamicObject>> groupCollection = billSettingCollection.stream().collect(Collectors.groupingBy(setting -> setting.getLong("group")));
        groupCollection.forEach((key, value) -> {
            // 根据业务事项分组
            Map<Long, List<DynamicObject>> bizItemGroup = value.stream().collect(Collectors.groupingBy(groupSetting -> groupSetting.getLong("bizitem")));
            bizItemGroup.forEach((bizItemKey, bizItemGroupValues) -> {
                // 判断有没有本单位的数据
                Optional<DynamicObject> currentCompanyValue = bizItemGroupValues.stream().filter(bizItemValue -> bizItemValue.getLong("createorg") == companyId).findFirst();
                if(currentCompanyValue.isPresent()) {
                    settingResult.add(currentCompanyValue.get());
                }else{
                    // 没有取当前业务事项最新的一笔数据
                    Optional<DynamicObject> createTimeValue = bizItemGroupValues.stream().max(Comparator.comparing(setting -> setting.getDate("createtime")));
                    if(createTimeValue.isPresent()) {
                        settingResult.add(createTimeValue.get());
                    }
                }
            });
        });

        List<Long> settingPkList = settingResult.stream().map(obj -> obj.getLong("id")).collect(Collectors.toList());

        if(CollectionUtils.isEmpty(settingPkList)){
            if(needMeg) {
                view.showTipNotification(ResManager.loadKDString("当前组织业务事项未启用向导式发起，请联系管理员配置。", "QuickReimburseListMob_3",
                        "fi-er-formplugin"));
            }
            return Collections.EMPTY_LIST;
        }

        // Reads the chosen settings again by id, this time with the group name and number that the
        // config model needs.
        QFilter idsFilter = new QFilter("id", "in", settingPkList);
        DataSet billSetting = QueryServiceHelper.queryDataSet("QuickReimUtil", "er_bill_setting",
                "id,formtitle,group,group.name as groupname,group.number as groupnumber,bizitem,reimbursetype,fastreimburse,picturefield,createorg,createtime",
                new QFilter[]{idsFilter}, null);

        // Only enabled default plugin rows with client type "0" are joined; buildConfigModel
        // stamps that same client type on the operation.
        QFilter qFilter = new QFilter("clienttype","=","0");
        qFilter.and("enable","=","1");
        qFilter.and("isdefault","=",true);

        DataSet pluginInfo = QueryServiceHelper.queryDataSet("QuickReimUtil", "er_invoicepginfo",
                "id as pgid,number,name,clienttype,bizitem as pgbizitem,billgroup,isdefault,pluginpath,clicksign,enable",
                new QFilter[]{qFilter}, null);

        // The left join keeps every chosen setting, with empty plugin columns where no plugin row
        // matches both business item and group. A setting with several matching plugin rows yields
        // one row, and so one config, per match.
        DataSet resultDataSet = billSetting.leftJoin(pluginInfo).on("bizitem", "pgbizitem").on("group","billgroup")
                .select(new String[]{"id", "pgid", "formtitle", "group", "groupname", "billgroup","groupnumber", "bizitem","pgbizitem", "reimbursetype", "fastreimburse",
                        "clienttype", "picturefield", "createorg", "createtime", "isdefault", "pluginpath", "clicksign"})
                .finish();

        List<QuickConfigBo> result = buildConfigModel(resultDataSet);

        // The data sets are closed only after buildConfigModel has iterated the joined result.
        billSetting.close();
        pluginInfo.close();
        resultDataSet.close();

        if (CollectionUtils.isEmpty(result)) {
            if(needMeg) {
                view.showTipNotification(ResManager.loadKDString("未设置一键报销操作，请联系管理员设置一键报销操作配置。", "QuickReimburseListMob_4",
                        "fi-er-formplugin"));
            }
            return Collections.emptyList();
        }

        return result;
    }

    /**
     * 通过当前组织，查询可用的一键报销配置
     * 1、同一业务事项优先取当前组织的配置
     * 2、否则取该业务事项最新创建的配置
     * @param companyId 当前组织ID
     * @return 这里的配置对象，均由（er_bill_setting， er_invoicepginfo）合并形成
     */
    public static final List<QuickConfigBo> getQuickConfigs(Long companyId, boolean needMeg, IFormView view){
        return getQuickConfigs(companyId, needMeg, view, null);
    }

    /**
     * Converts each joined row into a QuickConfigBo; a null data set gives an empty list. The name
     * falls back to the group name when formtitle is empty, and the group number becomes the
     * source form id used to open the bill.
     */
    private static final List<QuickConfigBo> buildConfigModel(DataSet billSettingPg) {
        List<QuickConfigBo> list = new ArrayList<>();
        if(billSettingPg == null) {
            return list;
        }
        for (Row configDo : billSettingPg) {
            log.info("【一键报销】加载配置项："+configDo);
            Long pgId = configDo.getLong("pgid");
            Long billGroup = configDo.getLong("billgroup");
            Long pgBizItem = configDo.getLong("pgbizitem");
            String pluginPath = configDo.getString("pluginpath");
            String clickSign = configDo.getString("clicksign");

            QuickConfigBo bo = new QuickConfigBo();
            bo.setId(configDo.getLong("id"));
            bo.setBizItem(configDo.getLong("bizitem"));
            bo.setName(StringUtils.isNotEmpty(configDo.getString("formtitle")) ? configDo.getString("formtitle") : configDo.getString("groupname"));
            bo.setReimburseType(configDo.getString("reimbursetype"));
            bo.setFastReimburse(configDo.getBoolean("fastreimburse"));
            bo.setGroup(configDo.getLong("group"));
            bo.setSrcFormId(configDo.getString("groupnumber"));
            bo.setMenuImg(configDo.getString("picturefield"));
            bo.setCreateOrg(configDo.getLong("createorg"));
            bo.setCreateTime(configDo.getDate("createtime"));

            // Operator precedence groups this as: (pgid, billgroup and pgbizitem all non-null and
            // non-zero, and pluginpath non-empty) OR clickSign non-empty. A non-empty click sign
            // alone therefore fills the operation. Otherwise the operation and invoice plugin stay
            // as QuickConfigBo created them.
            if (pgId != null && !(pgId == 0L) && billGroup != null && !(billGroup == 0L) && pgBizItem != null && !(pgBizItem == 0L) && !StringUtils.isEmpty(pluginPath)
                    || !StringUtils.isEmpty(clickSign)) {

                OperationConfigBo operation = bo.getOperation();

                bo.setInvoicePlugin(configDo.getLong("pgid"));
                operation.setId(pgId);
                operation.setBillGroup(billGroup);
                operation.setBizItem(pgBizItem);
                operation.setPluginPath(pluginPath);
                operation.setDefault(configDo.getBoolean("isdefault"));
                operation.setClickSign(clickSign);
                operation.setClientType("0");
            }
            list.add(bo);
        }
        return list;
    }

    /**
     * 一键报销事项排序功能，根据当前用户近6个月的报销单中的费用事项使用次数，对引导式发起的费用事项进行排序
     * @param input 前置步骤筛选的一键报销费用事项集合
     * @return 排序后的费用事项集合
     */
    public static final List<QuickConfigBo> getSortConfigs(List<QuickConfigBo> input){
        // Each config's business item feeds the filter, and equals is later called on it, so every
        // config needs a non-null business item.
        List<Long> bizItemIds = input.stream().map(config -> config.getBizItem()).collect(Collectors.toList());

        Long currentUserId = Long.valueOf(RequestContext.get().getUserId());
        QFilter filter = new QFilter("applier", "=", currentUserId);
        filter.and("bizitem", "in", bizItemIds);

        LocalDate now = LocalDate.now();
        // The window starts six months back, moved to the first day of that month at midnight in
        // the system zone. For example, any day of the eighth month gives midnight on the first of
        // the second month.
        Date startDate = Date.from(now.plusMonths(-6).with(TemporalAdjusters.firstDayOfMonth()).atStartOfDay().atZone(ZoneId.systemDefault()).toInstant());
        filter.and("bizdate", ">=", startDate);

        log.info(String.format("【一键报销】排序条件：%s，%s，%s。", currentUserId, bizItemIds, startDate));

        // Each returned row is one of the current user's bills inside the window whose business
        // item is among the input's; the rows are only counted per item.
        DynamicObjectCollection bizItemCollection = QueryServiceHelper.query("er_reimbursebill_ds", "bizitem", new QFilter[]{filter});

        // With no history the same input list object is returned, in its original order.
        if (CollectionUtils.isEmpty(bizItemCollection)) {
            return input;
        }

        // Rows with business item 0 are dropped before counting.
        Map<Long, List<DynamicObject>> bizItem_group = bizItemCollection.stream().
                filter(bizItem -> bizItem.getLong("bizitem") != 0)
                .collect(Collectors.groupingBy(bizItem -> bizItem.getLong("bizitem")));

        List<Map.Entry<Long, List<DynamicObject>>> list = new ArrayList<>(bizItem_group.entrySet());
        // Sorts items by use count, highest first. Ties keep the iteration order of the map built
        // by groupingBy, which is not defined.
        Collections.sort(list, (o1, o2) -> {
            if(o1.getValue().size() > o2.getValue().size()){
                return -1;
            }
            if(o1.getValue().size() < o2.getValue().size()){
                return 1;
            }
            return 0;
        });

        List<Long> sortBizItemIds = list.stream().map(obj -> obj.getKey()).collect(Collectors.toList());

        List<QuickConfigBo> output = new ArrayList<>(sortBizItemIds.size());
        List<QuickConfigBo> noMatch = new ArrayList<>(sortBizItemIds.size());
        // Example: input [D, B, A], with A used 5 times and B twice, gives [A, B] here; D has no
        // history and is appended after, giving [A, B, D]. Configs sharing one item stay together
        // in input order.
        for (Long sortBizItemId : sortBizItemIds) {
            List<QuickConfigBo> bizItemCollect = input.stream().filter(obj -> obj.getBizItem().equals(sortBizItemId)).collect(Collectors.toList());
            if(!CollectionUtils.isEmpty(bizItemCollect)) {
                output.addAll(bizItemCollect);
            }
        }
        // 没有历史记录的费用事项按原顺序放在最后
        input.stream().filter(obj -> !sortBizItemIds.contains(obj.getBizItem())).forEach(noMatch::add);
        output.addAll(noMatch);

        return output;
    }

}
