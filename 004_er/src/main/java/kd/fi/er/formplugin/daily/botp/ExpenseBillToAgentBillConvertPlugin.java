/*
 * Prepares fund-delegation bills generated from expense bills. The push is allowed only if every
 * selected bill's cost-bearing company resolves to a fund organization. beforeBuildRowCondition
 * loads the selected bills and checks each company through getBankRollOrg. If any company fails,
 * it adds a restrictive custom filter with an error description. afterFieldMapping then reads the
 * expense item from the first source row of each target bill. It copies the mapped fund-flow item
 * onto every entry row, and sets the target org to the fund organization resolved by the same
 * getBankRollOrg. getBankRollOrg first tries the delegation relation from the company to a fund
 * unit. If that yields 0, it falls back to the company itself when the company is flagged as a
 * fund org.
 */
package kd.fi.er.formplugin.daily.botp;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.fi.er.business.dao.factory.ErDaoFactory;

/**
 * 费用单下推资金委托单插件
 *
 */
public class ExpenseBillToAgentBillConvertPlugin extends AbstractConvertPlugIn {

    private static Log logger = LogFactory.getLog(ExpenseBillToAgentBillConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // These three fields must be queried so afterFieldMapping can read them through
        // getFldProperties().
        e.addSrcField("expenseitem");
        e.addSrcField("costcompany");
        e.addSrcField("tripexpenseitem");
    }

    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        super.beforeBuildRowCondition(e);
        // 费用承担公司配置了资金组织委托，则可以下推，否则不能下推
        List<ListSelectedRow> selectedRows = e.getSelectedRows();
        List<Object> pkLists = selectedRows.stream().map(v -> v.getPrimaryKeyValue()).collect(Collectors.toList());
        // Bills are reloaded by the selected primary keys because the selection carries no cost
        // company.
        DynamicObject[] load = BusinessDataServiceHelper.load(getSrcMainType().getName(),
                "costcompany.id,costcompany.name", new QFilter[]{new QFilter("id", "in", pkLists)});
        boolean bankOrg = true;
        String errorMsg = null;
        for (DynamicObject srcBill : load) {
            // A result of 0 means the company has no delegation and is not itself a fund org. The
            // loop stops at the first such bill, so the message names only that company.
            if (getBankRollOrg(srcBill.getDynamicObject("costcompany").getPkValue())
                    .longValue() == 0) {
                bankOrg = false;
                errorMsg = String.format(
                        ResManager.loadKDString("费用承担公司[%s]未设置资金组织委托，无法下推",
                                "ExpenseBillToAgentBillConvertPlugin_0", "fi-er-formplugin", new Object[0]),
                        srcBill.getDynamicObject("costcompany").get("name"));
                break;
            }
        }
        // The extra filter and its description apply to the whole selection, so one failing
        // company blocks the push for every selected bill.
        if (!bankOrg) {
            e.setCustFilterDesc(errorMsg);
            e.setCustFilterExpression(" billstatus = '-1' ");// 输出默认过滤条件
            QFilter qFilter = new QFilter("billstatus", "=", "-1");// 添加一个自定义过滤条件
            e.getCustQFilters().add(qFilter);
        }
    }

    @Override
    public void afterFieldMapping(final AfterFieldMappingEventArgs e) {

        String targetEntityNumber = this.getTgtMainType().getName();
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);

        for (ExtendedDataEntity billDataEntity : billDataEntitys) {
            @SuppressWarnings("unchecked")
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            DynamicObject srcRow = srcRows.get(0);

            //费用申请单、差旅申请单对应款项类型自动带出
            Object expenseitemid = null;
            // A field missing from the mapped properties is skipped rather than read, so sources
            // that lack one of the two item fields still work.
            if (e.getFldProperties().get("expenseitem") != null) {
                expenseitemid = e.getFldProperties().get("expenseitem").getValue(srcRow);
            }
            // When both fields exist, the trip expense item overwrites the ordinary expense item.
            if (e.getFldProperties().get("tripexpenseitem") != null) {
                expenseitemid = e.getFldProperties().get("tripexpenseitem").getValue(srcRow);
            }
            if (expenseitemid != null) {
                // The relation table maps an expense item to a fund-flow item. With no match, the
                // entry rows keep their mapped values.
                DynamicObject relation = ErDaoFactory.getInstance("er_rel_expense_fundflow")
                        .queryOne(new QFilter("expenseitem", "=", expenseitemid));
                if (relation != null) {
                    DynamicObject fundflowitem = relation.getDynamicObject("fundflowitem");
                    DynamicObjectCollection coll = billDataEntity.getDataEntity().getDynamicObjectCollection("entry");
                    // The same fund-flow item is written to every entry row of the target bill,
                    // whatever the row's own content.
                    coll.forEach(v -> {
                    v.set("e_fundflowitem_id", fundflowitem.getPkValue());
                    });
                }
            }


            //获取费用承担公司并获取资金组织的值，再通过委托关系获取到委托的资金组织
            Object costCompany = e.getFldProperties().get("costcompany").getValue(srcRow);
            // 获取资金组织
            Long bankRollOrg = getBankRollOrg(costCompany);
            // getBankRollOrg is called again here, so the org matches what the row check accepted.
            // It can be 0 only if the relation changed between the two calls.
            billDataEntity.getDataEntity().set("org_id", bankRollOrg);
        }
    }


    /**
     * 获取资金组织
     */
    private static Long getBankRollOrg(Object org) {
        // Stays 0 when the delegation lookup throws, so the fallback below still gets a chance.
        Long companyId = 0L;
        // The pk is converted through its string form, so it must print as a decimal number.
        Long orgId = Long.valueOf(org.toString());
        try {
            //fromOrgType	String	源组织数组类型, 10 为公司， 08 为银企互联资金单元
            //toOrgType	String	目标组织数组类型, 10 为公司， 08 为银企互联资金单元
            String fromOrgType = "10";
            String toOrgType = "08"; // 银企互联资金单元（转换类型）
            Long billTypeId = 0L;
            // 通过委托关系获取资金组织
            companyId = OrgServiceHelper.getToOrg(fromOrgType, toOrgType, orgId, billTypeId);
        } catch (Exception e) {
            // Failures are logged at info level and swallowed, so callers only ever see 0 in that
            // case.
            logger.info(String.format("getBankRollOrg error ：orgId = %s", orgId) + "exmsg:" + e.getMessage());
        }
        // Example: company 100 has no delegated fund unit, getToOrg returns 0, and bos_org row 100
        // has fisbankroll true, so 100 is returned. If that flag is false, 0 is returned.
        if (companyId == 0 && isBankRollOrg(orgId)) {
            companyId = orgId;
        }
        return companyId;
    }

    private static boolean isBankRollOrg(Long orgId) {
        QFilter idFilter = new QFilter("id", "=", orgId);
        QFilter dutyFilter = new QFilter("fisbankroll", "=", true);
        QFilter[] filters = new QFilter[]{idFilter, dutyFilter};
        // True only when an org with this id exists and is flagged as a fund org.
        return QueryServiceHelper.exists("bos_org", filters);
    }

}
