/*
 * Supports pushing source bills into account change bills (er_accountchangebill) by limiting which
 * source entries may be pushed and by filling change rows on the result. Before rows are built, it
 * follows the tracked downstream rows of the selected source bills into the change bill's
 * originalentry table. It then finds change bills holding those entries whose billstatus is
 * neither E nor I. Any hits produce one message line per returned row and exclude their source
 * entry ids from accountentry. After field mapping, each target bill gets changeentry rows copied
 * from its originalentry rows through the static field map.
 */
package kd.fi.er.formplugin.botp;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.BFRow;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class ErBillToAccountChangeBillConvertPlugin extends AbstractConvertPlugIn {

    /**
     * Keys are originalentry field names and values are the changeentry fields they are copied
     * into; for example, sourceamount on an original row becomes changeamount on its change row.
     * Collectors.toMap throws on a duplicate key, so each source field may appear only once.
     */
    private static final Map<String, String> ORIGIN_CHANGE_PROP_MAP;

    static {
        Map<String, String> tamp = Arrays.stream(new String[][] {
                // 源字段 ==> 变更字段
                {"sourcebillno", "changebillno"},
                {"sourcerow", "changerow"},
                {"payertype", "changepayertype"},
                {"payername", "changepayername"},
                {"supplier", "changesupplier"},
                {"customer", "changecustomer"},
                {"casorg", "changecasorg"},
                {"payeer", "changepayeer"},
                {"payeraccount", "changepayeraccount"},
                {"payeraccountname", "changepayeraccountname"},
                {"payerbank", "changepayerbank"},
                {"sourcecurrency", "changecurrency"},
                {"sourceamount", "changeamount"},
                {"sourcebillid", "changebillid"},
                {"sourceentryid", "changeentryid"},
                {"sourcebilltype", "changebilltype"}
        }).collect(Collectors.toMap(entry -> entry[0], entry -> entry[1]));
        // The map is static and shared by every plugin instance, so it is wrapped read-only.
        ORIGIN_CHANGE_PROP_MAP = Collections.unmodifiableMap(tamp);
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        /*
         * 转变更单时，校验源单据收款信息是否在变更单中发起
         * 不限制单据下游存在即可，已下推的收款还未变更完，不可以再发起
         * */
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        // The cast assumes each selected row's primary key is a Long; any other key type fails
        // with ClassCastException.
        Long[] billIDs = selectedRows.stream().map(row -> (Long) row.getPrimaryKeyValue()).toArray(Long[]::new);
        List<BFRow> bfRows = BFTrackerServiceHelper.loadTargetRowIds(getSrcMainType().getName(), billIDs, null);
        // Only tracked rows that belong to the change bill's originalentry table are kept,
        // compared by table id; tracked rows in other target tables are ignored.
        Long tableID = EntityMetadataCache.loadTableDefine("er_accountchangebill", "originalentry").getTableId();
        Set<Long> exsitPushEntry = bfRows.stream()
                .filter(bfRow -> bfRow.getId().getTableId().compareTo(tableID) == 0)
                .map(bfRow -> bfRow.getId().getEntryId())
                .collect(Collectors.toSet());
        // A change bill counts as still open when it holds one of those pushed entries and its
        // status is not E or I, so bills in those two statuses no longer block a new push.
        QFilter qFilter = new QFilter("originalentry.id", "in", exsitPushEntry);
        qFilter.and("billstatus", "not in", new String[] {"E", "I"});
        DynamicObjectCollection exsitChangeBill = QueryServiceHelper.query("er_accountchangebill",
                "billno,originalentry.sourceentryid, originalentry.sourcebillno, originalentry.sourcerow",
                new QFilter[] {qFilter});
        // Long.valueOf parses the text form of sourceentryid, so the field must hold numeric text.
        Set<Long> sourceEntryIds = exsitChangeBill.stream()
                .map(row -> Long.valueOf(row.getString("originalentry.sourceentryid"))).collect(Collectors.toSet());
        // With no open change bill, no filter is added and every selected entry stays pushable.
        if (!exsitChangeBill.isEmpty()) {
            String template = ResManager.loadKDString(
                    "单据%1$s收款信息第%2$s行存下游存在途收款信息变更单%3$s，无法下推。",
                    "ErBillToAccountChangeBillConvertPlugin_0", "fi-er-formplugin");
            StringBuilder errMsgBuilder = new StringBuilder();
            // Each returned row adds one line, built from the source bill number, source row and
            // change bill number.
            for (DynamicObject bill : exsitChangeBill) {
                errMsgBuilder
                        .append(String.format(template, bill.getString("originalentry.sourcebillno"), bill.getString("originalentry.sourcerow"),  bill.getString("billno")));
                errMsgBuilder.append("\n");
            }
            // The description, the expression text and the QFilter all exclude the same ids; ids
            // {101, 102} give the expression "accountentry.id not in (101,102)".
            e.setCustFilterDesc(errMsgBuilder.toString());
            e.setCustFilterExpression(String.format("accountentry.id not in (%s)", StringUtils.join(sourceEntryIds.toArray(), ",")));
            e.getCustQFilters().add(new QFilter("accountentry.id", "not in", sourceEntryIds));;
        }

    }

    /*
     * 转单事件：
     * 根据原始分录构造变更分录数据
     * */
    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        // Only data entities keyed by the target main type's name are processed, so each generated
        // change bill is handled once.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for( ExtendedDataEntity extendedData:billDataEntitys){
            DynamicObject targetBill = extendedData.getDataEntity();
            createChangeEntry(targetBill);
        }
    }

    private void createChangeEntry(DynamicObject targetBill) {
        DynamicObjectCollection changeEntry = targetBill.getDynamicObjectCollection("changeentry");
        DynamicObjectCollection originEntry = targetBill.getDynamicObjectCollection("originalentry");
        // 只为尚无对应变更分录的原始分录补建变更行
        int index = changeEntry.size();
        // Rows are paired by position: with 2 change rows and 5 original rows, originals at index
        // 2, 3 and 4 each get a new change row, so the existing change rows must line up with the
        // first original rows.
        for (int i = index; i < originEntry.size(); i++) {
            DynamicObject originRow = originEntry.get(i);
            DynamicObject changeRow = changeEntry.addNew();
            // Every mapped field is copied as its raw value, so the changeentry fields must accept
            // the same types as their originalentry counterparts.
            for (Map.Entry<String, String> entry : ORIGIN_CHANGE_PROP_MAP.entrySet()) {
                changeRow.set(entry.getValue(), originRow.get(entry.getKey()));
            }
        }
    }

}
